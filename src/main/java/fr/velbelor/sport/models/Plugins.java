package fr.velbelor.sport.models;

/**
 * A native plugin as the page sees it in the app info: its id and version.
 */
public class Plugins {

    private String id;
    private String version;

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
