package es.ellarix.gymup.io;

/**
 * Outcome of BiometricManager.authenticate. The first four and onBiometricAuthenticationInternalError
 * mean no prompt was shown; the others come from the prompt. All run on the main thread.
 */
public interface BiometricCallback {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    /** A biometric was read but not recognised; the prompt stays open for another try. */
    void onAuthenticationFailed();

    /** The user pressed the negative button. */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    /** The prompt ended with an error (including the user dismissing it). */
    void onAuthenticationError(int errorCode, CharSequence errString);
}
