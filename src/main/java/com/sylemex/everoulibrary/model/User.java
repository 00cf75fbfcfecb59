/*
 * Maps one user record between three shapes: a JSON object, a database cursor row and the public
 * fields of a User instance. The string constants serve both as JSON keys and as column names, so
 * parse(Cursor) can copy a row into a JSONObject keyed by column name and then pass it to
 * parse(JSONObject), which holds all the conversion rules. toJSONObject goes the other way and
 * writes the fields under the same keys, so its output can be fed back into parse(JSONObject).
 * Optional values kept in wrapper types, or guarded by has checks, are written back only when they
 * are set.
 */
package com.sylemex.everoulibrary.model;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.sylemex.everoulibrary.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the constants below, BaseColumns adds its _ID and _COUNT names. Each field is read and
 * written under the constant whose name matches it.
 */
public class User implements BaseColumns {

    /**
     * Table name; the remaining constants are its column names and also the JSON keys that parse
     * and toJSONObject use.
     */
    public static final String TABLE_USER = "user";
    public static final String COLUMN_USER_UID = "uid";
    public static final String COLUMN_USER_APIKEY = "apikey";
    public static final String COLUMN_USER_NAME = "name";
    public static final String COLUMN_USER_LAST_NAME = "last_name";
    public static final String COLUMN_USER_PHONE = "phone";
    public static final String COLUMN_USER_EMAIL = "email";
    public static final String COLUMN_USER_EMAIL_VERIFIED = "email_verified";
    public static final String COLUMN_USER_AVATAR = "avatar";
    public static final String COLUMN_USER_CURRENT_LOCATION = "current_location";
    public static final String COLUMN_USER_CURRENT_ROOM = "current_room";
    public static final String COLUMN_USER_BLUETOOTH_ID = "bluetooth_id";
    public static final String COLUMN_USER_SUPERUSER = "superuser";
    public static final String COLUMN_USER_TIMEZONE = "timezone";
    public static final String COLUMN_USER_LOCALE = "locale";
    public static final String COLUMN_USER_LAT = "lat";
    /**
     * The key is "long" while the field is lng; both parse and toJSONObject map between the two.
     */
    public static final String COLUMN_USER_LONG = "long";
    public static final String COLUMN_USER_ACCURACY = "accuracy";
    public static final String COLUMN_USER_LAST_LOGIN = "last_login";
    public static final String COLUMN_USER_OPENING_PREFERENCE = "opening_preference";
    public static final String COLUMN_USER_ODOO_UID = "odoo_uid";
    public static final String COLUMN_USER_ODOO_PASSWORD = "odoo_password";
    public static final String COLUMN_USER_ODOO_EMPLOYEE_ID = "odoo_employee_id";
    public static final String COLUMN_USER_ODOO_EMAIL = "odoo_email";
    public static final String COLUMN_USER_REMOTE_ATTENDANCE = "remote_attendance";
    public static final String COLUMN_USER_IS_SHARING_WITH_USERS = "is_sharing_with_users";
    public static final String COLUMN_USER_IS_DISABLED_PERMISSIONS_CHECK = "is_disabled_permissions_check";
    public static final String COLUMN_USER_LAST_BEACON_DETECTOR_RESET = "last_beacon_detector_reset";
    public static final String COLUMN_USER_CLOCKIN_LEGAL_ID = "clockin_legal_id";
    public static final String COLUMN_USER_CLOCKIN_ADDITIONAL_INFO = "clockin_additional_info";

    public static final String COLUMN_USER_MUTE_PROTECT = "mute_protect";
    @Deprecated public static final String COLUMN_USER_SHARE_LOCATION = "share_location";
    public static final String COLUMN_USER_SHARE_POSITION_ENABLED = "share_position_enabled";
    public static final String COLUMN_USER_PIN_CODE = "pin_code";
    public static final String COLUMN_USER_PIN_CODE_ENABLE = "pin_code_enable";
    public static final String COLUMN_USER_LAST_POSITION_UPDATE = "last_position_update";
    public static final String COLUMN_USER_SAT = "sat";

    //Last modification and deprecated state
    public static final String COLUMN_USER_AVATAR_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_USER_DEPRECATED = "deprecated";

    /**
     * The only required key: parse(JSONObject) returns false when it is missing.
     */
    public String uid;
    public String apikey;
    public String name;
    public String lastName;
    public String email;
    public boolean emailVerified;
    public String phone;
    public String avatar;
    public String currentLocation;
    public String currentRoom;
    public String bluetoothId;
    public boolean superuser;
    public String timezone;
    public String locale;
    /**
     * Becomes NaN when the key is absent or not numeric, because optDouble falls back to NaN;
     * toJSONObject then skips it.
     */
    public double lat;
    public double lng;
    public double accuracy;
    /**
     * Becomes 0 when the key is absent, since optLong falls back to 0.
     */
    public long lastLogin;
    /**
     * These wrapper-typed fields stay null until parse sees their key, which lets toJSONObject
     * tell an absent value apart from false or zero.
     */
    public Boolean openingPreference;
    public Integer odooUid;
    public String odooPassword;
    public Integer odooEmployeeId;
    public String odooEmail;
    public Boolean remoteAttendance;
    public boolean isSharingWithUsers;
    public String lastBeaconDetectorReset;
    public Boolean isDisabledPermissionsCheck;
    /**
     * Primitive, and parse assigns it only when the key holds a non-null value. Otherwise it keeps
     * its previous value, false on a new object, and toJSONObject still writes it out.
     */
    public boolean pinCodeEnable;
    public String pinCode;
    public String clockinLegalId;
    public String clockinAdditionalInfo;

    public String lastModified;
    public boolean deprecated;

    public boolean sharePositionEnabled;
    public boolean sat;
    public boolean muteProtect;

    /**
     * Fills the fields from a JSON object and returns false only when uid cannot be read.
     * Unrecognised keys, including the BaseColumns _id, are ignored.
     */
    public boolean parse(JSONObject userData) {

        try {
            // getString throws when uid is missing, so the record is rejected before any other
            // field is touched. Values left by an earlier parse on the same object stay as they
            // were.
            uid = userData.getString(User.COLUMN_USER_UID);
            // apikey is optional. The has check keeps getString from throwing on a record that has
            // no key.
            if (userData.has(User.COLUMN_USER_APIKEY)) {
                apikey = userData.getString(User.COLUMN_USER_APIKEY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // From here on, optString falls back to an empty string for missing keys, so these String
        // fields are not left null after a successful parse. The boolean flags are all read
        // through Util.convertToBoolean on their string form.
        name = userData.optString(User.COLUMN_USER_NAME);
        lastName = userData.optString(User.COLUMN_USER_LAST_NAME);
        email = userData.optString(User.COLUMN_USER_EMAIL);
        emailVerified = Util.convertToBoolean(userData.optString(User.COLUMN_USER_EMAIL_VERIFIED));
        avatar = userData.optString(User.COLUMN_USER_AVATAR);
        currentLocation = userData.optString(User.COLUMN_USER_CURRENT_LOCATION);
        currentRoom = userData.optString(User.COLUMN_USER_CURRENT_ROOM);
        bluetoothId = userData.optString(User.COLUMN_USER_BLUETOOTH_ID);
        superuser = Util.convertToBoolean(userData.optString(User.COLUMN_USER_SUPERUSER));
        timezone = userData.optString(User.COLUMN_USER_TIMEZONE);
        locale = userData.optString(User.COLUMN_USER_LOCALE);
        // Example: a record with no lat key gives lat = NaN, and toJSONObject then leaves lat out
        // instead of failing on it.
        lat = userData.optDouble(User.COLUMN_USER_LAT);
        lng = userData.optDouble(User.COLUMN_USER_LONG);
        accuracy = userData.optDouble(User.COLUMN_USER_ACCURACY);
        lastLogin = userData.optLong(User.COLUMN_USER_LAST_LOGIN);
        muteProtect = Util.convertToBoolean(userData.optString(User.COLUMN_USER_MUTE_PROTECT));
        lastModified = userData.optString(User.COLUMN_USER_AVATAR_LAST_MODIFIED);
        deprecated = Util.convertToBoolean(userData.optString(User.COLUMN_USER_DEPRECATED));
        // The empty fallback is given explicitly here, while the "false" fallbacks below give
        // convertToBoolean a defined input when the key is missing.
        phone = userData.optString(User.COLUMN_USER_PHONE,"");
        sat = Util.convertToBoolean(userData.optString(User.COLUMN_USER_SAT));
        sharePositionEnabled = Util.convertToBoolean(userData.optString(User.COLUMN_USER_SHARE_POSITION_ENABLED,"false"));
        isSharingWithUsers = Util.convertToBoolean(userData.optString(User.COLUMN_USER_IS_SHARING_WITH_USERS,"false"));


        // Keys guarded only by has are assigned only when present. A missing key leaves the field
        // as it was, which is null on a fresh User.
        if (userData.has(User.COLUMN_USER_ODOO_UID)) {
            odooUid = userData.optInt(User.COLUMN_USER_ODOO_UID);
        }
        if (userData.has(User.COLUMN_USER_ODOO_EMAIL)) {
            odooEmail = userData.optString(User.COLUMN_USER_ODOO_EMAIL);
        }
        if (userData.has(User.COLUMN_USER_ODOO_PASSWORD)) {
            odooPassword = userData.optString(User.COLUMN_USER_ODOO_PASSWORD);
        }
        if (userData.has(User.COLUMN_USER_ODOO_EMPLOYEE_ID)) {
            odooEmployeeId = userData.optInt(User.COLUMN_USER_ODOO_EMPLOYEE_ID);
        }
        if (userData.has(User.COLUMN_USER_REMOTE_ATTENDANCE)) {
            remoteAttendance = Util.convertToBoolean(userData.optString(User.COLUMN_USER_REMOTE_ATTENDANCE));
        }

        if (userData.has(User.COLUMN_USER_LAST_BEACON_DETECTOR_RESET)) {
            lastBeaconDetectorReset = userData.optString(User.COLUMN_USER_LAST_BEACON_DETECTOR_RESET);
        }

        if (userData.has(User.COLUMN_USER_IS_DISABLED_PERMISSIONS_CHECK)) {
            isDisabledPermissionsCheck = Util.convertToBoolean(userData.optString(User.COLUMN_USER_IS_DISABLED_PERMISSIONS_CHECK,"false"));
        }

        // A missing key and an explicit JSON null both reset pinCode to null. The has-only checks
        // above would instead keep an old value.
        if (userData.has(User.COLUMN_USER_PIN_CODE) && !userData.isNull(User.COLUMN_USER_PIN_CODE)) {
            pinCode = userData.optString(User.COLUMN_USER_PIN_CODE);
        } else {
            pinCode = null;
        }

        // There is no else branch, so pinCodeEnable keeps its previous value when the key is
        // missing or null.
        if (userData.has(User.COLUMN_USER_PIN_CODE_ENABLE) && !userData.isNull(User.COLUMN_USER_PIN_CODE_ENABLE)) {
            pinCodeEnable = Util.convertToBoolean(userData.optString(User.COLUMN_USER_PIN_CODE_ENABLE));
        }

        // Like pinCode, both clock-in fields are cleared whenever their key is missing or null.
        if (userData.has(User.COLUMN_USER_CLOCKIN_LEGAL_ID) && !userData.isNull(User.COLUMN_USER_CLOCKIN_LEGAL_ID)) {
            clockinLegalId = userData.optString(User.COLUMN_USER_CLOCKIN_LEGAL_ID);
        } else {
            clockinLegalId = null;
        }

        if (userData.has(User.COLUMN_USER_CLOCKIN_ADDITIONAL_INFO) && !userData.isNull(User.COLUMN_USER_CLOCKIN_ADDITIONAL_INFO)) {
            clockinAdditionalInfo = userData.optString(User.COLUMN_USER_CLOCKIN_ADDITIONAL_INFO);
        } else {
            clockinAdditionalInfo = null;
        }

        if (userData.has(User.COLUMN_USER_OPENING_PREFERENCE)) {
            openingPreference = Util.convertToBoolean(userData.optString(User.COLUMN_USER_OPENING_PREFERENCE,"false"));
        }

        // Returns true once uid was read, even if other values were absent or malformed.
        return true;
    }

    /**
     * Reads the cursor's current row, so the caller must move the cursor onto a row first. Every
     * column is read with getString, so numbers and flags arrive as strings and depend on the opt
     * methods coercing them. A SQL NULL gives a null value, which JSONObject.put treats as
     * removing the key, so that column counts as missing. The result of parse(JSONObject) is
     * dropped, so a row without uid changes nothing and gives no signal.
     */
    public void parse(Cursor cursor) {
        JSONObject userData = new JSONObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            try {
                userData.put(cursor.getColumnName(i), cursor.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        parse(userData);
    }

    /**
     * Builds a JSONObject that parse(JSONObject) can read back. If any put throws a JSONException,
     * the remaining puts are skipped and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject user = new JSONObject();
        try {
            // A null String field, such as apikey when the source had none, is dropped by put
            // rather than stored as JSON null.
            user.put(User.COLUMN_USER_UID, uid);
            user.put(User.COLUMN_USER_APIKEY, apikey);
            user.put(User.COLUMN_USER_NAME, name);
            user.put(User.COLUMN_USER_LAST_NAME, lastName);
            user.put(User.COLUMN_USER_EMAIL, email);
            user.put(User.COLUMN_USER_EMAIL_VERIFIED, emailVerified);
            user.put(User.COLUMN_USER_AVATAR, avatar);
            user.put(User.COLUMN_USER_CURRENT_LOCATION, currentLocation);
            user.put(User.COLUMN_USER_CURRENT_ROOM, currentRoom);
            user.put(User.COLUMN_USER_BLUETOOTH_ID, bluetoothId);
            user.put(User.COLUMN_USER_SUPERUSER, superuser);
            user.put(User.COLUMN_USER_TIMEZONE, timezone);
            user.put(User.COLUMN_USER_LOCALE, locale);
            // JSONObject.put rejects NaN doubles with a JSONException, which would abort every
            // later put. These guards keep an unset coordinate out of the output.
            if (!Double.isNaN(lat)) user.put(User.COLUMN_USER_LAT, lat);
            if (!Double.isNaN(lng)) user.put(User.COLUMN_USER_LONG, lng);
            if (!Double.isNaN(accuracy)) user.put(User.COLUMN_USER_ACCURACY, accuracy);
            // lastLogin is always written, so a value that was missing on input comes back as 0.
            user.put(User.COLUMN_USER_LAST_LOGIN, lastLogin);
            user.put(User.COLUMN_USER_MUTE_PROTECT, muteProtect);
            user.put(User.COLUMN_USER_AVATAR_LAST_MODIFIED, lastModified);
            user.put(User.COLUMN_USER_DEPRECATED,deprecated);
            user.put(User.COLUMN_USER_PHONE,phone);
            user.put(User.COLUMN_USER_SAT,sat);
            user.put(User.COLUMN_USER_SHARE_POSITION_ENABLED,sharePositionEnabled);
            user.put(User.COLUMN_USER_IS_SHARING_WITH_USERS,isSharingWithUsers);

            // Nullable fields are written only when set, which mirrors the has checks in parse, so
            // a round trip keeps them absent.
            if (this.odooUid != null) {
                user.put(User.COLUMN_USER_ODOO_UID, odooUid);
            }
            if (this.odooPassword != null) {
                user.put(User.COLUMN_USER_ODOO_PASSWORD, odooPassword);
            }
            if (this.odooEmployeeId != null) {
                user.put(User.COLUMN_USER_ODOO_EMPLOYEE_ID, odooEmployeeId);
            }
            if (this.odooEmail != null) {
                user.put(User.COLUMN_USER_ODOO_EMAIL, odooEmail);
            }
            if (this.remoteAttendance != null) {
                user.put(User.COLUMN_USER_REMOTE_ATTENDANCE, remoteAttendance);
            }
            if (this.lastBeaconDetectorReset != null) {
                user.put(User.COLUMN_USER_LAST_BEACON_DETECTOR_RESET, lastBeaconDetectorReset);
            }

            if (this.isDisabledPermissionsCheck != null) {
                user.put(User.COLUMN_USER_IS_DISABLED_PERMISSIONS_CHECK, isDisabledPermissionsCheck);
            }

            if (this.pinCode != null) {
                user.put(User.COLUMN_USER_PIN_CODE, pinCode);
            }

            // These are written without a guard. Null clock-in values make put drop their keys, so
            // they come out absent, and parse then reads them back as null.
            user.put(User.COLUMN_USER_PIN_CODE_ENABLE, pinCodeEnable);
            user.put(User.COLUMN_USER_CLOCKIN_LEGAL_ID, clockinLegalId);
            user.put(User.COLUMN_USER_CLOCKIN_ADDITIONAL_INFO, clockinAdditionalInfo);

            // openingPreference is written only when parse found its key, so a stored false stays
            // distinct from an unknown preference.
            if (this.openingPreference != null) {
                user.put(User.COLUMN_USER_OPENING_PREFERENCE, openingPreference);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
}
