/*
 * Immutable holder for a login, a password and a date of birth, each set once by the constructor
 * and read back through getters; the class neither checks nor transforms any of them.
 */
package fr.velbelor.sport.common.migration;

/**
 * Credentials read from the older storage.
 */
public class Credentials {

    private final String login;
    private final String password;
    private final String dateOfBirth;

    public Credentials(String login, String password, String dateOfBirth) {
        this.login = login;
        this.password = password;
        this.dateOfBirth = dateOfBirth;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }
}
