/*
 * Holds a place with its name, coordinates, accuracy, an inside-barriers flag and the user's
 * permission type. It can be filled from JSON and sent through a Parcel. Each nullable Double is
 * written to the Parcel after a presence byte. permissionType is not put in the Parcel, so a copy
 * rebuilt from one has it null.
 */
package com.sylemex.everoulibrary.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.sylemex.everoulibrary.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements BaseColumns, Parcelable {

    public static final String COLUMN_LOCATION_UID                              = "loc_uid";
    public static final String COLUMN_LOCATION_NAME                             = "name";
    public static final String COLUMN_LOCATION_LAT                              = "lat";
    public static final String COLUMN_LOCATION_LONG                             = "long";
    public static final String COLUMN_LOCATION_ACCURACY                         = "accuracy";
    public static final String COLUMN_LOCATION_USER_SETTINGS_IS_INSIDE_BARRIERS = "is_inisde_barriers";
    public static final String COLUMN_LOCATION_USER_SETTINGS_PERMISSION_TYPE    = "permission_type";



    public String uid;
    public String name;
    public Double lat;
    public Double lng;
    public Double accuracy;
    public boolean isInsideBarriers;
    public PERMISSION_TYPE permissionType;

    public Location() {}

    /**
     * For lat, lng and accuracy, a byte of 0 means null and a byte of 1 means a double follows;
     * the order must match writeToParcel.
     */
    protected Location(Parcel in) {
        uid = in.readString();
        name = in.readString();
        if (in.readByte() == 0) {
            lat = null;
        } else {
            lat = in.readDouble();
        }
        if (in.readByte() == 0) {
            lng = null;
        } else {
            lng = in.readDouble();
        }
        if (in.readByte() == 0) {
            accuracy = null;
        } else {
            accuracy = in.readDouble();
        }
        isInsideBarriers = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        if (lat == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(lat);
        }
        if (lng == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(lng);
        }
        if (accuracy == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(accuracy);
        }
        dest.writeByte((byte) (isInsideBarriers ? 1 : 0));
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Returns false only when "loc_uid" cannot be read or json is null, and in that case nothing
     * else is changed. Name and coordinates are set only when their keys exist, so earlier values
     * survive; optDouble gives NaN for a value that is not a number. The barrier flag comes from
     * Util.convertToBoolean applied to the text, which is "" when the key is missing.
     */
    public boolean parse(JSONObject json) {
        try {
            uid = json.getString(COLUMN_LOCATION_UID);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        if (json.has(COLUMN_LOCATION_NAME)) {
            name = json.optString(COLUMN_LOCATION_NAME);
        }

        if (json.has(COLUMN_LOCATION_LAT)) {
            lat = json.optDouble(COLUMN_LOCATION_LAT);
        }

        if (json.has(COLUMN_LOCATION_LONG)) {
            lng = json.optDouble(COLUMN_LOCATION_LONG);
        }

        if (json.has(COLUMN_LOCATION_ACCURACY)) {
            accuracy =  json.optDouble(COLUMN_LOCATION_ACCURACY);
        }

        isInsideBarriers = Util.convertToBoolean(json.optString(COLUMN_LOCATION_USER_SETTINGS_IS_INSIDE_BARRIERS));

        // A missing key gives optInt 0, which means OWNER, and an unlisted code such as 5 gives
        // UNKNOWN. valueOf cannot throw here, because getNameByValue only returns names that
        // exist.
        permissionType = PERMISSION_TYPE.valueOf(PERMISSION_TYPE.getNameByValue(json.optInt(COLUMN_LOCATION_USER_SETTINGS_PERMISSION_TYPE)));

        return true;
    }

    /**
     * The numbers are the integer codes read from "permission_type".
     */
    public enum PERMISSION_TYPE {

        UNKNOWN(-1),
        OWNER(0),
        ADMIN(1),
        GUEST(2),
        INSTALLER(3),
        NO_ACCESS(99),
        OWNER_TRANSFER(98);

        int value;

        PERMISSION_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches values() in order and returns the name of the first constant whose code
         * matches, or "UNKNOWN" if none does.
         */
        public static String getNameByValue(int value){
            for (PERMISSION_TYPE t : PERMISSION_TYPE.values()) {
                if (t.value == value) return t.name();
            }

            return PERMISSION_TYPE.UNKNOWN.name();
        }
    }
}
