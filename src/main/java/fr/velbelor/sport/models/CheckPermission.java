package fr.velbelor.sport.models;

import java.util.List;

/**
 * The permission ids that the page asks about, read by Gson from the call's args.
 */
public class CheckPermission {

    private List<String> permissions;

    public List<String> getPermissions() {
        return permissions;
    }
}
