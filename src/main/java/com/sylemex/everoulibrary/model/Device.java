/*
 * Holds one Bluetooth device record and lets it be loaded from server JSON, from a database cursor
 * row or from a Parcel. It can be written back to a Parcel or to a smaller JSON object.
 * writeToParcel, the Parcel constructor and parse(Parcel) must use the same field order.
 * getAddress builds a device address from the eight-character bluetoothId, and getScanFilter uses
 * that address together with uuid, major and minor to build a scan filter. compareKeys tells
 * whether another record carries different key data.
 */
package com.sylemex.everoulibrary.model;

import android.bluetooth.le.ScanFilter;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.sylemex.everoulibrary.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements BaseColumns, Parcelable {

    /**
     * These names serve as both JSON keys and cursor column names; origin and origin_key are read
     * from the cursor only, and toJSONObject never writes them.
     */
    public static final String COLUMN_DEVICE_UID             = "uid";
    public static final String COLUMN_DEVICE_LOC_UID         = "loc_uid";
    public static final String COLUMN_DEVICE_ROOM_UID        = "room_uid";
    public static final String COLUMN_DEVICE_DESC            = "desc";
    public static final String COLUMN_DEVICE_BLUETOOTH_ID    = "bluetooth_id";
    public static final String COLUMN_DEVICE_BLUETOOTH_ORIGIN = "origin";
    public static final String COLUMN_DEVICE_BLUETOOTH_KEY   = "origin_key";
    public static final String COLUMN_DEVICE_RANDOM          = "random";
    public static final String COLUMN_DEVICE_UUID            = "uuid";
    public static final String COLUMN_DEVICE_MAJOR           = "major";
    public static final String COLUMN_DEVICE_MINOR           = "minor";
    public static final String COLUMN_DEVICE_EXTERNAL_UID    = "external_uid";



    public String uid;
    public String locUid;
    public String roomUid;
    public String desc;
    protected String bluetoothId;
    protected String origin;
    protected String bluetoothKey;
    protected String random;
    protected String uuid;
    protected String major;
    protected String minor;
    protected String externalUid;

    public Device() {}


    /**
     * Reads the twelve strings in the exact order writeToParcel writes them; any reordering shifts
     * every later field.
     */
    protected Device(Parcel in) {
        uid = in.readString();
        locUid = in.readString();
        roomUid = in.readString();
        desc = in.readString();
        bluetoothId = in.readString();
        origin = in.readString();
        bluetoothKey = in.readString();
        random = in.readString();
        uuid = in.readString();
        major = in.readString();
        minor = in.readString();
        externalUid = in.readString();
    }

    /**
     * Same read sequence as the Parcel constructor, but it fills an instance that already exists.
     */
    protected void parse(Parcel in) {
        uid = in.readString();
        locUid = in.readString();
        roomUid = in.readString();
        desc = in.readString();
        bluetoothId = in.readString();
        origin = in.readString();
        bluetoothKey = in.readString();
        random = in.readString();
        uuid = in.readString();
        major = in.readString();
        minor = in.readString();
        externalUid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(locUid);
        dest.writeString(roomUid);
        dest.writeString(desc);
        dest.writeString(bluetoothId);
        dest.writeString(origin);
        dest.writeString(bluetoothKey);
        dest.writeString(random);
        dest.writeString(uuid);
        dest.writeString(major);
        dest.writeString(minor);
        dest.writeString(externalUid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds a Device through the Parcel
     * constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };


    /**
     * The result reflects only whether "uid" could be read with getString. The other fields are
     * still filled when it fails, and a missing key gives "". For uuid, major and minor, a
     * "beacon_" key wins over the plain key: {"uuid":"x","beacon_uuid":"y"} leaves uuid as "y".
     */
    public boolean parse(JSONObject json) {
        boolean success;
        try{
            this.uid = json.getString(COLUMN_DEVICE_UID);
            success = true;
        } catch(JSONException e){
            success = false;
        }

        this.locUid = json.optString(COLUMN_DEVICE_LOC_UID);
        this.roomUid = json.optString(COLUMN_DEVICE_ROOM_UID);
        this.desc = json.optString(COLUMN_DEVICE_DESC);
        this.bluetoothId = json.optString(COLUMN_DEVICE_BLUETOOTH_ID);
        this.origin = json.optString(COLUMN_DEVICE_BLUETOOTH_ORIGIN);
        this.bluetoothKey = json.optString(COLUMN_DEVICE_BLUETOOTH_KEY);
        this.random = json.optString(COLUMN_DEVICE_RANDOM);
        this.uuid = json.optString(COLUMN_DEVICE_UUID);
        if (json.has("beacon_uuid")){
            this.uuid = json.optString("beacon_uuid");
        }
        this.major = json.optString(COLUMN_DEVICE_MAJOR);
        if (json.has("beacon_major")){
            this.major = json.optString("beacon_major");
        }
        this.minor = json.optString(COLUMN_DEVICE_MINOR);
        if (json.has("beacon_minor")){
            this.minor = json.optString("beacon_minor");
        }
        this.externalUid = json.optString(COLUMN_DEVICE_EXTERNAL_UID);

        return success;
    }

    /**
     * Writes only eight fields, so bluetoothId, origin, bluetoothKey and random are lost if the
     * result is parsed back. Null fields are dropped by put instead of being written as JSON null.
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        try {
            json.put(COLUMN_DEVICE_UID, uid);
            json.put(COLUMN_DEVICE_LOC_UID, locUid);
            json.put(COLUMN_DEVICE_ROOM_UID, roomUid);
            json.put(COLUMN_DEVICE_DESC, desc);
            json.put(COLUMN_DEVICE_UUID, uuid);
            json.put(COLUMN_DEVICE_MAJOR, major);
            json.put(COLUMN_DEVICE_MINOR, minor);
            json.put(COLUMN_DEVICE_EXTERNAL_UID, externalUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Uses the cursor's current row. Null columns are skipped, so those fields keep their earlier
     * values, and columns with other names are ignored.
     */
    public void parse(Cursor cursor) {
        for (String columnName : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0 && !cursor.isNull(index)) {
                if (COLUMN_DEVICE_UID.equals(columnName)) {
                    uid = cursor.getString(index);
                } else if (COLUMN_DEVICE_DESC.equals(columnName)) {
                    desc = cursor.getString(index);
                } else if (COLUMN_DEVICE_LOC_UID.equals(columnName)) {
                    locUid = cursor.getString(index);
                } else if (COLUMN_DEVICE_ROOM_UID.equals(columnName)) {
                    roomUid = cursor.getString(index);
                } else if (COLUMN_DEVICE_BLUETOOTH_ID.equals(columnName)) {
                    bluetoothId = cursor.getString(index);
                } else if (COLUMN_DEVICE_BLUETOOTH_ORIGIN.equals(columnName)) {
                    origin = cursor.getString(index);
                } else if (COLUMN_DEVICE_BLUETOOTH_KEY.equals(columnName)) {
                    bluetoothKey = cursor.getString(index);
                } else if (COLUMN_DEVICE_RANDOM.equals(columnName)) {
                    random = cursor.getString(index);
                } else if (COLUMN_DEVICE_UUID.equals(columnName)) {
                    uuid = cursor.getString(index);
                } else if (COLUMN_DEVICE_MAJOR.equals(columnName)) {
                    major = cursor.getString(index);
                } else if (COLUMN_DEVICE_MINOR.equals(columnName)) {
                    minor = cursor.getString(index);
                } else if (COLUMN_DEVICE_EXTERNAL_UID.equals(columnName)) {
                    externalUid = cursor.getString(index);
                }
            }
        }
    }

    /**
     * Example: bluetoothId "a1b2c3d4" gives "00:05:A1:B2:C3:D4". Uppercasing applies to the whole
     * string, and a null id or any length other than 8 gives null.
     */
    public String getAddress() {
        if (bluetoothId != null && bluetoothId.length() == 8) {
            return String.format("00:05:%s:%s:%s:%s",
                    bluetoothId.substring(0, 2),
                    bluetoothId.substring(2, 4),
                    bluetoothId.substring(4, 6),
                    bluetoothId.substring(6, 8)).toUpperCase();
        }
        return null;
    }

    public void setOrigin(String origin){
        this.origin = origin;
    }

    public void setBluetoothKey(String bluetoothKey){
        this.bluetoothKey = bluetoothKey;
    }

    public void setRandom(String random){
        this.random = random;
    }

    public void setBluetoothId(String bluetoothId){
        this.bluetoothId = bluetoothId;
    }
    public String getBluetoothId(){
        return bluetoothId;
    }

    /**
     * Returns true when the keys differ. The check runs only if this device has both bluetoothKey
     * and origin; otherwise it returns false. When the check runs, the other device's bluetoothId,
     * origin and bluetoothKey must not be null, because equals is called on them.
     */
    public boolean compareKeys(Device device){
        boolean keysDiffer = false;
        if (bluetoothKey != null && origin != null && !(device.bluetoothId.equals(bluetoothId) && device.origin.equals(origin) && device.bluetoothKey.equals(bluetoothKey))){
           keysDiffer = true;
        }
        return keysDiffer;
    }

    /**
     * The filter matches the address from getAddress together with manufacturer data under id 76.
     */
    public ScanFilter getScanFilter(){
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setDeviceAddress(getAddress());
        try {
            // prefix
            byte manufacturerData[] = new byte[2];
            manufacturerData[0] = 0x00;
            manufacturerData[1] = 0x00;

            // mask ignores the prefix and the trailing tx byte
            byte manufacturerDataMask[] = new byte[23];
            Arrays.fill(manufacturerDataMask, (byte) 1);
            manufacturerDataMask[0] = 0;
            manufacturerDataMask[1] = 0;
            manufacturerDataMask[22] = 0;
            byte majorData[] = Util.hexStringToByteArray(major);
            byte minorData[] = Util.hexStringToByteArray(minor);
            byte uuidData[] = Util.hexStringToByteArray(uuid.replace("-", ""));
            byte txData = 0x00;
            //assemble the data
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(manufacturerData);
            outputStream.write(uuidData);
            outputStream.write(majorData);
            outputStream.write(minorData);
            outputStream.write(txData);
            byte[] beaconInfoData = outputStream.toByteArray();

            builder.setManufacturerData(76, beaconInfoData, manufacturerDataMask);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Shows only uid, desc, locUid and roomUid.
     */
    @Override
    public String toString() {
        return "{\n" +
                " uid: " + uid + "\n" +
                " desc: " + desc + "\n" +
                " locUid: " + locUid + "\n" +
                " roomUid: " + roomUid + "\n" +
                '}';
    }
}
