/*
 * Carries a list of permission strings that can be passed between Android components as a
 * Parcelable.
 */
package fr.velbelor.sport.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PostPermission  implements Parcelable {

    private List<String> permissions;

    protected PostPermission(Parcel in) {
        // Reads the form that writeStringList produces. A null list written out comes back as
        // null, not as an empty list.
        permissions = in.createStringArrayList();
    }

    public static final Creator<PostPermission> CREATOR = new Creator<PostPermission>() {
        @Override
        public PostPermission createFromParcel(Parcel in) {
            return new PostPermission(in);
        }

        @Override
        public PostPermission[] newArray(int size) {
            return new PostPermission[size];
        }
    };

    /**
     * Leaves permissions null until setPermissions is called.
     */
    public PostPermission() {}

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Keeps the given list itself, so later changes to that list show up in getPermissions.
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(permissions);
    }
}
