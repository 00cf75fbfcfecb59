/*
 * Answers the three device questions that BiometricManager.authenticate asks before showing a
 * prompt: API level, hardware present, and a biometric usable now. On Android 10 and newer both
 * hardware questions go to the platform BiometricManager through canAuthenticate. On Android 9
 * they go to FingerprintManager instead. Every check returns false below Android 9, so callers can
 * use them without their own version test.
 */
package es.ellarix.gymup.io;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * What the device offers for the platform's BiometricPrompt (API 28 and newer).
 */
public class BiometricUtils {

    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** The device has biometric hardware (whether or not anything is enrolled). */
    public static boolean isHardwareSupported(Context context) {
        if (!isSdkVersionSupported()) {
            return false;
        }
        // From Android 10 any status other than "no hardware" counts as hardware. A sensor with
        // nothing enrolled still returns true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return canAuthenticate(context) != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /** A biometric is enrolled and usable now. Without one callers fall back to the PIN. */
    public static boolean isFingerprintAvailable(Context context) {
        if (!isSdkVersionSupported()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only BIOMETRIC_SUCCESS counts. For example, BIOMETRIC_ERROR_NONE_ENROLLED makes this
            // false while isHardwareSupported stays true.
            return canAuthenticate(context) == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * USE_BIOMETRIC is a normal-level permission, so the app has it from install when its manifest
     * declares it.
     */
    static boolean isPermissionGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing system service is treated as BIOMETRIC_ERROR_NO_HARDWARE, so both callers see it
     * as no hardware and as not available.
     */
    private static int canAuthenticate(Context context) {
        android.hardware.biometrics.BiometricManager biometricManager =
                context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        if (biometricManager == null) {
            return android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
        // From Android 11 the check asks explicitly for weak (class 2) biometrics. On Android 10
        // the no-argument form is the only one there is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return biometricManager.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }
        return biometricManager.canAuthenticate();
    }
}
