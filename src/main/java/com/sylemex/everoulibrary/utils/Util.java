package com.sylemex.everoulibrary.utils;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Conversions between bytes and hex text, the server's boolean flags and random values used by the
 * library's requests and retries.
 */
public class Util {
    private static final Random RANDOM = new Random();

    public static String toHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // The server sends its flags as text: "true" or "1" are set, anything else (or absent) is not.
    public static boolean convertToBoolean(String value) {
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public static String getRandomString() {
        return UUID.randomUUID().toString();
    }

    public static long getRandomLong(long min, long max) {
        return min + (long) (RANDOM.nextDouble() * (max - min));
    }
}
