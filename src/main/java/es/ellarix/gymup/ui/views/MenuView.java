/*
 * Builds a slide-in navigation menu from values stored in the default SharedPreferences and hands
 * the user's choice to a listener. loadMenu inflates the layout, reads the "user_profiles" JSON,
 * fills a business selector in customer mode, and lays out a grid of menu items from the
 * ";"-separated "menu" and "menu_icons" preferences, filtered through the menu_config.json asset.
 * The fields className, selected and web and the three current-selection views are shared state:
 * selectItem updates them, and closeMenu passes them to the MenuListener once its slide-out
 * animation ends. changeProfile and setMenuCustomer rewrite the stored menu, icons, colours, image
 * and shortcuts for the other profile or the chosen business, and loadMenu is then run again to
 * rebuild from them. init leaves the view fully transparent until prepareMobileAnim's animation
 * starts.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.ui.fragments.CustomerProfileFragment;
import es.ellarix.gymup.ui.fragments.WebFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "unused", "UnnecessaryLocalVariable"})
public class MenuView extends RelativeLayout {

    // Class name sent to the listener as the chosen item; it comes from the item's R.id.activity
    // tag or from the avatar click, and onBackPressed sets it to null.
    private String className;
    // Key of the highlighted item; loadMenu compares each item key against it to decide which item
    // starts selected.
    private String selected;
    // Listener that closeMenu's onAnimationEnd calls directly, so it must be set before any menu
    // is closed.
    private MenuListener mListener;
    private Button mCurrentSelectedIcon;
    private View mCurrentSelectedText;
    // Whether the chosen target is a web page; selectItem copies it from the item's R.id.web tag
    // and onItemClick receives it.
    private boolean web;
    // The current item's selection line, icon and text are kept so the next selectItem can clear
    // them before marking the new item.
    private View mCurrentSelectedLine;
    // Row layouts created by loadMenu; they are cleared at each rebuild so they only hold the
    // current grid.
    private final List<View> rowViews = new ArrayList<>();
    // Menu cells actually placed, in order and excluding skipped items; its size gives each new
    // cell's grid position, and entry 0 is the item selected after a profile or business switch.
    private final List<View> menuItemViews = new ArrayList<>();
    private String url;
    // Businesses parsed from the customer's "customer_profiles"; loadMenu replaces this list only
    // in customer mode when that array is not empty.
    List<Business> businesses = new ArrayList<>();
    // Business shown in the selector; it is set by matching the stored
    // "customer_selected_business" id or by a click on an option.
    private Business mSelectedBusiness;

    // Each constructor sets "dashboard" and then calls init, which immediately replaces that value
    // with DataStore's selectedMenuItem.
    public MenuView(Context context) {
        super(context);
        selected = "dashboard";
        init();
    }

    public MenuView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        selected = "dashboard";
        init();
    }

    public MenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selected = "dashboard";
        init();
    }

    public MenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        selected = "dashboard";
        init();
    }

    public void setMenuListener(MenuListener menuListener) {
        mListener = menuListener;
    }

    // Rebuilds everything from the current preferences and DataStore, and also leaves the view
    // transparent until prepareMobileAnim runs again.
    public void reload() {
        init();
    }

    // Restores the selection before loadMenu so that the saved item gets its highlight line while
    // the grid is built.
    protected void init() {
        selected = DataStore.getInstance().selectedMenuItem;
        loadMenu(false);
        // Alpha 0 keeps the freshly built menu hidden; the slide-in animation's onAnimationStart
        // sets it back to 1.
        this.setAlpha(0);
    }

    // Slides the content in from the left by the menu's width over 500 ms, so it needs to run
    // after layout; with a width of 1080 px the X offset goes from -1080 to 0, while a width of 0
    // would give no horizontal movement.
    public void prepareMobileAnim() {
        final ViewGroup laMenu = findViewById(R.id.la_menu);
        // Both Y deltas are laMenu.getY(), so the content keeps a constant vertical offset and
        // moves only horizontally.
        TranslateAnimation animate = new TranslateAnimation(
                Float.valueOf(-laMenu.getWidth()).intValue(), //fromXDelta
                0,                 //xToDelta
                Float.valueOf(laMenu.getY()).floatValue(),                 // fromYDelta
                Float.valueOf(laMenu.getY()).floatValue());                // toYDelta
        animate.setDuration(500);
        // fillAfter keeps the final transformed position once the animation ends instead of
        // snapping back.
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        View content = findViewById(R.id.content);
        content.startAnimation(animate);
    }

    // Rebuilds the menu from preferences; smallMenu hides the icon and text of every cell after
    // the first, but every call in this class passes false.
    private void loadMenu(boolean smallMenu) {
        // Removing the old views first stops repeated reloads from stacking layouts; when
        // auto-login is unavailable the view is left empty.
        removeAllViews();
        if (!SharedPreferencesHelper.autoLoginAvailable()) {
            return;
        }
        // With a null parent, the layout_ attributes on the layout's root are not applied; addView
        // attaches it with this RelativeLayout's default params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.activity_menu, null, false);
        addView(root);
        ImageView menuImage = findViewById(R.id.iv_menu_header);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        View laNewNotification = findViewById(R.id.la_new_notification);
        laNewNotification.setVisibility(View.GONE);

        // Back clears className and selected before closing, so the listener receives nulls for
        // both.
        findViewById(R.id.bt_menu_back).setOnClickListener(v -> {
            onBackPressed();
        });
        final ViewGroup laMenu = findViewById(R.id.la_menu);
        Point screen = new Point();
        // The real size counts the whole display in pixels; its X value becomes the menu width on
        // phones and the basis for cell sizes.
        getContext().getDisplay().getRealSize(screen);
        int width = screen.x;

        JSONObject userProfilesJsonObject = null;
        JSONArray businessJsonArray = null;
        // Missing or unparsable "user_profiles", or no "customer" object, leaves businessJsonArray
        // null and the selector hidden; any parse error is swallowed here.
        try {
            userProfilesJsonObject = new JSONObject(prefs.getString("user_profiles", "{}"));
            JSONObject customerObject = userProfilesJsonObject.optJSONObject("customer");
            if (customerObject != null)
                businessJsonArray = customerObject.getJSONArray("customer_profiles");
        } catch (Exception e) { /* ignored*/}
        String userCategory;
        if (SharedPreferencesHelper.isCustomerMode()) {
            userCategory = getContext().getString(R.string.customer);

            if (businessJsonArray != null && businessJsonArray.length() > 0) {
                // Each entry needs business_id, business_name and profile.principal_color; a
                // missing key ends the loop, and businesses keeps the entries added before it.
                try {
                    businesses = new ArrayList<>();
                    for (int i = 0; i < businessJsonArray.length(); i++) {
                        JSONObject json = businessJsonArray.getJSONObject(i);
                        Business business = new Business();
                        business.id = json.getLong("business_id");
                        business.name = json.getString("business_name");
                        business.colorHex = json.getJSONObject("profile").getString("principal_color");
                        businesses.add(business);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The selector appears only when there are two or more businesses; with exactly
                // one, the options are still built but stay hidden.
                if (businesses.size() > 1) {
                    findViewById(R.id.la_business).setVisibility(VISIBLE);
                    findViewById(R.id.v_menu_selector_mock).setVisibility(VISIBLE);

                } else {
                    findViewById(R.id.la_business).setVisibility(GONE);
                    findViewById(R.id.v_menu_selector_mock).setVisibility(GONE);
                }
                ViewGroup laSelectorOptions = findViewById(R.id.la_business_selector_options);
                TextView tvArrow = findViewById(R.id.tv_business_arrow);
                // Tapping the selector toggles the options list and swaps the arrow string between
                // its up and down forms.
                findViewById(R.id.la_business_selector).setOnClickListener(view -> {
                    if (laSelectorOptions.getVisibility() == View.GONE) {
                        tvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_up)));
                        laSelectorOptions.setVisibility(View.VISIBLE);
                    } else {
                        tvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_down)));
                        laSelectorOptions.setVisibility(View.GONE);
                    }
                });
                // ahora tenemos que ver cuál está seleccionado
                TextView tvBusiness = findViewById(R.id.tv_business);
                // This is the same options container the toggle shows and hides; clearing it first
                // prevents duplicate options.
                ViewGroup laOptions = findViewById(R.id.la_business_selector_options);
                laOptions.removeAllViews();
                for (int i = 0; i < businesses.size(); i++) {
                    Business business = businesses.get(i);
                    View option = LayoutInflater.from(getContext()).inflate(R.layout.item_menu_business, null, true);
                    ((TextView) option.findViewById(R.id.tv_name)).setText(business.name);
                    // principal_color has to be a string Color.parseColor accepts, such as
                    // #RRGGBB.
                    option.findViewById(R.id.v_line).setBackgroundColor(Color.parseColor(business.colorHex));
                    option.setTag(business);
                    laOptions.addView(option);
                    // The stored id defaults to 0; when no business matches it, the text and
                    // mSelectedBusiness keep their earlier values.
                    if (prefs.getLong("customer_selected_business", 0) == business.id) {
                        mSelectedBusiness = business;
                        tvBusiness.setText(mSelectedBusiness.name);
                    }
                    // The option tag holds its Business, so the click handler does not depend on
                    // the loop variable.
                    option.setOnClickListener(v -> {
                        mSelectedBusiness = (Business) v.getTag();
                        laSelectorOptions.setVisibility(View.GONE);
                        tvBusiness.setText(mSelectedBusiness.name);
                        tvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_down)));
                        // commit writes synchronously, so setMenuCustomer below already reads the
                        // newly chosen id.
                        prefs.edit().putLong("customer_selected_business", mSelectedBusiness.id).commit();
                        // ahora tenemos que modificar el nombre del gimnasio, el color, la imagen del menú, y cargar el menú del gimnasio seleccionado
                        try {
                            // Order matters: setMenuCustomer rewrites the menu, icons, colours and
                            // image preferences for the chosen business, loadMenu rebuilds from
                            // them, and the dashboard is then reloaded.
                            setMenuCustomer();
                            loadMenu(false);
                            App.getInstance().mainActivity.loadProfileDashboard();
                            if (!menuItemViews.isEmpty()) {
                                // The first placed cell becomes the selection, but the menu is not
                                // closed here.
                                selectItem(menuItemViews.get(0).findViewById(R.id.bt_item_menu));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else {
                findViewById(R.id.la_business).setVisibility(GONE);
                findViewById(R.id.v_menu_selector_mock).setVisibility(GONE);
            }
        } else {
            findViewById(R.id.la_business).setVisibility(GONE);
            findViewById(R.id.v_menu_selector_mock).setVisibility(GONE);
            // In employee mode the role line shows the stored "user_category", which is empty if
            // nothing was stored.
            userCategory = prefs.getString("user_category", "");
        }
        // The circle behind the header image is tinted with the principal colour only after the
        // image loads successfully.
        Picasso.get().load(prefs.getString("menuImage", null)).into(menuImage, new Callback() {
            @Override
            public void onSuccess() {
                AppCompatImageView ivCircle = findViewById(R.id.iv_menu_circle);

                ivCircle.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
            }

            @Override
            public void onError(Exception e) {

            }
        });
        TextView tvUserName = findViewById(R.id.tv_menu_user_name);
        tvUserName.setText(prefs.getString("user_name", ""));
        ((TextView) findViewById(R.id.tv_menu_user_role)).setText(userCategory);

        // tocar el avatar nos lleva al perfil
        try {
            ImageView avatar = findViewById(R.id.iv_menu_user);
            String picture = prefs.getString("user_picture", null);
            // Picasso rejects an empty path string, so an empty picture is turned into null, which
            // leaves the placeholder image shown.
            Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(avatar);
            // The avatar picks the profile target for the current mode and closes the menu; the
            // listener receives it when the animation ends.
            avatar.setOnClickListener(v -> {
                if (SharedPreferencesHelper.isCustomerMode()) {
                    className = CustomerProfileFragment.class.getName();
                    selected = "customer_profile";
                    web = false;
                } else {
                    className = WebFragment.class.getName();
                    selected = "profile";
                    web = true;
                }
                closeMenu();
            });
            // el cambio de perfil si puede cambiar
            boolean canChangeProfile = false;
            if (SharedPreferencesHelper.isCustomerMode() && userProfilesJsonObject != null && !userProfilesJsonObject.isNull("employee")) {
                canChangeProfile = true;
            } else if (SharedPreferencesHelper.isEmployeeMode() && userProfilesJsonObject != null && !userProfilesJsonObject.isNull("customer")) {
                canChangeProfile = true;
            }
            if (canChangeProfile) {
                findViewById(R.id.la_change_profile).setVisibility(VISIBLE);
            } else {
                findViewById(R.id.la_change_profile).setVisibility(GONE);
            }
            findViewById(R.id.la_change_profile).setOnClickListener(v -> {
                try {
                    // changeProfile writes the other profile's preferences, loadMenu rebuilds from
                    // them, and the first cell is selected; if the new menu has no cells, get(0)
                    // throws and the catch below only logs it.
                    changeProfile();
                    loadMenu(false);
                    App.getInstance().mainActivity.loadProfileDashboard();
                    selectItem(menuItemViews.get(0).findViewById(R.id.bt_item_menu));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Tablets use a fixed header width instead of the screen width, and this width also
            // sets the cell sizes below.
            boolean isTablet = getResources().getBoolean(R.bool.tablet);
            if (isTablet) {
                width = (int) getResources().getDimension(R.dimen.menu_header_width);
            }
            // The existing layout params are edited in place, before the next layout pass reads
            // them.
            laMenu.getLayoutParams().width = width;
            // Number of columns in the grid.
            int rowItems = getResources().getInteger(R.integer.menu_row_items);
            // A missing key in menu_config.json raises a JSONException, which ends the build at
            // the outer catch and leaves any remaining items unplaced.
            JSONObject menuConfig = new JSONObject(ContextResourceHelper.loadJSONFromAsset(getContext(), "menu_config.json"));
            JSONObject configMenu = menuConfig.getJSONObject("menu");
            String principalColor = menuConfig.getString("principalColor");

            // Items and icons are ";"-separated lists paired by position; "logout" is the default
            // when nothing is stored.
            String[] items = prefs.getString("menu", "logout").split(";");
            String[] icons = prefs.getString("menu_icons", "logout").split(";");

            // ColorStateList uses the first spec that matches, so a pressed view takes entry 0
            // whether or not it is selected, a selected view that is not pressed takes entry 1,
            // and the empty spec last is the default.
            int[][] stateS =
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected},
                            new int[]{android.R.attr.state_pressed, android.R.attr.state_selected},
                            new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},
                            new int[]{},
                    };


            // Icons turn the principal colour from the config when pressed, white when selected,
            // and menu_item_not_selected otherwise.
            int[] iconColors = new int[]{
                    Color.parseColor(principalColor),
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    ContextCompat.getColor(getContext(), R.color.menu_item_not_selected),
            };
            ColorStateList iconCSList = new ColorStateList(stateS, iconColors);

            int[] textColors = new int[]{
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    ContextCompat.getColor(getContext(), R.color.menu_item_not_selected),
            };
            ColorStateList textCSList = new ColorStateList(stateS, textColors);

            ViewGroup rows = laMenu.findViewById(R.id.la_menu_rows);
            rows.removeAllViews();
            // Clearing both lists makes the grid positions restart at zero on every rebuild.
            menuItemViews.clear();
            rowViews.clear();
            LinearLayout rowLayout = null;
            for (int i = 0; i < items.length; i++) {
                String itemKey = items[i];
                // saltamos los items del menú que no existen en el json o están ocultos
                JSONObject itemConfig = configMenu.optJSONObject(itemKey);
                // Keys missing from the config or marked hidden are skipped; icons[i] still uses
                // the original index, so icons stay paired with items, and the icon list must
                // cover every index that gets this far.
                if (itemConfig == null || itemConfig.optBoolean("hidden")) {
                    continue;
                }
                // A new row starts whenever the count of placed cells is a multiple of rowItems;
                // with 3 columns, cells 0, 3 and 6 each open a row, and skipped items are not
                // counted.
                if (menuItemViews.size() % rowItems == 0) {
                    rowLayout = new LinearLayout(getContext());
                    rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    rows.addView(rowLayout);
                    rowViews.add(rowLayout);
                }
                ViewGroup menuItem = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_menu, null, false);
                ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Cells are square: a width of 1080 px with 3 columns gives 360 × 360 px cells.
                itemParams.width = width / rowItems;
                itemParams.height = itemParams.width;
                menuItem.setLayoutParams(itemParams);
                Button tvIcon = menuItem.findViewById(R.id.tv_menu_item_icon);
                tvIcon.setText(Html.fromHtml(getContext().getString(getResources().getIdentifier(icons[i], "string", getContext().getPackageName()))));
                tvIcon.setTextColor(iconCSList);
                Button tvText = menuItem.findViewById(R.id.tv_menu_item_text);
                if (smallMenu && menuItemViews.size() > 0) {
                    tvIcon.setVisibility(GONE);
                    tvText.setVisibility(GONE);
                } else {
                    tvIcon.setVisibility(VISIBLE);
                    tvText.setVisibility(VISIBLE);
                }
                float iconSize;
                if (isTablet) {
                    iconSize = getResources().getDimension(R.dimen.menu_item_icon_size);
                } else {
                    // On phones the icon size is 12.8% of the menu width; 1080 × 0.1706 × 0.75 ≈
                    // 138.2 px.
                    iconSize = (width * 0.1706f) * 0.75f;
                }
                tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSize);
                try {
                    // The label comes from the string resource named by name_key; if no such
                    // resource resolves, the catch falls back to the plain "name", and a missing
                    // "name" goes on to the outer catch.
                    String keyName = itemConfig.getString("name_key");
                    tvText.setText(getContext().getString(getResources().getIdentifier(keyName, "string", getContext().getPackageName()))); // Obtener el recurso por nombre
                } catch (Exception e) {
                    tvText.setText(itemConfig.getString("name")); // usamos el nombre si no tenemos el name_key
                }
                // In customer mode, history_incidents always shows the customer wording in place
                // of the configured label.
                if("history_incidents".equals(itemKey) && SharedPreferencesHelper.isCustomerMode()) {
                    tvText.setText(R.string.menu_item_name_customer_history_incidents);
                }
                // Text size is 11.5% of the cell width, so a 360 px cell gives 41.4 px text.
                float textSize = itemParams.width * 0.115f;
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tvText.setTextColor(textCSList);
                float margin = getResources().getDimension(R.dimen.menu_item_text_top_margin);
                // Icon and text are centred vertically as one block: with height 360, text 41.4,
                // icon 138.2 and a 10 px margin, (int)(360 − 189.6) = 170, divided by 2 gives 85;
                // the text then starts at 85 + 138.2 + 10 ≈ 233.
                int padding = (int) (itemParams.height - (textSize + iconSize + margin)) / 2;
                tvIcon.setPaddingRelative(0, padding, 0, 0);
                tvText.setPaddingRelative(0, (int) (padding + iconSize + margin), 0, 0);
                View selectedLine = menuItem.findViewById(R.id.v_selected);
                selectedLine.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
                // Only the cell whose key equals selected shows its line, and its views are stored
                // as the current selection so selectItem can clear them later.
                selectedLine.setVisibility(itemKey.equals(selected) ? VISIBLE : GONE);
                if (itemKey.equals(selected)) {
                    mCurrentSelectedLine = selectedLine;
                    mCurrentSelectedIcon = tvIcon;
                    mCurrentSelectedText = tvText;
                }
                View menuItemBg = menuItem.findViewById(R.id.menu_item_bt_bg);
                View menuItemButton = menuItem.findViewById(R.id.bt_item_menu);
                // These keyed tags hold everything selectItem needs; config entries therefore need
                // "activity" and a boolean "web", or a JSONException ends the build.
                menuItemButton.setTag(R.id.activity, itemConfig.getString("activity"));
                menuItemButton.setTag(R.id.key, itemKey);
                menuItemButton.setTag(R.id.web, itemConfig.getBoolean("web"));
                menuItemButton.setTag(R.id.selected_line, selectedLine);
                menuItemButton.setTag(R.id.selected_text, tvText);
                menuItemButton.setTag(R.id.selected_icon, tvIcon);

                // Returning false leaves touch events unconsumed, so they still reach the views'
                // normal handling.
                tvText.setOnTouchListener(
                        (v, event) -> {
                            // Do Nothing
                            return false;
                        });
                tvIcon.setOnTouchListener(
                        (v, event) -> {
                            // Do Nothing
                            return false;
                        });
                tvText.setSelected(itemKey.equals(selected));
                tvIcon.setSelected(itemKey.equals(selected));
                // The plain tag is the key, which setSelectedItem finds with findViewWithTag; it
                // does not clash with the keyed tags above.
                menuItemButton.setTag(itemKey);
                menuItemButton.setOnClickListener(v -> menuItemClick(v));
                // Each touch is forwarded to the background, text, icon and la_content so their
                // pressed states, and so the pressed colours, follow the button; returning false
                // lets the click listener still fire.
                menuItemButton.setOnTouchListener((v, event) -> {
                    menuItemBg.onTouchEvent(event);
                    tvText.onTouchEvent(event);
                    tvIcon.onTouchEvent(event);
                    findViewById(R.id.la_content).onTouchEvent(event);
                    return false;
                });
                menuItem.findViewById(R.id.menu_item_line_bottom).setVisibility(VISIBLE);
                menuItem.findViewById(R.id.menu_item_line_top).setVisibility(GONE);
                menuItem.findViewById(R.id.menu_item_line_left).setVisibility(GONE);
                // The right divider is hidden on the last column; with 3 columns that means
                // positions 2, 5, 8 and so on.
                menuItem.findViewById(R.id.menu_item_line_right).setVisibility(menuItemViews.size() % rowItems == (rowItems - 1) ? GONE : VISIBLE);
                rowLayout.addView(menuItem);
                menuItemViews.add(menuItem);
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.v_selector_separator).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        View header = findViewById(R.id.v_menu_header_overlay);
        header.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // An empty listener makes the overlay clickable, so taps on the header are consumed there
        // rather than passed to the views beneath.
        header.setOnClickListener(v -> {
        });
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    // Switches between profiles by rewriting preferences. From customer mode it drops the selected
    // business and copies the employee data; otherwise it applies the customer data through
    // setMenuCustomer. Either way it records selected_profile.
    private void changeProfile() throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject userProfilesJsonObject = new JSONObject(prefs.getString("user_profiles", "{}"));
        JSONObject userObject = userProfilesJsonObject.getJSONObject("user");
        JSONObject employeeObject = userProfilesJsonObject.optJSONObject("employee");
        if (SharedPreferencesHelper.isCustomerMode()) {
            // perfil empleado
            mSelectedBusiness = null;
            prefs.edit().remove("customer_selected_business").commit();
            // The employee branch expects "employee" with an "info" object carrying menu_image,
            // principal_color and hover_color, plus an "employee_profiles" array.
            JSONObject appInfoJSONObject = employeeObject.getJSONObject("info");

            String menuImage = appInfoJSONObject.getString("menu_image");
            prefs.edit().putString("menuImage", menuImage).commit();
            prefs.edit().putString("principal_color", appInfoJSONObject.getString("principal_color")).commit();
            prefs.edit().putString("hover_color", appInfoJSONObject.getString("hover_color")).commit();

            JSONArray employeeProfilesJsonArray = employeeObject.getJSONArray("employee_profiles");
            String avatar = userObject.getString("full_avatar_url");
            prefs.edit().putString("user_picture", avatar).commit();
            // The avatar is loaded into a new ImageView that is never attached; the header avatar
            // is read from "user_picture" the next time loadMenu runs.
            Picasso.get().load(TextUtils.isEmpty(avatar) ? null : avatar).placeholder(R.drawable.staff_default_user).into(new ImageView(getContext()));
            // Obtenemos el primer perfil
            if (employeeProfilesJsonArray.length() > 0) {
                JSONObject profile = employeeProfilesJsonArray.getJSONObject(0).getJSONObject("profile");
                JSONObject jsonEmployee = profile.getJSONObject("employee");

                if (jsonEmployee != null) {
                    prefs.edit().putString("category", jsonEmployee.getString("category")).commit();
                    prefs.edit().putString("user_category", jsonEmployee.getString("category")).commit();
                    prefs.edit().putBoolean("can_add_check_points", jsonEmployee.getBoolean("can_add_check_points")).commit();
                    prefs.edit().putBoolean("check_point_require_rating", jsonEmployee.getBoolean("check_point_require_rating")).commit();
                    prefs.edit().putBoolean("check_point_require_signature", jsonEmployee.getBoolean("check_point_require_signature")).commit();
                }

                List<String> items = new ArrayList<>();
                List<String> icons = new ArrayList<>();
                JSONObject menu = profile.getJSONObject("menu");
                // "menuItems" can be an array or a single object, and both forms produce the same
                // parallel item and icon lists.
                if (menu.get("menuItems") instanceof JSONArray) {
                    JSONArray menuItems = menu.getJSONArray("menuItems");
                    for (int i = 0; i < menuItems.length(); i++) {
                        JSONObject json = menuItems.getJSONObject(i);
                        items.add(json.getString("menuItemId"));
                        icons.add(json.getString("icon"));
                    }
                } else {
                    JSONObject json = menu.getJSONObject("menuItems");
                    items.add(json.getString("menuItemId"));
                    icons.add(json.getString("icon"));
                }
                // Joined with ";" to match the split in loadMenu, so item n and icon n stay
                // paired.
                prefs.edit().putString("menu", TextUtils.join(";", items)).commit();
                prefs.edit().putString("menu_icons", TextUtils.join(";", icons)).commit();
                JSONObject shortcuts = profile.getJSONObject("shortcuts");
                JSONArray menuItems = shortcuts.getJSONArray("menuItems");
                // A set removes duplicate shortcut ids before they are stored.
                Set<String> set = new HashSet<>();
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject json = menuItems.getJSONObject(i);
                    set.add(json.getString("menuItemId"));
                }
                prefs.edit().putStringSet("shortcuts", set).commit();
            }
            prefs.edit().putString("selected_profile", "employee").commit();
        } else {
            setMenuCustomer();
            prefs.edit().putString("selected_profile", "customer").commit();
        }
    }

    // Writes the menu image, colours, menu, icons and shortcuts of the selected customer business
    // into preferences. It uses the stored "customer_selected_business" id, or the first profile
    // when no id is stored; nothing is written when "customer_profiles" is empty.
    private void setMenuCustomer() throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        JSONObject userProfilesJsonObject = new JSONObject(prefs.getString("user_profiles", "{}"));
        JSONObject customerObject = userProfilesJsonObject.optJSONObject("customer");
        JSONArray businessJsonArray = customerObject.getJSONArray("customer_profiles");
        // ahora tengo que saber cuál seleccioné, así que leo key
        if (businessJsonArray.length() > 0) {
            JSONObject businessJsonObject = businessJsonArray.getJSONObject(0);
            // With a stored id, the matching profile replaces the first one; if no entry matches,
            // the first profile is used.
            if (prefs.getLong("customer_selected_business", 0) != 0) {
                // como hay seleccionado tenemos que cogerlo de esas opciones
                for (int i = 0; i < businessJsonArray.length(); i++) {
                    JSONObject json = businessJsonArray.getJSONObject(i);
                    if (json.optLong("business_id", 0) == prefs.getLong("customer_selected_business", 0)) {
                        businessJsonObject = json;
                        break;
                    }
                }
            } else {
                // With no stored id, the first business is looked up and its id saved, so later
                // loads and the selector both pick it.
                mSelectedBusiness = SharedPreferencesHelper.customerBusinessById(businessJsonObject.optLong("business_id"));
                prefs.edit().putLong("customer_selected_business", mSelectedBusiness.id ).commit();
            }
            JSONObject profile = businessJsonObject.getJSONObject("profile");
            String menuImage = profile.getString("menu_image");
            prefs.edit().putString("menuImage", menuImage).commit();
            prefs.edit().putString("principal_color", profile.getString("principal_color")).commit();
            prefs.edit().putString("hover_color", profile.getString("hover_color")).commit();

            List<String> items = new ArrayList<>();
            List<String> icons = new ArrayList<>();
            JSONObject menu = profile.getJSONObject("menu");
            if (menu.get("menuItems") instanceof JSONArray) {
                JSONArray menuItems = menu.getJSONArray("menuItems");
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject json = menuItems.getJSONObject(i);
                    items.add(json.getString("menuItemId"));
                    icons.add(json.getString("icon"));
                }
            } else {
                JSONObject json = menu.getJSONObject("menuItems");
                items.add(json.getString("menuItemId"));
                icons.add(json.getString("icon"));
            }
            prefs.edit().putString("menu", TextUtils.join(";", items)).commit();
            prefs.edit().putString("menu_icons", TextUtils.join(";", icons)).commit();

            JSONObject shortcuts = profile.getJSONObject("shortcuts");
            JSONArray menuItems = shortcuts.getJSONArray("menuItems");
            Set<String> set = new HashSet<>();
            for (int i = 0; i < menuItems.length(); i++) {
                JSONObject json = menuItems.getJSONObject(i);
                set.add(json.getString("menuItemId"));
            }
            prefs.edit().putStringSet("shortcuts", set).commit();
        }
    }

    // Highlights the tapped cell, then slides the menu out; the listener gets the new selection
    // when the animation ends.
    public void menuItemClick(View v) {
        selectItem(v);
        closeMenu();
    }

    // Looks up the cell by its plain key tag; an unknown key changes nothing.
    public void setSelectedItem(String key) {
        View v = findViewWithTag(key);
        if (v != null) {
            selectItem(v);
        }
    }

    // Moves the highlight from the previous cell to v and copies the target's class, key and web
    // flag from v's tags. v must be a cell button built by loadMenu, since the R.id.web tag is
    // unboxed to a boolean.
    private void selectItem(View v) {
        if (mCurrentSelectedLine != null) {
            mCurrentSelectedLine.setVisibility(GONE);
        }
        if (mCurrentSelectedText != null) {
            mCurrentSelectedText.setSelected(false);
        }
        if (mCurrentSelectedIcon != null) {
            mCurrentSelectedIcon.setSelected(false);
        }
        className = (String) v.getTag(R.id.activity);
        selected = (String) v.getTag(R.id.key);
        web = (boolean) v.getTag(R.id.web);

        View selectedLine = (View) v.getTag(R.id.selected_line);
        selectedLine.setVisibility(VISIBLE);
        mCurrentSelectedLine = selectedLine;
        View selectedText = (View) v.getTag(R.id.selected_text);
        selectedText.setSelected(true);
        mCurrentSelectedText = selectedText;
        View selectedIcon = (View) v.getTag(R.id.selected_icon);
        selectedIcon.setSelected(true);
        mCurrentSelectedIcon = (Button) selectedIcon;
    }

    // Nulling both values makes closeMenu report that no item was chosen.
    public void onBackPressed() {
        className = null;
        selected = null;
        closeMenu();
    }

    // Updates the check-in button's visibility first, then slides the content left by its own
    // width over 500 ms, for example from X 0 to −1080 for a 1080 px wide panel; the listener is
    // called only when the animation ends.
    public void closeMenu() {
        App.getInstance().mainActivity.checkCheckInButtonVisibility();

        ViewGroup content = findViewById(R.id.content);
        TranslateAnimation animate = new TranslateAnimation(
                Float.valueOf(content.getX()).intValue(),                 //fromX
                Float.valueOf(content.getX() - content.getWidth()).intValue(),                 //xToDelta
                Float.valueOf(content.getY()).floatValue(),                 // fromYDelta
                Float.valueOf(content.getY()).floatValue());

        animate.setDuration(500);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Android's org.json returns "null" from getString for a JSON null value, so an
                // "activity": null in the config reaches the listener as null.
                mListener.onItemClick("null".equals(className) ? null : className, selected, web, url);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        findViewById(R.id.content).startAnimation(animate);
    }

    // Receives the chosen class name, the item key, whether the target is web content, and the url
    // field.
    public interface MenuListener {
        void onItemClick(String item, String selected, boolean web, String url);
    }
}
