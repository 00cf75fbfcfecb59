package es.ellarix.gymup;

/**
 * Keys shared by the login data and the preferences.
 */
public class QuickstartPreferences {
    // The user's punch token: its field in the login user JSON and its preference key.
    public static final String CHECK_IN_TOKEN = "check_in_token";
}
