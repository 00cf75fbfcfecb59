/*
 * Asks for a biometric through the platform prompt once a series of checks has passed.
 * authenticate tests the texts first, then the SDK level, the hardware, enrolment and the
 * permission, in that order. The first check that fails is reported through its own callback
 * method, and nothing else happens. When every check passes, displayBiometricPrompt opens the
 * prompt and passes each of its outcomes, one for one, to the same callback on the main executor.
 * BiometricBuilder gathers the texts; the manager copies them when it is built and never changes
 * them.
 */
package es.ellarix.gymup.io;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.text.TextUtils;

/**
 * Asks for the user's biometric through the platform's BiometricPrompt, built with
 * BiometricBuilder. authenticate reports through a BiometricCallback why no prompt could be shown
 * (old SDK, no hardware, nothing enrolled, no permission, incomplete texts), or what the prompt
 * gave.
 */
public class BiometricManager {

    /**
     * Gives both the system services that BiometricUtils queries and the main executor that every
     * prompt callback runs on.
     */
    private final Context mContext;
    private final String mTitle;
    private final String mSubtitle;
    private final String mDescription;
    private final String mNegativeButtonText;

    private BiometricManager(BiometricBuilder builder) {
        mContext = builder.context;
        mTitle = builder.title;
        mSubtitle = builder.subtitle;
        mDescription = builder.description;
        mNegativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(BiometricCallback callback) {
        // The dialog texts are checked before any device check. A caller that leaves out the title
        // therefore gets an internal error even on a device that could never show the prompt.
        if (TextUtils.isEmpty(mTitle)) {
            callback.onBiometricAuthenticationInternalError("Falta el título del diálogo biométrico");
            return;
        }
        // BiometricPrompt.Builder.build throws when the title or the negative button is missing,
        // so these two checks stop that before displayBiometricPrompt runs.
        if (TextUtils.isEmpty(mNegativeButtonText)) {
            callback.onBiometricAuthenticationInternalError("Falta el texto del botón de cancelar del diálogo biométrico");
            return;
        }
        // Each device check runs only after the earlier ones have passed. For example, a phone
        // with a sensor but no enrolled biometric gets onBiometricAuthenticationNotAvailable, not
        // NotSupported.
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
            return;
        }
        if (!BiometricUtils.isHardwareSupported(mContext)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }
        if (!BiometricUtils.isFingerprintAvailable(mContext)) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }
        // The permission is checked last, so the caller only hears about it on a device that could
        // otherwise show the prompt.
        if (!BiometricUtils.isPermissionGranted(mContext)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        displayBiometricPrompt(callback);
    }

    private void displayBiometricPrompt(BiometricCallback callback) {
        // getMainExecutor exists from API 28, which the SDK check has already ensured. It makes
        // the negative button and all four prompt callbacks run on the main thread.
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(mContext)
                .setTitle(mTitle)
                .setNegativeButton(mNegativeButtonText, mContext.getMainExecutor(),
                        (dialogInterface, which) -> callback.onAuthenticationCancelled());
        // The subtitle and description are optional. A null or empty text leaves that line unset,
        // and does not show an empty line.
        if (!TextUtils.isEmpty(mSubtitle)) {
            builder.setSubtitle(mSubtitle);
        }
        if (!TextUtils.isEmpty(mDescription)) {
            builder.setDescription(mDescription);
        }
        // The CancellationSignal is not stored, so nothing in this class closes the prompt. It
        // ends through the user, the negative button or the system.
        builder.build().authenticate(new CancellationSignal(), mContext.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The AuthenticationResult is not passed on. The callback only learns that
                        // a biometric was accepted.
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A biometric that is not recognised leaves the prompt open, so this can
                        // run several times before a success or an error.
                        callback.onAuthenticationFailed();
                    }
                });
    }

    /**
     * Every setter is optional and build checks nothing. A missing title or button text only shows
     * up when authenticate reports onBiometricAuthenticationInternalError.
     */
    public static class BiometricBuilder {

        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /**
         * Each build gives a new, independent manager. Later setter calls on the same builder do
         * not change a manager that has already been built.
         */
        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
