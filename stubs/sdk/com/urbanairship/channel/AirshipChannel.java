/*
 * Stand-in for the Airship channel (see UAirship): the id made when the SDK took off.
 */
package com.urbanairship.channel;

public class AirshipChannel {

    private final String mId;

    public AirshipChannel(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
