/*
 * Holds the numeric error codes the server can report, as plain int constants. They are meant to
 * be compared with the value SentioAPIErrorListener.getCode reads from an error body's error_code
 * field. No constant is -1, so getCode's fallback for a missing or unreadable code never matches
 * any of them. The class has only static fields and nothing needs an instance.
 */
package com.sylemex.everoulibrary.connections;

/**
 * Constants are in no numeric order, and the compiler accepts two names with one number, so search
 * for an existing value before adding a code.
 */
public class APIError {
    /**
     * Each field is a compile-time constant that callers get inlined, so a changed value only
     * takes effect once every user is recompiled.
     */
    public static final int INCORRECT_PARAMETERS = 101;
    public static final int INVALID_APIKEY = 102;
    public static final int EMAIL_ALREADY_EXIST = 501;
    public static final int INVALID_PASSWORD = 109;
    public static final int OWNER_PERMISSION_REQUIRED = 512;
    public static final int INCORRECT_BLUETOOTH_KEY = 513;
    public static final int TRIGGER_LIMIT_REACHED = 533;
    public static final int CREATE_TRIGGER_WITHOUT_ACTIVE_BRAIN = 598;
    public static final int EMAIL_NOT_CHECKED = 535;
    public static final int ALREADY_HAVE_AN_INVITATION = 530;
    public static final int USER_GROUP_HAS_INVITATION = 623;
    public static final int LOCATION_HAS_SUBSCRIPTIONS = 628;
    public static final int INVALID_ADMIN_WITH_SUBINVITATIONS = 630;
    public static final int INVITATION_NOT_EXISTS = 207;
    public static final int SUBINVITATIONS_NOT_ALLOWED = 588;
    public static final int USER_NOT_EXISTS = 205;
    public static final int DEVICE_NOT_EXISTS = 203;
    public static final int DEVICE_TYPE_UPDATE_NOT_ALLOWED = 518;
    public static final int LOCATION_LIMIT_REACHED = 521;
    public static final int INCOMPATIBLE_CARD_WITH_INVITATION_GROUP = 592;
    public static final int CARD_NO_PERMISSIONS = 595;
    public static final int DUPLICATE_LOCATION_NAME = 523;
    public static final int INVITATIONS_NOT_ALLOWED = 643;
    public static final int CARD_ALREADY_USED = 591;
    public static final int CARD_NOT_EXISTS = 590;
    public static final int DUPLICATE_ROOM_NAME = 515;
    public static final int ROOM_NOT_EXISTS = 202;
    public static final int STREAM_USAGE_EXCEEDED = 516;
    public static final int GROUP_CONFIGURATION_NOT_COMPATIBLE = 599;
    public static final int VALIDATION_PERMISSION = 112;
    public static final int INVALID_MINIMUM_API_VERSION = 111;
    /**
     * Most VALIDATION_ codes lie between 10001 and 10006, but VALIDATION_PERMISSION is 112 and
     * VALIDATION_ALREADY_VALIDATED is 219, so a range check alone misses some validation codes.
     */
    public static final int VALIDATION_INVALID_APIKEY = 10002;
    public static final int VALIDATION_ALREADY_VALIDATED = 219;
    public static final int DEVICE_KIT_PRECONFIGURED = 611;
    public static final int TWO_TRIGGERS_SAME_DEVICE = 540;
    public static final int TRIGGER_CYCLE = 539;
    public static final int RECURRENT_USER_WITHOUT_ACCESS = 605;
    public static final int CARD_CONFIGURE_NO_PERMISSIONS = 607;
    /**
     * ALREADY_INVITATION and ALREADY_HAVE_AN_INVITATION both equal 530, so a code of 530 matches
     * either name, and one switch cannot list both as case labels.
     */
    public static final int ALREADY_INVITATION = 530;
    public static final int VIDEO_RECORDING_LIMIT_REACHED = 537;
    public static final int LOCATION_NOT_EXISTS = 201;
    public static final int DEVICE_ALREADY_UPDATED = 524;
    public static final int ACTIVE_BRAIN_NOT_EXISTS = 204;
    public static final int CANNOT_DELETE_LAST_OWNER_LOCATION = 526;
    public static final int DEVICE_ALREADY_LINKED = 525;
    public static final int USER_WITHOUT_LOCATIONS = 604;
    public static final int SUBINVITATIONS_NUMBER_NOT_SPECIFIED = 587;
    public static final int MAXIMUM_NUMBER_SUBINVITATIONS_REACHED = 565;
    public static final int MAXIMUM_NUMBER_INVITATIONS_REACHED = 642;
    public static final int INVITATION_GROUP_NOT_EXISTS = 589;
    public static final int CARD_NO_CONFIGURED = 593;
    public static final int SUBSCRIPTION_NOT_ACTIVATED = 557;
    public static final int SUBSCRIPTION_CANCELLED = 558;
    public static final int SUBSCRIPTION_EXPIRED = 559;
    public static final int SUBSCRIPTION_INVALID_PARAMETERS = 560;
    public static final int TRIGGER_NOT_EXISTS = 206;
    public static final int PASSWORD_TOO_SIMPLE = 531;
    public static final int BUTTON_TYPE_NOT_ALLOWED = 528;
    public static final int TRIGGER_RESTRICTION = 520;
    public static final int NO_BRAIN_AVAILABLE = 522;
    public static final int SUBSCRIPTION_CARD_USED = 606;
    public static final int LOCATION_HAS_ROOMS = 502;
    public static final int SUBSCRIPTION_NOT_EXISTS = 215;
    public static final int VALIDATION_INVALID_DEVICE_LOGS = 10004;
    public static final int VALIDATION_INCORRECT_PARAMETERS = 10001;
    public static final int VALIDATION_INVALID_PRODUCTION_ORDER = 10003;
    public static final int VALIDATION_MISSING_DEVICE_LOGS = 10005;
    public static final int VALIDATION_PRODUCTION_ORDER_INVALID_TYPE = 10006;
}
