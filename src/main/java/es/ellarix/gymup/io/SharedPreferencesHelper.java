/*
 * Copies a login response's profile JSON into the app's default SharedPreferences, then answers
 * questions about the signed-in user from that stored data. saveUserData has to run first. It
 * writes the raw "user_profiles" object, then flattened keys such as token, names, colours, menu,
 * shortcuts, check-in areas and business lists, and finally sets "selected_profile" to the
 * employee or the customer value. Most getters re-read "user_profiles" on every call (default
 * "{}"), then walk to the first employee profile or scan the customer profiles. When a key is
 * missing or parsing throws, they return false, 0, null or a possibly partial list. The customer
 * lookups depend on "customer_selected_business", which only the customer branch of saveUserData
 * writes.
 */
package es.ellarix.gymup.io;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.QuickstartPreferences;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own: all shared state lives in the default SharedPreferences of
 * App.getInstance(), so every static method sees whatever the last saveUserData call committed.
 */
public class SharedPreferencesHelper {
    /**
     * Rebuilds a User from the stored "user" object through JSONParser.parseUser. Before any save
     * the default "{}" has no "user", so getJSONObject throws, the stack trace is printed and null
     * is returned.
     */
    public static User getUser() {
        User user = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            user = JSONParser.parseUser(profiles.getJSONObject("user"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * True only when both "email" and "password" hold strings. Any exception from reading
     * preferences is swallowed and yields false.
     */
    public static boolean autoLoginAvailable() {
        boolean result = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            result = prefs.getString("email", null) != null &&
                    prefs.getString("password", null) != null;
        } catch (Exception e) { }

        return result;
    }

    /**
     * Save user profile, employee profile and customer profile
     */
    public static void saveUserData(JSONObject data) {
        // The whole save runs inside one try. A missing required key throws JSONException part way
        // through, and every key committed before that point stays written. For example, if "pin"
        // is absent, then id, token and names are saved, but the avatar, the profile data and
        // "selected_profile" are not.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject userProfiles = data.getJSONObject("user_profiles");

            // The raw profiles go in first, so the getters below can still read them even if the
            // flattening that follows stops on a missing key.
            prefs.edit().putString("user_profiles", userProfiles.toString()).commit();

            //region 1. Según estudiemos el JSON existen 2 perfiles posibles, de EMPLOYEE y de CUSTOMER
            JSONObject user = userProfiles.getJSONObject("user");
            // optJSONObject yields null for an absent key. These two nulls decide which of the
            // employee and customer branches run.
            JSONObject employee = userProfiles.optJSONObject("employee");
            JSONObject customer = userProfiles.optJSONObject("customer");
            Set<String> geoSet;
            //endregion
            geoSet = new HashSet<String>();

            prefs.edit().putString("user", user.toString()).commit();

            // isNull is true both for a missing key and for JSON null, so the token is written
            // only when present. Otherwise any previously stored token is left as it was.
            if(!user.isNull(QuickstartPreferences.CHECK_IN_TOKEN)) {
                String checkInToken = user.getString(QuickstartPreferences.CHECK_IN_TOKEN);
                prefs.edit().putString(QuickstartPreferences.CHECK_IN_TOKEN, checkInToken).commit();
            }
            // Each field gets its own edit and synchronous commit, so the writes are not atomic as
            // a group. getInt and getString throw on a missing key and end the save here.
            prefs.edit().putInt("id", user.getInt("id")).commit();
            prefs.edit().putString("access_token", user.getString("accessToken")).commit();
            prefs.edit().putString("user_name", user.getString("name")).commit();
            prefs.edit().putString("user_surname", user.getString("surname")).commit();
            prefs.edit().putString("user_surname2", user.getString("surname2")).commit();
            prefs.edit().putString("user_fullname", user.getString("fullname")).commit();
            prefs.edit().putString("pin", user.getString("pin")).commit();
            String avatarUrl = user.getString("full_avatar_url");
            prefs.edit().putString("user_picture", avatarUrl).commit();

            // The employee branch runs whenever an employee object exists, even if a customer
            // object exists too. The customer branch further down requires employee == null, so
            // the employee profile takes precedence.
            if(employee != null) {
                // The branding (menu image and two colours) comes from the employee "info" object.
                // The customer branch reads the same three keys from the profile instead.
                JSONObject employeeInfo = employee.getJSONObject("info");

                String menuImage = employeeInfo.getString("menu_image");
                prefs.edit().putString("menuImage", menuImage).commit();

                String principalColor = employeeInfo.getString("principal_color");
                prefs.edit().putString("principal_color", principalColor).commit();

                String hoverColor = employeeInfo.getString("hover_color");
                prefs.edit().putString("hover_color", hoverColor).commit();

                JSONArray employeeProfile = employee.getJSONArray("employee_profiles");

                // Only the first entry of "employee_profiles" is used. With an empty array,
                // check-in areas, menu, shortcuts and business lists are skipped, but
                // "selected_profile" is still set to employee below.
                if(employeeProfile.length() > 0) {
                    JSONObject profile = employeeProfile.getJSONObject(0).getJSONObject("profile");
                    JSONObject employeeData = profile.getJSONObject("employee");

                    if(employeeData != null) {
                        // The category is stored under two keys with the same value, so readers of
                        // either key see it.
                        prefs.edit().putString("category", employeeData.getString("category")).commit();
                        prefs.edit().putString("user_category", employeeData.getString("category")).commit();


                        prefs.edit().putBoolean("can_add_check_points",
                                employeeData.getBoolean("can_add_check_points")).commit();


                        prefs.edit().putBoolean("check_point_require_rating",
                                employeeData.getBoolean("check_point_require_rating")).commit();


                        prefs.edit().putBoolean("check_point_require_signature",
                                employeeData.getBoolean("check_point_require_signature")).commit();

                        prefs.edit().putString("employee", employeeData.toString()).commit();
                        // getBoolean throws when the flag is absent or is not a boolean or a
                        // "true"/"false" string. That would end the save before check-in areas and
                        // menu are written, so the stored value is just the JSON flag.
                        boolean geolocationCheckInEnabled = false | employeeData.getBoolean("geolocation_check_in");
                        prefs.edit().putBoolean("geolocation_check_in", geolocationCheckInEnabled).commit();

                        boolean biometricRequiredOnPunchInOut = false | employeeData.getBoolean("biometric_required_on_punch_in_out");
                        prefs.edit().putBoolean("biometric_required_on_punch_in_out", biometricRequiredOnPunchInOut).commit();

                        boolean checkIfConnectedToWifi = false | employeeData.getBoolean("check_bssids");
                        prefs.edit().putBoolean("check_bssids", checkIfConnectedToWifi).commit();

                        boolean checkIfConnectedToWifiSsid = false | employeeData.getBoolean("check_ssids");
                        prefs.edit().putBoolean("check_ssids", checkIfConnectedToWifiSsid).commit();
                    }


                    // Each check-in area becomes one "lat,lng,radius" string. For example,
                    // latitude 40.4, longitude -3.7 and radius 100 give "40.4,-3.7,100". A missing
                    // latitude or longitude becomes 0.0, but a missing radius throws.
                    JSONArray checkinData = profile.getJSONArray("checkin_data");
                    for (int i = 0; i < checkinData.length(); i++) {
                        JSONObject checkinArea = checkinData.getJSONObject(i);

                        geoSet.add(TextUtils.join(",", new String[]{
                                String.valueOf(checkinArea.optDouble("latitude", 0D)),
                                String.valueOf(checkinArea.optDouble("longitude", 0D)),
                                String.valueOf(checkinArea.getInt("radius"))
                        }));
                    }

                    // The set replaces the previous "lat_lng_radius" value completely. Two
                    // identical areas collapse into one entry because the container is a HashSet.
                    prefs.edit().putStringSet("lat_lng_radius", geoSet).commit();

                    List<String> menuItemIds = new ArrayList<>();
                    List<String> menuIcons = new ArrayList<>();
                    JSONObject menu = profile.getJSONObject("menu");

                    // "menuItems" may be an array or a single object, and both shapes are
                    // normalised into the two lists. menu.get throws when the key is absent, which
                    // ends the save.
                    if(menu.get("menuItems") instanceof JSONArray) {
                        JSONArray itemsMenu = menu.getJSONArray("menuItems");
                        for (int i = 0; i < itemsMenu.length(); i++) {
                            JSONObject jsonMenuItem = itemsMenu.getJSONObject(i);

                            menuItemIds.add(jsonMenuItem.getString("menuItemId"));
                            menuIcons.add(jsonMenuItem.getString("icon"));
                        }
                    } else {
                        JSONObject itemsMenu = menu.getJSONObject("menuItems");
                        menuItemIds.add(itemsMenu.getString("menuItemId"));
                        menuIcons.add(itemsMenu.getString("icon"));
                    }

                    // Ids and icons are joined with ";" in the same order, so position i in "menu"
                    // and "menu_icons" belongs to the same item. For example, items home/ic_home
                    // and agenda/ic_cal give "home;agenda" and "ic_home;ic_cal".
                    prefs.edit().putString("menu", TextUtils.join(";", menuItemIds)).commit();
                    prefs.edit().putString("menu_icons", TextUtils.join(";", menuIcons)).commit();

                    // Shortcuts are stored as an unordered set of menu item ids. Duplicate ids
                    // collapse, and their order from the JSON is not kept.
                    JSONArray itemsShortcuts = profile.getJSONObject("shortcuts").getJSONArray("menuItems");
                    Set<String> shortcutIds = new HashSet<>();
                    for (int i = 0; i < itemsShortcuts.length(); i++) {
                        JSONObject jsonMenuItem = itemsShortcuts.getJSONObject(i);
                        shortcutIds.add(jsonMenuItem.getString("menuItemId"));
                    }
                    prefs.edit().putStringSet("shortcuts", shortcutIds).commit();

                    //Contiene sus empleadores
                    JSONArray businesses = profile.getJSONArray("businesses");
                    // The employer list is stored as a raw JSON array string and is parsed by
                    // whoever reads the "businesses" key.
                    prefs.edit().putString("businesses", businesses.toString()).commit();

                    //Contiene los negocios en los que es supervisor
                    JSONArray businessesSupervised = profile.optJSONArray("businesses_supervised");
                    // When the key is absent nothing is written, so a "businesses_supervised"
                    // value from an earlier save stays in preferences.
                    if (businessesSupervised != null) {
                        prefs.edit().putString("businesses_supervised", businessesSupervised.toString()).commit();
                    }
                }

                // Written after the employee data, so a save that throws earlier leaves the
                // previous "selected_profile" in place.
                prefs.edit().putString("selected_profile", User.USER_PROFILE_EMPLOYEE).commit();
            }

            // The customer branch only runs for accounts without an employee object.
            if(customer != null && employee == null) {

                JSONArray customerProfiles = customer.getJSONArray("customer_profiles");
                // Writes the same token already stored from the user object above.
                prefs.edit().putString("access_token", user.getString("accessToken")).commit();

                JSONObject customerInfo = customer.getJSONObject("info");

                // Only the first customer profile supplies branding, menu and the initially
                // selected business. An empty array stores none of them, but "selected_profile"
                // still becomes customer.
                if(customerProfiles.length() > 0) {
                    JSONObject customerProfile = customerProfiles.getJSONObject(0);
                    boolean customerCheckInAllowed = customerProfile.optBoolean("customer_checkin_allowed", false);
                    // Stored inverted: a missing "customer_checkin_allowed" defaults to false, so
                    // "hide_customer_check_in" becomes true.
                    prefs.edit().putBoolean("hide_customer_check_in", !customerCheckInAllowed).commit();

                    JSONObject profile = customerProfile.getJSONObject("profile");
                    // This id is what customerSelectedBusiness and customerId later match against
                    // "business_id" in the stored profiles.
                    prefs.edit().putLong("customer_selected_business", customerProfile.getLong("business_id")).commit();

                    String menuImage = profile.getString("menu_image");
                    prefs.edit().putString("menuImage", menuImage).commit();

                    String principalColor = profile.getString("principal_color");
                    prefs.edit().putString("principal_color", principalColor).commit();

                    String hoverColor = profile.getString("hover_color");
                    prefs.edit().putString("hover_color", hoverColor).commit();

                    JSONObject customerData = profile.getJSONObject("customer");

                    List<String> menuItemIds = new ArrayList<>();
                    List<String> menuIcons = new ArrayList<>();
                    JSONObject menu = profile.getJSONObject("menu");

                    // Same array-or-object handling of "menuItems" as in the employee branch,
                    // writing to the same "menu" and "menu_icons" keys.
                    if(menu.get("menuItems") instanceof JSONArray) {
                        JSONArray itemsMenu = menu.getJSONArray("menuItems");
                        for (int i = 0; i < itemsMenu.length(); i++) {
                            JSONObject jsonMenuItem = itemsMenu.getJSONObject(i);

                            menuItemIds.add(jsonMenuItem.getString("menuItemId"));
                            menuIcons.add(jsonMenuItem.getString("icon"));
                        }
                    } else {
                        JSONObject itemsMenu = menu.getJSONObject("menuItems");
                        menuItemIds.add(itemsMenu.getString("menuItemId"));
                        menuIcons.add(itemsMenu.getString("icon"));
                    }

                    prefs.edit().putString("menuImage", menuImage).commit();
                    prefs.edit().putString("menu", TextUtils.join(";", menuItemIds)).commit();
                    prefs.edit().putString("menu_icons", TextUtils.join(";", menuIcons)).commit();

                    // Shortcuts go to the same "shortcuts" key as in the employee branch,
                    // replacing whatever was there.
                    JSONArray itemsShortcuts = profile.getJSONObject("shortcuts").getJSONArray("menuItems");
                    Set<String> shortcutIds = new HashSet<>();
                    for (int i = 0; i < itemsShortcuts.length(); i++) {
                        JSONObject jsonMenuItem = itemsShortcuts.getJSONObject(i);
                        shortcutIds.add(jsonMenuItem.getString("menuItemId"));
                    }
                    prefs.edit().putStringSet("shortcuts", shortcutIds).commit();
                }

                // Set only if the customer data above parsed without throwing.
                prefs.edit().putString("selected_profile", User.USER_PROFILE_CUSTOMER).commit();
            }

        } catch (Exception e) {
            // Failures are only printed, and the caller gets no signal that the save stopped part
            // way.
            e.printStackTrace();
        }
    }

    /**
     * Before any save the default "" matches neither constant, so this method and isEmployeeMode
     * both return false. After a save, at most one of them is true.
     */
    public static boolean isCustomerMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return prefs.getString("selected_profile", "").equals(User.USER_PROFILE_CUSTOMER);
    }

    public static boolean isEmployeeMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return prefs.getString("selected_profile", "").equals(User.USER_PROFILE_EMPLOYEE);
    }

    /**
     * Follows the chain employee → employee_profiles[0] → profile → employee. An absent level
     * makes an opt call return null, the next call throws a NullPointerException, and the catch
     * turns it into false. Customer-only accounts fail at getJSONObject("employee") and also get
     * false.
     */
    public static boolean isSelfEmployee() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            return profiles.getJSONObject("employee").optJSONArray("employee_profiles").optJSONObject(0)
                    .optJSONObject("profile").optJSONObject("employee").optBoolean("self_employed", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same chain and fallback as isSelfEmployee, reading "external_employee".
     */
    public static boolean isExternalEmployee() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            return profiles.getJSONObject("employee").optJSONArray("employee_profiles").optJSONObject(0)
                    .optJSONObject("profile").optJSONObject("employee").optBoolean("external_employee", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same chain as isSelfEmployee, reading "is_admin". isSupervisorOrAdmin reads the same flag
     * and also accepts a supervisor role.
     */
    public static boolean isAdmin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            return profiles.getJSONObject("employee").optJSONArray("employee_profiles").optJSONObject(0)
                    .optJSONObject("profile").optJSONObject("employee").optBoolean("is_admin", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same chain as isSelfEmployee, reading "manage_bookings_permission".
     */
    public static boolean canManageBookings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            return profiles.getJSONObject("employee").optJSONArray("employee_profiles").optJSONObject(0)
                    .optJSONObject("profile").optJSONObject("employee").optBoolean("manage_bookings_permission", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the stored selected business id (0 if never saved) among the customer profiles and
     * builds a Business from the first entry whose "business_id" matches. It returns null if
     * nothing matches, there is no customer object, or a required field is missing. The colour
     * comes from the nested "profile"; if that object is absent, a NullPointerException is
     * swallowed and the result is null.
     */
    public static Business customerSelectedBusiness() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        long selectedBusinessId = prefs.getLong("customer_selected_business", 0L);

        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray customerProfiles = profiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject profile = customerProfiles.getJSONObject(i);
                if (profile.getLong("business_id") == selectedBusinessId) {
                    Business business = new Business();
                    business.id = profile.getLong("business_id");
                    business.name = profile.getString("business_name");
                    business.businessAllowsAppPayments = profile.optBoolean("business_allows_app_payments");
                    business.businessHasLoyaltySystem = profile.optBoolean("business_has_loyalty_system");
                    business.availableForDeliveryHome = profile.optBoolean("available_for_delivery_home");
                    business.availableForPickUp = profile.optBoolean("available_for_pick_up");
                    business.colorHex = profile.optJSONObject("profile").optString("principal_color");
                    return business;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Builds one Business per customer profile, in array order. If an entry throws, the entries
     * already built stay in the list and the rest are dropped. For example, three profiles where
     * the second lacks "business_name" give a list of one.
     */
    public static List<Business> customerBusinesses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        List<Business> result = new ArrayList<>();

        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray customerProfiles = profiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject profile = customerProfiles.getJSONObject(i);
                Business business = new Business();
                business.id = profile.getLong("business_id");
                business.name = profile.getString("business_name");
                business.businessAllowsAppPayments = profile.optBoolean("business_allows_app_payments");
                business.businessHasLoyaltySystem = profile.optBoolean("business_has_loyalty_system");
                business.availableForDeliveryHome = profile.optBoolean("available_for_delivery_home");
                business.availableForPickUp = profile.optBoolean("available_for_pick_up");
                business.colorHex = profile.optJSONObject("profile").optString("principal_color");
                result.add(business);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Same mapping as customerSelectedBusiness, but matched against the given id instead of the
     * stored selection. It returns the first match, or null.
     */
    public static Business customerBusinessById(long businessId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray customerProfiles = profiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject profile = customerProfiles.getJSONObject(i);
                if (profile.getLong("business_id") == businessId) {
                    Business business = new Business();
                    business.id = profile.getLong("business_id");
                    business.name = profile.getString("business_name");
                    business.businessAllowsAppPayments = profile.optBoolean("business_allows_app_payments");
                    business.businessHasLoyaltySystem = profile.optBoolean("business_has_loyalty_system");
                    business.availableForDeliveryHome = profile.optBoolean("available_for_delivery_home");
                    business.availableForPickUp = profile.optBoolean("available_for_pick_up");
                    business.colorHex = profile.optJSONObject("profile").optString("principal_color");
                    return business;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Matches on the customer profile's own "id" rather than its "business_id", and returns the
     * business that this customer record belongs to.
     */
    public static Business customerBusinessByCustomerId(long customerId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray customerProfiles = profiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject profile = customerProfiles.getJSONObject(i);
                if (profile.getLong("id") == customerId) {
                    Business business = new Business();
                    business.id = profile.getLong("business_id");
                    business.name = profile.getString("business_name");
                    business.businessAllowsAppPayments = profile.optBoolean("business_allows_app_payments");
                    business.businessHasLoyaltySystem = profile.optBoolean("business_has_loyalty_system");
                    business.availableForDeliveryHome = profile.optBoolean("available_for_delivery_home");
                    business.availableForPickUp = profile.optBoolean("available_for_pick_up");
                    business.colorHex = profile.optJSONObject("profile").optString("principal_color");
                    return business;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns the "id" of the customer profile whose "business_id" equals the stored selection, or
     * 0 when none matches. An array slot that is not an object makes optJSONObject return null,
     * and the resulting exception also leads to 0.
     */
    public static long customerId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray customerProfiles = profiles.getJSONObject("customer").optJSONArray("customer_profiles");
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject profile = customerProfiles.optJSONObject(i);
                if (profile.optLong("business_id", 0) == prefs.getLong("customer_selected_business", 0)) {
                    return profile.optLong("id");
                }
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Returns the nested "profile" object of the first employee profile, or null when any level is
     * missing or parsing fails. The business lookups below call optJSONArray on it, so a null
     * result surfaces there as a swallowed exception.
     */
    private static JSONObject employeeProfile(int idx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            return profiles.getJSONObject("employee").optJSONArray("employee_profiles").optJSONObject(0)
                    .optJSONObject("profile");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other employee getters, this scans every employee profile and reads the flag at
     * entry level, not inside "profile". The first entry with a matching "business_id" decides the
     * result.
     */
    public static boolean allowMessageEmail(long businessId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        try {
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONArray employeeProfiles = profiles.getJSONObject("employee").optJSONArray("employee_profiles");
            for (int i = 0; i < employeeProfiles.length(); i++) {
                JSONObject profile = employeeProfiles.optJSONObject(i);
                if (businessId == profile.optLong("business_id")) {
                    return profile.optBoolean("allow_messages_with_email", false);
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * The supervised list comes first. The plain "businesses" list is used only when that produced
     * nothing, because it is absent, empty, or its first entry threw. If the supervised list
     * yields some entries before a bad one, there is no fallback, and the partial list is
     * returned.
     */
    public static List<Business> supervisedOrWorkingBusinesses() {
        List<Business> result = new ArrayList<>();
        try {
            JSONArray businessesSupervised = employeeProfile(0).optJSONArray("businesses_supervised");
            for (int i = 0; i < businessesSupervised.length(); i++) {
                JSONObject businessSupervised = businessesSupervised.getJSONObject(i);
                Business business = new Business();
                business.corporateName = businessSupervised.getString("corporate_name");
                business.name = businessSupervised.getString("name");
                business.id = businessSupervised.getLong("id");
                business.businessAllowsAppPayments = businessSupervised.optBoolean("business_allows_app_payments");
                business.businessHasLoyaltySystem = businessSupervised.optBoolean("business_has_loyalty_system");
                business.availableForDeliveryHome = businessSupervised.optBoolean("available_for_delivery_home");
                business.availableForPickUp = businessSupervised.optBoolean("available_for_pick_up");
                // A missing "message_max_recipients" becomes 0. messageMaxRecipients reads this
                // value back through this method.
                business.messageMaxRecipients = businessSupervised.optInt("message_max_recipients", 0);
                result.add(business);
            }
        } catch (Exception e) {}
        // If employeeProfile returned null, both blocks throw inside their try, and the caller
        // receives an empty list.
        if (result.size() == 0) {
            try {
                JSONArray businesses = employeeProfile(0).optJSONArray("businesses");
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject jsonBusiness = businesses.getJSONObject(i);
                    Business business = new Business();
                    business.corporateName = jsonBusiness.getString("corporate_name");
                    business.name = jsonBusiness.getString("name");
                    business.id = jsonBusiness.getLong("id");
                    business.businessAllowsAppPayments = jsonBusiness.optBoolean("business_allows_app_payments");
                    business.businessHasLoyaltySystem = jsonBusiness.optBoolean("business_has_loyalty_system");
                    business.availableForDeliveryHome = jsonBusiness.optBoolean("available_for_delivery_home");
                    business.availableForPickUp = jsonBusiness.optBoolean("available_for_pick_up");
                    business.messageMaxRecipients = jsonBusiness.optInt("message_max_recipients", 0);
                    result.add(business);
                }
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Searches the supervised list first, then the employer list. The first entry with a matching
     * "id" wins. Unlike supervisedOrWorkingBusinesses, this does not fill messageMaxRecipients.
     */
    public static Business employeeBusinessById(long businessId) {
        try {
            JSONArray businessesSupervised = employeeProfile(0).optJSONArray("businesses_supervised");
            for (int i = 0; i < businessesSupervised.length(); i++) {
                JSONObject businessSupervised = businessesSupervised.getJSONObject(i);
                if (businessSupervised.getLong("id") == businessId) {
                    Business business = new Business();
                    business.corporateName = businessSupervised.getString("corporate_name");
                    business.name = businessSupervised.getString("name");
                    business.id = businessSupervised.getLong("id");
                    business.businessAllowsAppPayments = businessSupervised.optBoolean("business_allows_app_payments");
                    business.businessHasLoyaltySystem = businessSupervised.optBoolean("business_has_loyalty_system");
                    business.availableForDeliveryHome = businessSupervised.optBoolean("available_for_delivery_home");
                    business.availableForPickUp = businessSupervised.optBoolean("available_for_pick_up");
                    return business;
                }
            }
        } catch (Exception e) {}
        // Reached when the supervised search found no match or threw, for example because
        // "businesses_supervised" is absent.
        try {
            JSONArray businesses = employeeProfile(0).optJSONArray("businesses");
            for (int i = 0; i < businesses.length(); i++) {
                JSONObject business = businesses.getJSONObject(i);
                if (business.getLong("id") == businessId) {
                    Business b = new Business();
                    b.corporateName = business.getString("corporate_name");
                    b.name = business.getString("name");
                    b.id = business.getLong("id");
                    b.businessAllowsAppPayments = business.optBoolean("business_allows_app_payments");
                    b.businessHasLoyaltySystem = business.optBoolean("business_has_loyalty_system");
                    b.availableForDeliveryHome = business.optBoolean("available_for_delivery_home");
                    b.availableForPickUp = business.optBoolean("available_for_pick_up");
                    return b;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Maps "e_commerce_businesses" from the first employee profile. An entry that throws stops the
     * loop, and the businesses built before it are still returned.
     */
    public static List<Business> eCommerceBusinesses() {
        List<Business> result = new ArrayList<>();
        try {
            JSONArray eCommerceBusinesses = employeeProfile(0).optJSONArray("e_commerce_businesses");
            for (int i = 0; i < eCommerceBusinesses.length(); i++) {
                JSONObject jsonBusiness = eCommerceBusinesses.getJSONObject(i);
                Business business = new Business();
                business.corporateName = jsonBusiness.getString("corporate_name");
                business.name = jsonBusiness.getString("name");
                business.id = jsonBusiness.getLong("id");
                business.businessAllowsAppPayments = jsonBusiness.optBoolean("business_allows_app_payments");
                business.businessHasLoyaltySystem = jsonBusiness.optBoolean("business_has_loyalty_system");
                business.availableForDeliveryHome = jsonBusiness.optBoolean("available_for_delivery_home");
                business.availableForPickUp = jsonBusiness.optBoolean("available_for_pick_up");
                result.add(business);
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Get user id
     * @return Error == 0
     */
    public static long getUserId() {
        // With nothing saved, the default "{}" has no "user" object, so the exception path leaves
        // the result at 0.
        long userId = 0;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            userId = profiles.getJSONObject("user").getLong("id");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Uses strict get calls all the way down, so a missing level or a missing
     * "auto_accept_own_permissions" prints a stack trace and yields false.
     */
    public static boolean acceptOwnPermissions() {
        boolean acceptOwnPermissions = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject employee = profiles.getJSONObject("employee");
            JSONObject profile = employee.getJSONArray("employee_profiles").getJSONObject(0).getJSONObject("profile");
            acceptOwnPermissions = profile.getJSONObject("employee").getBoolean("auto_accept_own_permissions");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return acceptOwnPermissions;
    }

    /**
     * Finds the limit through supervisedOrWorkingBusinesses, so it comes from the supervised list
     * or, failing that, the employer list. For example, id 7 matching an entry with
     * "message_max_recipients" 50 returns 50. A null id or no match returns 0.
     */
    public static int messageMaxRecipients(Long businessId) {
        List<Business> supervisedBusinesses = supervisedOrWorkingBusinesses();
        for (Business b : supervisedBusinesses) {
            if (businessId != null && b.id.longValue() == businessId.longValue()) {
                return b.messageMaxRecipients;
            }
        }
        return 0;
    }

    /**
     * Without an employee object the result is false and nothing is thrown. With one, a missing
     * "profile" or nested "employee" throws from getJSONObject, is printed, and the result is
     * false.
     */
    public static boolean isInstructor() {
        boolean isInstructor = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject employee = profiles.optJSONObject("employee");
            if (employee != null) {
                isInstructor = employee.optJSONArray("employee_profiles").getJSONObject(0)
                        .getJSONObject("profile").getJSONObject("employee")
                        .optBoolean("is_instructor");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isInstructor;
    }

    /**
     * Reads "check_in_enabled" from the first employee profile entry itself, not from its nested
     * "profile" or "employee" objects.
     */
    public static boolean checkInEnabled() {
        boolean checkInEnabled = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject employee = profiles.optJSONObject("employee");
            if (employee != null) {
                checkInEnabled = employee.optJSONArray("employee_profiles").getJSONObject(0)
                        .optBoolean("check_in_enabled");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return checkInEnabled;
    }

    /**
     * Returns the whole first "employee_profiles" entry, one level above the nested "profile" that
     * the private overload returns. It is null when there is no employee object, and a missing or
     * empty array prints a stack trace and returns null.
     */
    public static JSONObject employeeProfile() {
        JSONObject profile = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject employee = profiles.optJSONObject("employee");
            if (employee != null) {
                profile = employee.optJSONArray("employee_profiles").getJSONObject(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Counts the entries of "timetable_roles" in the first employee profile. Every missing level,
     * including a missing roles array, ends in a caught exception and returns 0.
     */
    public static int rolesCount() {
        JSONObject employee;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            employee = profiles.optJSONObject("employee");
        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (employee != null) {
            try {
                return employee.optJSONArray("employee_profiles").getJSONObject(0)
                        .optJSONObject("profile").optJSONObject("employee")
                        .optJSONArray("timetable_roles").length();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same access pattern and fallbacks as isInstructor, reading "is_personal_trainer".
     */
    public static boolean isPT() {
        boolean isPT = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject employee = profiles.optJSONObject("employee");
            if (employee != null) {
                isPT = employee.optJSONArray("employee_profiles").getJSONObject(0)
                        .getJSONObject("profile").getJSONObject("employee")
                        .optBoolean("is_personal_trainer");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isPT;
    }

    /**
     * With an employee profile, the result is the "is_admin" flag or a "supervisor" timetable role.
     */
    public static boolean isSupervisorOrAdmin() {
        // The variable first holds the top-level employee object and is then replaced by the
        // nested employee data. That way the role loop below reads from the same object as
        // "is_admin".
        JSONObject employee;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            JSONObject profiles = new JSONObject(prefs.getString("user_profiles", "{}"));
            employee = profiles.optJSONObject("employee");
            if (employee != null) {
                employee = employee.optJSONArray("employee_profiles").getJSONObject(0)
                        .getJSONObject("profile").getJSONObject("employee");
                if (employee.optBoolean("is_admin")) {
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        // Without an employee object the loop dereferences null, the catch swallows it, and the
        // result is false.
        try {
            // Each role is matched by its "key" field. A slot that is not an object makes
            // optJSONObject return null, the exception is swallowed, and the result is false.
            JSONArray roles = employee.optJSONArray("timetable_roles");
            // The null check lets an employee with no "timetable_roles" array fall through to
            // false without throwing.
            for (int i = 0; roles != null && i < roles.length(); i++) {
                if (roles.optJSONObject(i).optString("key").equals("supervisor")) {
                    return true;
                }
            }
        } catch (Exception e) { }
        return false;
    }
}
