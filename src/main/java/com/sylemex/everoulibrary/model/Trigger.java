/*
 * Holds a trigger record made of flags, names, timestamps, a LocalizationEvent and an Action. An
 * existing instance is updated from JSON with parse, and the nested event and action each turn
 * themselves back into JSON with toJSONObject. All three classes are Parcelable, and each pairs a
 * writer with a reader that must handle the same fields in the same order. An Action can also be
 * assembled through its Builder. LocalizationEvent checks its own completeness through the Event
 * interface.
 */
package com.sylemex.everoulibrary.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.sylemex.everoulibrary.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing BaseColumns only adds its _ID and _COUNT column-name constants; no column is read
 * or written in this class.
 */
public class Trigger implements BaseColumns, Parcelable {

    public String               uid;
    public String               locUid;
    public int                  operator;
    public boolean              enabled;
    public String               name;
    public String               description;
    public boolean              remote;
    /**
     * Boxed so it can be unknown: the parcel code stores null, true and false as bytes 0, 1 and 2.
     */
    public Boolean              executed;
    public boolean              editPrevention = false;

    public Action   action;
    public LocalizationEvent    localizationEvent;
    /**
     * These three strings, like remote and executed, travel only through the parcel; parse never
     * sets them.
     */
    public String               lastExecution, lastDetection, firstDetection;

    /**
     * Starts with an empty description and new event and action objects, so callers and
     * writeToParcel find non-null nested objects before any parse.
     */
    public Trigger() {
        super();
        description = "";
        localizationEvent = new LocalizationEvent();
        action = new Action();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on
     * only one side shifts every later read.
     */
    protected Trigger(Parcel in) {
        uid = in.readString();
        locUid = in.readString();
        operator = in.readInt();
        name = in.readString();
        description = in.readString();
        localizationEvent = in.readParcelable(LocalizationEvent.class.getClassLoader());
        action = in.readParcelable(Action.class.getClassLoader());
        enabled = in.readByte() != 0;
        remote = in.readByte() != 0;
        byte tmpExecuted = in.readByte();
        // Byte 0 restores null, 1 restores true, and any other value, such as the 2 written for
        // false, restores false.
        executed = tmpExecuted == 0 ? null : tmpExecuted == 1;
        editPrevention = in.readByte() != 0;
        lastExecution = in.readString();
        lastDetection = in.readString();
        firstDetection = in.readString();
    }

    /**
     * Updates this instance in place and returns false only on a JSONException. Here that is
     * thrown when localization_event or action is present but is not an object, and fields
     * assigned before that point stay changed.
     */
    public boolean parse(JSONObject jsonObject){



        try {
            // Each key guarded this way keeps its current value when it is absent or JSON null.
            if (jsonObject.has("uid") && !jsonObject.isNull("uid")) {
                uid = jsonObject.optString("uid");
            }

            if (jsonObject.has("loc_uid") && !jsonObject.isNull("loc_uid")) {
                locUid = jsonObject.optString("loc_uid");
            }

            if (jsonObject.has("operator") && !jsonObject.isNull("operator")) {
                operator = jsonObject.optInt("operator");
            }

            // isNull is also true for an absent key, so a missing name leaves the field unchanged,
            // just as an explicit null does.
            if(!jsonObject.isNull("name")){
                name = jsonObject.optString("name");
            }

            if(jsonObject.has("description") && !jsonObject.isNull("description")){
                description = jsonObject.optString("description");
            }

            // Always assigned, because optString gives an empty string for a missing key; the
            // result then depends on Util.convertToBoolean.
            enabled = Util.convertToBoolean(jsonObject.optString("enabled"));

            // Unlike enabled, an absent or null key keeps the current value.
            if (jsonObject.has("edit_prevention") && !jsonObject.isNull("edit_prevention")) {
                editPrevention = Util.convertToBoolean(jsonObject.optString("edit_prevention"));
            }

            // A new LocalizationEvent replaces the old one, so bluetoothId, multiIndex and
            // testDeviceIndex fall back to their defaults. Missing numeric keys become 0, missing
            // booleans become false and missing string keys become empty strings, not null.
            if (jsonObject.has("localization_event") && jsonObject.get("localization_event") != JSONObject.NULL) {
                localizationEvent = new LocalizationEvent();
                JSONObject jsonEvent = jsonObject.getJSONObject("localization_event");
                localizationEvent.type = jsonEvent.optInt("type");
                localizationEvent.userType = jsonEvent.optInt("user_type");
                localizationEvent.roomUid = jsonEvent.optString("room_uid");
                localizationEvent.deviceUid = jsonEvent.optString("device_uid");
                localizationEvent.userUid = jsonEvent.optString("user_uid");
                localizationEvent.remote = jsonEvent.optBoolean("remote");
                localizationEvent.actionType = jsonEvent.optInt("action_type");

            }


            // Same replacement as for the event: timer, disableTimer and device are not read from
            // JSON, so they return to 0, false and null.
            if (jsonObject.has("action") && jsonObject.get("action") != JSONObject.NULL) {
                action = new Action();
                JSONObject jsonAction = jsonObject.getJSONObject("action");
                action.type = jsonAction.optInt("type");
                action.deviceType = jsonAction.optInt("device_type");
                action.roomUid = jsonAction.optString("room_uid");
                action.deviceUid = jsonAction.optString("device_uid");
                action.toggle = jsonAction.optBoolean("toggle");
                action.status = jsonAction.optInt("status");
                action.timeout = jsonAction.optLong("timeout");
                action.delay = jsonAction.optLong("delay");

                // Stays null unless the key holds a non-null value, unlike room_uid and device_uid
                // above, which become empty strings when absent.
                if (!jsonAction.isNull("user_uid")) {
                    action.userUid = jsonAction.optString("user_uid");
                }

                if (!jsonAction.isNull("user_name")) {
                    action.userName = jsonAction.optString("user_name");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so the content mask is zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(locUid);
        dest.writeInt(operator);
        dest.writeString(name);
        dest.writeString(description);
        // Nested objects are written with their class name, and a null event or action is written
        // as null and read back as null.
        dest.writeParcelable(localizationEvent, flags);
        dest.writeParcelable(action, flags);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (remote ? 1 : 0));
        // Null becomes 0, true becomes 1 and false becomes 2, matching the reader in the Parcel
        // constructor.
        dest.writeByte((byte) (executed == null ? 0 : executed ? 1 : 2));
        dest.writeByte((byte) (editPrevention ? 1 : 0));
        dest.writeString(lastExecution);
        dest.writeString(lastDetection);
        dest.writeString(firstDetection);
    }

    /**
     * Android uses this static CREATOR to rebuild Trigger objects from a parcel, including
     * triggers nested inside another parcel.
     */
    public static final Creator<Trigger> CREATOR = new Creator<Trigger>() {
        @Override
        public Trigger createFromParcel(Parcel in) {
            return new Trigger(in);
        }

        @Override
        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };


    /**
     * type, userType and actionType hold the int codes named by the constant groups below; nothing
     * here limits them to those values.
     */
    public static class LocalizationEvent implements Parcelable, Trigger.Event {
        public static final int TYPE_LOCATION = 0;
        public static final int TYPE_ROOM = 1;
        public static final int TYPE_DEVICE = 2;

        public static final int ACTION_TYPE_EXIT = 0;
        public static final int ACTION_TYPE_ENTER = 1;
        public static final int ACTION_TYPE_ARRIVING = 2;
        public static final int ACTION_TYPE_LEAVING = 3;
        public static final int ACTION_TYPE_ENTER_FIRST_TIME = 4;
        public static final int ACTION_TYPE_CONTACT = 5;
        public static final int ACTION_TYPE_APPROACH = 6;

        public static final int USER_TYPE_ME = 0;
        public static final int USER_TYPE_OTHER = 1;
        public static final int USER_TYPE_SOMEONE = 2;
        public static final int USER_TYPE_NONE = 3;

        public String   bluetoothId;
        public int multiIndex = 0;
        public int testDeviceIndex = 0;
        public int type, userType, actionType;
        public String roomUid, deviceUid, userUid;
        public boolean remote;

        /**
         * Builds the JSON form that Trigger.parse reads back. The three uid keys are left out when
         * null or empty, while remote, type, user_type and action_type are always written.
         * bluetoothId and the two index fields are not part of the JSON.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();

            obj.put("remote", remote);
            obj.put("type", type);
            if (deviceUid != null && !deviceUid.isEmpty()) {
                obj.put("device_uid", deviceUid);
            }

            if (roomUid != null && !roomUid.isEmpty()) {
                obj.put("room_uid", roomUid);
            }

            if (userUid != null && !userUid.isEmpty()) {
                obj.put("user_uid", userUid);
            }

            obj.put("user_type", userType);
            obj.put("action_type", actionType);

            return obj;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(bluetoothId);
            dest.writeInt(multiIndex);
            dest.writeInt(testDeviceIndex);
            dest.writeInt(type);
            dest.writeInt(userType);
            dest.writeString(roomUid);
            dest.writeString(deviceUid);
            dest.writeString(userUid);
            dest.writeByte((byte) (remote ? 1 : 0));
            dest.writeInt(actionType);
        }

        @Override
        public boolean isValid(Context context) throws InvalidTriggerEventException {
            if (userType == USER_TYPE_OTHER && userUid == null) throw new NoUserSelectedException();
            if (type == TYPE_DEVICE && deviceUid == null) throw new NoDeviceSelectedException();
            return true;
        }

        public static final Creator<LocalizationEvent> CREATOR = new Creator<LocalizationEvent>() {
            @Override
            public LocalizationEvent createFromParcel(final Parcel in) {
                // The fields are filled by the instance initializer of an anonymous subclass, so
                // the returned object's class is that subclass and not LocalizationEvent itself.
                return new LocalizationEvent() {
                    {
                        bluetoothId = in.readString();
                        multiIndex = in.readInt();
                        testDeviceIndex = in.readInt();
                        type = in.readInt();
                        userType = in.readInt();
                        roomUid = in.readString();
                        deviceUid = in.readString();
                        userUid = in.readString();
                        remote = in.readByte() != 0;
                        actionType = in.readInt();
                    }
                };
            }

            @Override
            public LocalizationEvent[] newArray(int size) {
                return new LocalizationEvent[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Thrown by isValid. Callers can catch the shared InvalidTriggerEventException, or catch
         * these subclasses to tell the two cases apart.
         */
        public static class NoUserSelectedException extends InvalidTriggerEventException {}
        public static class NoDeviceSelectedException extends InvalidTriggerEventException {}
    }

    /**
     * One step of a trigger; type decides which of the other fields toJSONObject sends.
     */
    public static class Action implements Parcelable {
        public static final int TYPE_DEVICE = 0;
        public static final int TYPE_BRAIN = 1;
        public static final int TYPE_PROTECT = 2;
        public static final int TYPE_ROOM = 3;
        public static final int TYPE_LOCATION = 4;
        public static final int TYPE_NOTIFY = 5;


        public int deviceType;
        public int multiIndex = 0;
        public int testDeviceIndex = 0;
        public String bluetoothId;
        public int type;
        public String roomUid;
        public String deviceUid;
        /**
         * device travels only through the parcel; neither the Builder nor parse sets it.
         */
        public Device device;
        public boolean toggle;
        public int status;
        public long timeout;
        public long delay = 0;
        public long timer;
        public boolean disableTimer;
        public String userUid;
        public String userName;

        public Action() {
        }

        /**
         * Copies every builder field; device has no builder counterpart and stays null.
         */
        private Action(Builder builder) {
            deviceType = builder.deviceType;
            multiIndex = builder.multiIndex;
            testDeviceIndex = builder.testDeviceIndex;
            bluetoothId = builder.bluetoothId;
            type = builder.type;
            roomUid = builder.roomUid;
            deviceUid = builder.deviceUid;
            toggle = builder.toggle;
            status = builder.status;
            timeout = builder.timeout;
            delay = builder.delay;
            timer = builder.timer;
            disableTimer = builder.disableTimer;
            userUid = builder.userUid;
            userName = builder.userName;
        }

        /**
         * Only TYPE_DEVICE and TYPE_BRAIN send device_type and device_uid, and only TYPE_NOTIFY
         * sends user_uid. For example, a TYPE_ROOM action gives just type plus the five shared
         * keys below. roomUid, timeout and userName are never written.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();

            obj.put("type", type);
            switch (type) {
                case TYPE_DEVICE:
                case TYPE_BRAIN:
                    obj.put("device_type", deviceType);
                    obj.put("device_uid", deviceUid);
                    break;

                case TYPE_NOTIFY:
                    if (userUid != null) {
                        obj.put("user_uid", userUid);
                    }
                    break;
            }

            obj.put("status", status);
            obj.put("toggle", toggle);
            obj.put("delay", delay);
            obj.put("timer", timer);
            obj.put("disable_timer", disableTimer);

            return obj;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(deviceType);
            dest.writeInt(multiIndex);
            dest.writeInt(testDeviceIndex);
            dest.writeString(bluetoothId);
            dest.writeInt(type);
            dest.writeString(roomUid);
            dest.writeString(deviceUid);
            dest.writeByte((byte) (toggle ? 1 : 0));
            dest.writeInt(status);
            dest.writeLong(timeout);
            dest.writeLong(delay);
            dest.writeLong(timer);
            dest.writeByte((byte) (disableTimer ? 1 : 0));
            dest.writeString(userUid);
            dest.writeString(userName);
            // Written last, so the reader in CREATOR must also read it last; a null device is
            // written as null and read back as null.
            dest.writeParcelable(device, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                // Same anonymous-subclass pattern as LocalizationEvent.CREATOR; reads follow
                // writeToParcel field by field.
                return new Action() {{
                    deviceType = in.readInt();
                    multiIndex = in.readInt();
                    testDeviceIndex = in.readInt();
                    bluetoothId = in.readString();
                    type = in.readInt();
                    roomUid = in.readString();
                    deviceUid = in.readString();
                    toggle = in.readByte() != 0;
                    status = in.readInt();
                    timeout = in.readLong();
                    delay = in.readLong();
                    timer = in.readLong();
                    disableTimer = in.readByte() != 0;
                    userUid = in.readString();
                    userName = in.readString();
                    device = in.readParcelable(Device.class.getClassLoader());
                }};
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        /**
         * Mutable staging copy of Action's fields. Each setter returns the builder for chaining,
         * and each build call makes a new Action from the current values, so one builder can
         * produce several actions.
         */
        public static class Builder {
            public int deviceType;
            public int multiIndex = 0;
            public int testDeviceIndex = 0;
            public String bluetoothId;
            public int type;
            public String roomUid;
            public String deviceUid;
            public boolean toggle;
            public int status;
            public long timeout;
            public long delay = 0;
            public long timer;
            public boolean disableTimer;
            public String userUid;
            public String userName;

            public Builder setDeviceType(int deviceType) {
                this.deviceType = deviceType;
                return this;
            }

            public Builder setMultiIndex(int multiIndex) {
                this.multiIndex = multiIndex;
                return this;
            }

            public Builder setTestDeviceIndex(int testDeviceIndex) {
                this.testDeviceIndex = testDeviceIndex;
                return this;
            }

            public Builder setBluetoothId(String bluetoothId) {
                this.bluetoothId = bluetoothId;
                return this;
            }

            public Builder setType(int type) {
                this.type = type;
                return this;
            }

            public Builder setRoomUid(String roomUid) {
                this.roomUid = roomUid;
                return this;
            }

            public Builder setDeviceUid(String deviceUid) {
                this.deviceUid = deviceUid;
                return this;
            }

            public Builder setToggle(boolean toggle) {
                this.toggle = toggle;
                return this;
            }

            public Builder setStatus(int status) {
                this.status = status;
                return this;
            }

            public Builder setTimeout(long timeout) {
                this.timeout = timeout;
                return this;
            }

            public Builder setDelay(long delay) {
                this.delay = delay;
                return this;
            }

            public Builder setTimer(long timer) {
                this.timer = timer;
                return this;
            }

            public Builder setDisableTimer(boolean disableTimer) {
                this.disableTimer = disableTimer;
                return this;
            }

            public Builder setUserUid(String userUid) {
                this.userUid = userUid;
                return this;
            }

            public Builder setUserName(String userName) {
                this.userName = userName;
                return this;
            }

            public Action build() {
                return new Action(this);
            }
        }
    }

    /**
     * A trigger event reports an incomplete setup by throwing a subclass of
     * InvalidTriggerEventException rather than by returning false, as LocalizationEvent.isValid
     * shows.
     */
    public interface Event extends Parcelable {
        boolean isValid(Context context) throws InvalidTriggerEventException;

        /**
         * Checked base exception with no fields or message; the subclass type alone carries the
         * reason.
         */
        class InvalidTriggerEventException extends Exception {}
    }
}
