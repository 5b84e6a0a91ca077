/*
 * Maps app events to the analytics event names they are logged under; each constant carries its
 * name string.
 */
package fr.velbelor.sport.models;

public enum FirebaseAnalyticsEventEnum {
    SIGNED_UP("sign_up"),
    LOGIN("login"),
    DEPOSIT_DONE("purchase"),
    BET_PLACED("add_to_cart"),
    FIRST_DEPOSIT_DONE("first_deposit_done");

    private final String firebaseEvent;

    FirebaseAnalyticsEventEnum(String firebaseEvent) {
        this.firebaseEvent = firebaseEvent;
    }

    public String getFirebaseEvent() {
        return firebaseEvent;
    }
}
