/*
 * Setter-only holder for the authentication plugin entry: an id, a version string and a nested
 * ConfigBean carrying the list of available biometric recognition names.
 */
package fr.velbelor.sport.models;

import java.util.List;

/**
 * The authentication plugin as serialised by Config: id, version and its configuration.
 */
public class AuthenticationObject {

    private String id;
    private String version;
    private ConfigBean config;

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public static class ConfigBean {

        private List<String> availableBiometricRecognitions;

        public void setAvailableBiometricRecognitions(List<String> availableBiometricRecognitions) {
            this.availableBiometricRecognitions = availableBiometricRecognitions;
        }
    }
}
