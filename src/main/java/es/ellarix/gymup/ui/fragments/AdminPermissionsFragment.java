/*
 * Lists staff permission requests of several types for one business and year, with paged loading,
 * type counters and business, role, user and text filters. onCreateView wires the year arrows,
 * search field, counters and the three dropdowns, and onViewCreated sets up the list and starts
 * the first load. Each reload triggered by a filter change follows the same order: update the
 * filter field, reset mOffset to 0, clear mPermissions, then call requestData, which sends every
 * current filter at once and appends the returned page. Roles and users for the dropdowns are
 * cached per business in the roles and users maps, which requestRoles and requestUsersByRoles fill
 * asynchronously. Accept, deny, delete, edit and extend actions go through confirmation dialogs or
 * modal fragments, then redraw the list and, where counts can change, the header counters.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.AdminYearPermissions;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.adapter.AdminPermissionAdapter;
import es.ellarix.gymup.ui.adapter.OnAdminPermissionFragmentInteractionListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also registered as a calendar date listener, but both calendar callbacks at the end of the class
 * have empty bodies, so calendar events change nothing on this screen.
 */
public class AdminPermissionsFragment extends BaseFragment implements OnDateSelectedListener {
// Keys
private static final String FRAGMENT_TAG_CREATE_PERMISSION = "create_permission";
/**
 * Tags under which the create and edit modals are shown on the parent fragment manager; the other
 * dialogs in this class use the plain tag dialog.
 */
private static final String FRAGMENT_TAG_EDIT_PERMISSION_MODAL = "EDIT_PERMISSION_MODAL";
/**
 * Type filter codes stored in mType and sent to the list endpoint. An empty mType means no type
 * filter, and tapping the counter of the active type sets it back to empty.
 */
private static final String FILTER_HR = "HR";
private static final String FILTER_PLP = "PLP";
private static final String FILTER_EHC = "EHC";
private static final String FILTER_TI = "TI";
/**
 * Page size for requestData. A page that comes back with exactly this many items sets moreData,
 * which lets the scroll listener ask for the next page.
 */
private final static int PAGE_SIZE = 10;
Calendar mSelectedWeekStart;
Calendar mSelectedWeekEnd;
MaterialCalendarView widget;
/**
 * Year sent with every list and counter request. It starts at the current calendar year and moves
 * by one per arrow tap, with no lower or upper bound.
 */
private int mCurrentYear;
private SharedPreferences sharedPreferences;
private TextView mTvYearLabel;
private RecyclerView mRecyclerView;
private AdminPermissionAdapter mAdapter;
private CustomButton mBtCreatePermissions;
private TextView mBtHideFilter;
private TextView mBtUserSearch;
private TextView mBtUserClear;
private EditText mEtUserFilter;
private TextView mTvBusiness;
private TextView mTvUser;
private TextView mTvRole;
private TextView mTvUserArrow;
private TextView mTvBusinessArrow;
private TextView mTvRoleArrow;
private TextView mTvTemporaryIncapacitationRequests;
private TextView mTvPendingHolidays;
private TextView mTvPendingPlps;
// Count Info
private ViewGroup mVgTemporaryIncapacitationRequests;
private ViewGroup mVgPlpRequests;
private ViewGroup mVgEhcRequests;
private ViewGroup mVgHrRequests;
private TextView mTvTemporaryIncapacitationLabel;
private TextView mTvPlpLabel;
private TextView mTvEhcLabel;
private TextView mTvHrLabel;
private TextView mTvTemporaryIncapacitationIcon;
private TextView mTvPlpIcon;
private TextView mTvEhcIcon;
private TextView mTvHrIcon;
/**
 * Expandable option lists under each selector header. A tap on the business header closes the role
 * and user lists, a tap on the role header closes only the user list, and the user header toggles
 * only itself.
 */
private ViewGroup mVgBusinessOptions;
private ViewGroup mVgRoleOptions;
private ViewGroup mVgUserOptions;
private TextView mTvPlpRequests;
private TextView mTvEhcRequests;
private TextView mTvHrRequests;
// Options
private List<Business> businesses;
/**
 * Current filters. A null role or user means no filter, and so do the synthetic all-roles and
 * all-users entries, whose id 0 is sent to the server as 0.
 */
private Business mSelectedBusiness;
private TimetableRole mSelectedRole;
private User mSelectedUser;
private ViewGroup mVgBusiness;
private ViewGroup mVgRole;
private ViewGroup mVgUser;
/**
 * Format string with two integer placeholders, assigned once in the constructor.
 */
private final String DOC_DOWNLOAD;
/**
 * Pages accumulated for the current filters. Every reload clears it before requestData appends the
 * first page, and the adapter is handed this same list object each time.
 */
private final ArrayList<Permission> mPermissions = new ArrayList<>();
/**
 * Business button currently drawn as selected, so the next business tap can unselect it before
 * selecting the new one.
 */
private Button mBtLastSelectedBusiness;
/**
 * Last list response parsed by requestData; its heading counts and per-user info drive the header
 * views.
 */
private AdminYearPermissions yearPermissions;
/**
 * Users cached by business id, then by role id; role key 0 holds the users shown under the
 * all-roles option. Each business gets an empty inner map in onCreateView before its roles are
 * requested, and the requestRoles response fills it with one empty list per role.
 */
private final Map<Integer, Map<Integer, List<User>>> users = new HashMap<>();
/**
 * Roles per business id as returned by requestRoles. refreshRoleOptions reads this and prepends
 * its own all-roles entry, which is not stored here.
 */
private final Map<Integer, ArrayList<TimetableRole>> roles = new HashMap<>();
/**
 * Role and user rows currently highlighted, kept so that a new tap can repaint the previous row
 * white and in the unselected text colour.
 */
private View mVLastRoleSelected;
private View mVLastUserSelected;
/**
 * Number of permissions already loaded for the current filters. It is sent as the request offset
 * and advanced by the size of each applied page.
 */
private int mOffset = 0;
private String mType = "";
/**
 * Search text sent with requests. It holds the field text only while that text has at least three
 * characters; otherwise it stays empty.
 */
private String mUserTextFilter = "";
/**
 * True when the last applied page was full. The scroll listener only asks for another page while
 * this is set.
 */
private boolean moreData = false;
/**
 * Incremented by every requestData call; only the response of the latest call is applied.
 */
private int mRequestSerial = 0;

/**
 * Only assigns DOC_DOWNLOAD; views, listeners and data are set up in onCreateView and
 * onViewCreated.
 */
public AdminPermissionsFragment() {
    DOC_DOWNLOAD = "https://manager.permissions-admin.example/permissions/%d/%d/documents/download?locale=es";
}

/**
 * Creates the fragment with an empty argument bundle; no arguments are read back anywhere in this
 * class.
 */
public static AdminPermissionsFragment newInstance() {
    final AdminPermissionsFragment f = new AdminPermissionsFragment();
    final Bundle args = new Bundle();
    f.setArguments(args);
    return f;
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The returned bundle is neither stored nor used.
    getArguments();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Each findViewById below must match an id in fragment_admin_permissions. Several listeners
    // refer to fields that later lines assign, which works because none of them can run before
    // this method returns the view.
    View view = inflater.inflate(R.layout.fragment_admin_permissions, container, false);
    mRecyclerView = view.findViewById(R.id.rv_permissions);
    View prevArrow = view.findViewById(R.id.bt_calendar_picker_prev);
    // Previous-year arrow: decrements the year, redraws the label and reloads from the first page.
    // Example: with 2024 shown, a tap shows 2023 and requestData asks for offset 0 of 2023 with
    // the other filters unchanged.
    prevArrow.setOnClickListener(v -> {
        mCurrentYear--;
        setYearLabelText();
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });
    View nextArrow = view.findViewById(R.id.bt_calendar_picker_next);
    // Same as the previous arrow, one year forward.
    nextArrow.setOnClickListener(v -> {
        mCurrentYear++;
        setYearLabelText();
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });
    mTvYearLabel = view.findViewById(R.id.tv_permissions_year_label);
    final Calendar c = Calendar.getInstance();
    // Read before setYearLabelText is called further down, so the label starts on the current
    // year.
    mCurrentYear = c.get(Calendar.YEAR);

    mBtCreatePermissions = view.findViewById(R.id.bt_admin_permission_create_permission);
    ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCreatePermissions);

    // These two fields refer to the same views that are later also assigned to mTvHrRequests and
    // mTvPlpRequests.
    mTvPendingHolidays = view.findViewById(R.id.tv_admin_permissions_hr_requests);
    mTvPendingPlps = view.findViewById(R.id.tv_admin_permissions_plp_requests);

    mBtHideFilter = view.findViewById(R.id.bt_admin_permission_item_hide_filter);
    mEtUserFilter = view.findViewById(R.id.et_admin_permission_user_filter);
    // Search watcher. A reload happens only when the text has three or more characters, or when it
    // drops to two or fewer after a search was applied. Example: typing a, then an sends nothing;
    // ana reloads with ana; deleting back to an reloads with no text filter.
    mEtUserFilter.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each keystroke at three or more characters sends its own reload; the serial check in
            // requestData keeps only the response of the latest one.
            if (editable.length() >= 3) {
                mUserTextFilter = editable.toString();
                mOffset = 0;
                mPermissions.clear();
                requestData();
            } else if (mUserTextFilter.length() >= 3 && editable.length() <= 2) {
                mUserTextFilter = "";
                mOffset = 0;
                mPermissions.clear();
                requestData();
            } else {
                mUserTextFilter = "";
            }
            // The search and clear buttons swap on whether any text is present. These buttons are
            // assigned just below, before user typing can run this callback.
            if (editable.length() >= 1) {
                mBtUserSearch.setVisibility(View.GONE);
                mBtUserClear.setVisibility(View.VISIBLE);
            } else {
                mBtUserSearch.setVisibility(View.VISIBLE);
                mBtUserClear.setVisibility(View.GONE);
            }
        }
    });
    mBtUserSearch = view.findViewById(R.id.bt_admin_permission_item_search);
    // Opening the search field puts it in the place of the create button; the hide button reverses
    // both changes but leaves the typed text and its filter in place.
    mBtUserSearch.setOnClickListener((v) -> {
        mBtHideFilter.setVisibility(View.VISIBLE);
        mBtCreatePermissions.setVisibility(View.GONE);
        mEtUserFilter.setVisibility(View.VISIBLE);
    });
    mBtUserClear = view.findViewById(R.id.bt_admin_permission_item_clear);
    // Setting empty text fires the watcher above, which reloads without a text filter if a search
    // was active.
    mBtUserClear.setOnClickListener((v) -> {
        mEtUserFilter.setText("");
        mBtUserSearch.setVisibility(View.VISIBLE);
        mBtUserClear.setVisibility(View.GONE);
    });
    mBtHideFilter.setOnClickListener((v) -> {
        mBtHideFilter.setVisibility(View.GONE);
        mBtCreatePermissions.setVisibility(View.VISIBLE);
        mEtUserFilter.setVisibility(View.GONE);
    });
    mBtCreatePermissions.setOnClickListener(v -> {
        // The create dialog receives the users cached under role key 0 for the selected business,
        // the all-roles list. Until requestUsersByRoles has filled that list with at least one
        // user, a tap opens nothing.
        final List<User> usersList = users.get(mSelectedBusiness.id.intValue()).get(0);
        if (usersList != null && usersList.size() > 0) {
            final PermissionsAdminCreateFragment.PermissionsCreateListener permissionsCreateListener = new PermissionsAdminCreateFragment
                    .PermissionsCreateListener() {
                @Override
                public void onCloseClick(PermissionsAdminCreateFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onPermissionCreatedOk(PermissionsAdminCreateFragment fragment) {
                    // The list is reloaded from the first page so the new permission appears in
                    // its place.
                    fragment.dismiss();
                    mOffset = 0;
                    mPermissions.clear();
                    requestData();
                }
            };
            PermissionsAdminCreateFragment.newInstance(permissionsCreateListener, usersList)
                    .show(getParentFragmentManager(), FRAGMENT_TAG_CREATE_PERMISSION);
        }

    });

    // Listeners para los contadores
    mVgTemporaryIncapacitationRequests = view.findViewById(R.id.la_admin_permissions_ti_requests);
    mVgPlpRequests = view.findViewById(R.id.la_admin_permissions_plp_requests);
    mVgEhcRequests = view.findViewById(R.id.la_admin_permissions_ehc_requests);
    mVgHrRequests = view.findViewById(R.id.la_admin_permissions_hr_requests);
    mTvTemporaryIncapacitationRequests = view.findViewById(R.id.tv_admin_permissions_ti_requests);
    mTvPlpRequests = view.findViewById(R.id.tv_admin_permissions_plp_requests);
    mTvEhcRequests = view.findViewById(R.id.tv_admin_permissions_ehc_requests);
    mTvHrRequests = view.findViewById(R.id.tv_admin_permissions_hr_requests);
    mTvTemporaryIncapacitationLabel = view.findViewById(R.id.tv_admin_permissions_ti_label);
    mTvPlpLabel = view.findViewById(R.id.tv_admin_permissions_plp_label);
    mTvEhcLabel = view.findViewById(R.id.tv_admin_permissions_ehc_label);
    mTvHrLabel = view.findViewById(R.id.tv_admin_permissions_hr_label);
    mTvTemporaryIncapacitationIcon = view.findViewById(R.id.tv_admin_permissions_ti_icon);
    mTvPlpIcon = view.findViewById(R.id.tv_admin_permissions_plp_icon);
    mTvEhcIcon = view.findViewById(R.id.tv_admin_permissions_ehc_icon);
    mTvHrIcon = view.findViewById(R.id.tv_admin_permissions_hr_icon);
    // Counter taps toggle the type filter: tapping the active type clears it, and tapping any
    // other type replaces it. All four handlers then reload from the first page, and requestData
    // recolours the counters to match.
    mVgTemporaryIncapacitationRequests.setOnClickListener(v -> {
        if (mType.equals(FILTER_TI)) {
            mType = "";
        } else {
            mType = FILTER_TI;
        }
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });
    mVgPlpRequests.setOnClickListener(v -> {
        if (mType.equals(FILTER_PLP)) {
            mType = "";
        } else {
            mType = FILTER_PLP;
        }
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });
    mVgEhcRequests.setOnClickListener(v -> {
        if (mType.equals(FILTER_EHC)) {
            mType = "";
        } else {
            mType = FILTER_EHC;
        }
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });
    mVgHrRequests.setOnClickListener(v -> {
        if (mType.equals(FILTER_HR)) {
            mType = "";
        } else {
            mType = FILTER_HR;
        }
        mOffset = 0;
        mPermissions.clear();
        requestData();
    });

    // Needs mCurrentYear and mTvYearLabel, both assigned above.
    setYearLabelText();
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

    // Configuration
    businesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();

    mTvBusiness = view.findViewById(R.id.tv_admin_permissions_business);
    mTvUser = view.findViewById(R.id.tv_admin_permissions_user);
    mTvRole = view.findViewById(R.id.tv_admin_permissions_role);
    mTvUserArrow = view.findViewById(R.id.tv_admin_permissions_user_arrow);

    mTvBusinessArrow = view.findViewById(R.id.tv_admin_permissions_business_arrow);
    mTvRoleArrow = view.findViewById(R.id.tv_admin_permissions_role_arrow);

    mVgBusiness = view.findViewById(R.id.la_admin_permissions_business_selector);
    mVgRole = view.findViewById(R.id.la_admin_permissions_role_selector);
    mVgUser = view.findViewById(R.id.la_admin_permissions_user_selector);
    mVgBusinessOptions = view.findViewById(R.id.la_admin_permissions_business_selector_options);
    mVgRoleOptions = view.findViewById(R.id.la_admin_permissions_role_selector_options);
    mVgUserOptions = view.findViewById(R.id.la_admin_permissions_user_selector_options);
    ViewGroup businessSelectorLayout = view.findViewById(R.id.la_admin_permissions_business_selector);
    ViewGroup userSelectorLayout = view.findViewById(R.id.la_admin_permissions_user_selector);
    ViewGroup roleSelectorLayout = view.findViewById(R.id.la_admin_permissions_role_selector);
    // The business selector is shown only with two or more businesses. With exactly one, that
    // business is still selected below and used for every request.
    businessSelectorLayout.setVisibility(businesses.size() >= 2 ? View.VISIBLE : View.GONE);
    // The first business becomes the initial selection; requestData, the create button and the
    // dropdown code all read mSelectedBusiness.
    if (businesses.size() >= 1) {
        Business business = businesses.get(0);
        mSelectedBusiness = business;
        mVgBusinessOptions.setVisibility(View.GONE);
        mTvBusiness.setText(business.name.toUpperCase());
        mTvBusiness.setTextColor(getResources().getColor(R.color.slate));
        mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
    }
    // SETUP BUSINESSES
    for (int i = 0; i < businesses.size(); i++) {
        // One selector button per business. The tag carries the Business object, so the click
        // handler reads the choice back from the clicked view.
        Business business = businesses.get(i);
        View item = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
        CustomButton bt = item.findViewById(R.id.bt_item_business_selector);
        bt.setText(business.name);
        bt.setTag(business);
        bt.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
        // The first button starts selected, because mSelectedBusiness was just set to
        // businesses.get(0).
        bt.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
        if (business.id == mSelectedBusiness.id) {
            mBtLastSelectedBusiness = bt;
        }
        mVgBusinessOptions.addView(item);

        // The empty user map must exist before requestRoles answers, because its response writes
        // role lists into users.get(businessId) without creating the map.
        users.put(business.id.intValue(), new HashMap<>());
        // Roles for every business are fetched up front, so later business taps can use the cache.
        // Only the response for the first business rebuilds the role dropdown.
        requestRoles(getLayoutInflater(), view, business.id, i == 0, false);
        // Switching business resets role and user to all, redraws the role dropdown from cache or
        // fetches it, then reloads the list from the first page for the new business.
        bt.setOnClickListener(v -> {
            if (mBtLastSelectedBusiness != null) mBtLastSelectedBusiness.setSelected(false);
            bt.setSelected(true);

            mBtLastSelectedBusiness = bt;
            Business selectedBusiness = (Business) v.getTag();
            mSelectedBusiness = selectedBusiness;
            mVgBusinessOptions.setVisibility(View.GONE);
            mTvBusiness.setText(selectedBusiness.name);
            mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

            mSelectedUser = null;
            mTvRole.setText(getString(R.string.all_the_roles));
            mTvUser.setText(getString(R.string.all_the_users));

            mSelectedRole = null;
            // Roles already cached for this business are redrawn at once; otherwise requestRoles
            // fetches them and redraws the dropdown on arrival.
            if (roles.get(mSelectedBusiness.id.intValue()) != null && roles.get(mSelectedBusiness.id.intValue()).size() > 0) {
                refreshRoleOptions(mVgRoleOptions, mSelectedBusiness.id, getLayoutInflater());
            } else {
                requestRoles(getLayoutInflater(), getView(), mSelectedBusiness == null ? businesses.get(0).id : mSelectedBusiness.id, true, false);
            }

            mSelectedRole = null;
            mSelectedUser = null;
            mOffset = 0;
            mPermissions.clear();
            requestData();
        });
    }
    // Opening the business list collapses the role and user lists first; the arrow text follows
    // the expanded state.
    mVgBusiness.setOnClickListener(v -> {
        mTvRoleArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgRoleOptions.setVisibility(View.GONE);
        mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgUserOptions.setVisibility(View.GONE);
        if (mVgBusinessOptions.getVisibility() == View.GONE) {
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
            mVgBusinessOptions.setVisibility(View.VISIBLE);
        } else {
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgBusinessOptions.setVisibility(View.GONE);
        }
    });
    // The role header collapses only the user list, not the business list.
    mVgRole.setOnClickListener(v -> {
        mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgUserOptions.setVisibility(View.GONE);
        if (mVgRoleOptions.getVisibility() == View.GONE) {
            mTvRoleArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
            mVgRoleOptions.setVisibility(View.VISIBLE);
        } else {
            mTvRoleArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgRoleOptions.setVisibility(View.GONE);
        }
    });
    mVgUser.setOnClickListener(v -> {
        if (mVgUserOptions.getVisibility() == View.GONE) {
            mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
            mVgUserOptions.setVisibility(View.VISIBLE);
        } else {
            mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgUserOptions.setVisibility(View.GONE);
        }
    });

    return view;
}

/**
 * Rebuilds the role dropdown for a business: a synthetic all-roles entry with id 0 first, then
 * roles.get(businessId), which must already hold a list because addAll reads it. The row matching
 * mSelectedRole, or the first row when none is selected, is highlighted. It ends by showing the
 * cached all-roles users, or requesting them when that list is empty.
 */
private void refreshRoleOptions(final ViewGroup parent, final long businessId, final LayoutInflater inflater) {
    parent.removeAllViews();
    int businessIdInt = (int) businessId;
    List<TimetableRole> roleList = new ArrayList<>();
    // Role id 0 stands for no role filter: requestData sends 0 when this entry is selected, and
    // the users map keeps the all-roles list under key 0.
    TimetableRole role = new TimetableRole();
    role.id = 0;
    role.name = getString(R.string.all_the_roles);
    roleList.add(role);
    roleList.addAll(roles.get(businessIdInt));
    for (int i = 0; i < roleList.size(); i++) {
        TimetableRole mRole = roleList.get(i);
        View item = inflater.inflate(R.layout.item_role, null, true);
        final View vBg = item.findViewById(R.id.v_bg);
        TextView tvIcon = item.findViewById(R.id.tv_icon);
        TextView tvName = item.findViewById(R.id.tv_name);
        tvName.setText(mRole.name);
        // Roles with an icon resolve it as a string resource named by the icon field; a name with
        // no matching resource fails inside the try and leaves the icon text empty. Roles without
        // an icon, including the all-roles entry, center the name and hide the icon and separator.
        if (mRole.icon != null) {
            try {
                tvIcon.setText(Html.fromHtml(getString(getResources().getIdentifier(mRole.icon, "string",
                        getActivity().getPackageName()))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvName.setGravity(Gravity.CENTER);
            item.findViewById(R.id.tv_separator).setVisibility(View.GONE);
            item.findViewById(R.id.tv_icon).setVisibility(View.GONE);
        }
        item.setTag(mRole);
        parent.addView(item);

        // Highlights the selected role, matched by id, or the first row when nothing is selected;
        // all other rows are painted white with the unselected text colour.
        if ((mSelectedRole == null && i == 0) || (mSelectedRole != null && mRole.id == mSelectedRole.id)) {
            vBg.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
            tvName.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            tvIcon.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            mVLastRoleSelected = item;
        } else {
            vBg.setBackgroundColor(Color.WHITE);
            tvName.setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
            tvIcon.setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
        }
        // Repaints the previous highlighted row, stores the tapped role, collapses the list and
        // resets the user label to all users. It then shows the users cached for this role or
        // fetches them, and reloads the permissions with the user filter cleared.
        item.setOnClickListener((v) -> {
            if (mVLastRoleSelected != null) {
                mVLastRoleSelected.findViewById(R.id.v_bg).setBackgroundColor(Color.WHITE);
                ((TextView) mVLastRoleSelected.findViewById(R.id.tv_name)).setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
                ((TextView) mVLastRoleSelected.findViewById(R.id.tv_icon)).setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
            }
            TimetableRole selectedRole = (TimetableRole) v.getTag();
            mSelectedRole = selectedRole;
            mVgRoleOptions.setVisibility(View.GONE);
            mTvRole.setText(selectedRole.name.toUpperCase());
            mTvRole.setTextColor(getResources().getColor(R.color.slate, null));
            mTvRoleArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mTvUser.setText(R.string.all_the_users);
            mVLastRoleSelected = v;
            vBg.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
            tvName.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            tvIcon.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            // CHECK USERS BY ROLE
            if (users.get(mSelectedBusiness.id.intValue()).get(mSelectedRole.id).size() > 0) {
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgUserOptions.setVisibility(View.GONE);
                refreshUserOptions(mVgUserOptions, mSelectedBusiness.id, selectedRole.id, getLayoutInflater());
            } else {
                requestUsersByRoles(getLayoutInflater(), getView(), mSelectedBusiness == null ? businesses.get(0).id : mSelectedBusiness.id,
                        (mSelectedRole == null ? roles.get(mSelectedBusiness.id).get(mSelectedRole.id.intValue()) : mSelectedRole).id, true, false);
            }
            // The user filter is reset to all users before the reload, matching the label set
            // above.
            mSelectedUser = null;
            mOffset = 0;
            mPermissions.clear();
            requestData();
        });
        // CHECK USERS BY ROLE
        if (users.get(mSelectedBusiness.id.intValue()) != null) {
            final List<User> usersList = users.get(mSelectedBusiness.id.intValue()).get(role.id.intValue());
            if (usersList.size() > 0) {
                refreshUserOptions(mVgUserOptions, mSelectedBusiness.id, mRole.id, getLayoutInflater());
            }
        }

    }
    // After the role rows are built, the all-roles user list is drawn from cache or fetched. The
    // fetch redraws the user options only when businessId is the selected business.
    if (users.get(mSelectedBusiness.id.intValue()) != null
            && users.get(mSelectedBusiness.id.intValue()).get(0).size() > 0) {
        refreshUserOptions(mVgUserOptions, mSelectedBusiness.id, 0, getLayoutInflater());
    } else {
        requestUsersByRoles(getLayoutInflater(), getView(), businessId, 0, businessId == mSelectedBusiness.id, false);
    }
}

/**
 * Rebuilds the user dropdown from users[businessId][roleId], which must exist, with a synthetic
 * all-users entry of id 0 in front. The highlighted row is the one matching mSelectedUser, or the
 * first row when no user is selected.
 */
private void refreshUserOptions(final ViewGroup parent, final long businessId, final long roleId, final LayoutInflater inflater) {
    parent.removeAllViews();
    List<User> userList = new ArrayList<>();
    User user = new User();
    user.id = 0L;
    user.name = getString(R.string.all_the_users);
    user.fullname = getString(R.string.all_the_users);
    userList.add(user);
    userList.addAll(users.get((int) businessId).get((int) roleId));
    for (int i = 0; i < userList.size(); i++) {
        final User mUser = userList.get(i);
        final View item = inflater.inflate(R.layout.item_user, null, true);
        TextView tvUserName = item.findViewById(R.id.tv_item_user_name);
        tvUserName.setText(mUser.fullname);
        ImageView ivAvatar = item.findViewById(R.id.iv_item_user_avatar);
        // Avatars load only for real users with an id above 0. The synthetic entry hides avatar
        // and separator and centers its name instead.
        if (mUser.id != null && mUser.id > 0) {
            // The staff default drawable is shown while the avatar loads and also when loading
            // fails.
            Picasso.get().load(mUser.full_avatar_url).placeholder(R.drawable.staff_default_user).error(R.drawable.staff_default_user).into(ivAvatar);
        } else {
            tvUserName.setGravity(Gravity.CENTER);
            item.findViewById(R.id.tv_item_user_separator).setVisibility(View.GONE);
            item.findViewById(R.id.la_item_user_avatar).setVisibility(View.GONE);
        }
        item.setTag(mUser);
        parent.addView(item);

        if ((mSelectedUser == null && i == 0) || (mSelectedUser != null && mUser.id == mSelectedUser.id)) {
            tvUserName.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
            tvUserName.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            mVLastUserSelected = item;
        } else {
            tvUserName.setBackgroundColor(Color.WHITE);
            tvUserName.setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
        }
        // Choosing the all-users entry stores the synthetic user with id 0, which requestData
        // sends as 0 and bindUsedPermissionDays treats as no user, hiding the per-user panel.
        item.setOnClickListener((v) -> {
            mSelectedUser = (User) v.getTag();
            mVgUserOptions.setVisibility(View.GONE);
            mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            // mUser is the same object as the tag read just above.
            mTvUser.setText(mUser.fullname.toUpperCase());
            mTvUser.setTextColor(getResources().getColor(R.color.slate, null));
            mOffset = 0;
            mPermissions.clear();
            tvUserName.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
            tvUserName.setTextColor(getContext().getColor(R.color.selector_item_selected_text_color));
            // The previous highlighted row is repainted white after the new row is coloured; if
            // the same row is tapped twice, this repaint runs last and leaves it white.
            if (mVLastUserSelected != null) {
                mVLastUserSelected.findViewById(R.id.tv_item_user_name).setBackgroundColor(Color.WHITE);
                ((TextView) mVLastUserSelected.findViewById(R.id.tv_item_user_name)).setTextColor(getContext().getColor(R.color.selector_item_unselected_text_color));
            }
            mVLastUserSelected = v;

            requestData();
        });
    }
}

/**
 * Formats R.string.calendar_year with the year, then colours and enlarges the four characters that
 * start where the year's digits first appear. Example: for 2024 the spans run from indexOf of 2024
 * to that index plus 4, so the formatted string must contain the year as four digits.
 */
public void setYearLabelText() {
    String labelText = String.format(getString(R.string.calendar_year), mCurrentYear);
    Spannable spannable = new SpannableString(labelText);
    spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), labelText.indexOf(String.valueOf(mCurrentYear)), labelText.indexOf(String.valueOf(mCurrentYear)) + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new RelativeSizeSpan(1.2f), labelText.indexOf(String.valueOf(mCurrentYear)), labelText.indexOf(String.valueOf(mCurrentYear)) + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    mTvYearLabel.setText(spannable);
}

/**
 * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
 * Setup any handles to widgets in the view, start loading any data, and so on.
 *
 * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
 * @param savedInstanceState If non-null, this fragment is being re-constructed
 */
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Nested scrolling is turned off so the enclosing NestedScrollView scrolls the whole page; its
    // scroll listener below drives paging instead of the RecyclerView.
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayout.VERTICAL, R.drawable.permission_divider));
    mRecyclerView.setHasFixedSize(false);
    mRecyclerView.setNestedScrollingEnabled(false);
    // Keeps up to 12 off-screen rows bound, a little more than one page of PAGE_SIZE items.
    mRecyclerView.setItemViewCacheSize(12);

    // Adapter callbacks: each row action opens a dialog or modal, and the success callbacks redraw
    // the adapter and, where counts can change, call refreshCounters.
    OnAdminPermissionFragmentInteractionListener listener = new OnAdminPermissionFragmentInteractionListener() {
        @Override
        public void onItemSelected(Permission permission) {
            // Taps on pending or rejected rows do nothing; every other status opens the edit
            // modal.
            if (permission.status != Permission.STATUS_PENDING && permission.status != Permission.STATUS_REJECTED) {
                final PermissionsAdminEditFragment.PermissionsEditListener permissionsEditListener = new PermissionsAdminEditFragment.PermissionsEditListener() {
                    @Override
                    public void onCloseClick(PermissionsAdminEditFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onPermissionEditedOk(PermissionsAdminEditFragment fragment) {
                        fragment.dismiss();
                        // The list is redrawn in place rather than reloaded, and refreshCounters
                        // fetches the header totals again.
                        mAdapter.notifyDataSetChanged();
                        refreshCounters();
                    }
                };
                PermissionsAdminEditFragment.newInstance(permission, null, permissionsEditListener)
                        .show(getParentFragmentManager(), FRAGMENT_TAG_EDIT_PERMISSION_MODAL);
            }
        }

        @Override
        public void onGenerateReport(Permission permission) {
            // Hands the permission's report URL with the PDF MIME type to
            // downloadAndPreviewAndSave.
            downloadAndPreviewAndSave(permission.reportUrl, "application/pdf");
        }

        @Override
        public void onDownloadDocuments(Permission permission) {
            // Each attached document is handled separately by downloadDocumentContent.
            downloadDocumentContent(permission);
        }

        @Override
        public void onDeletePermission(Permission permission) {
            showDeletePermissionDialog(permission);
        }

        @Override
        public void onAcceptPermission(Permission permission) {
            showAcceptPermissionDialog(permission);
        }

        @Override
        public void onDenyPermission(Permission permission) {
            showDenyPermissionDialog(permission);
        }

        @Override
        public void onSendMessage(Permission permission) {
            final SendRejectPermissionMessageFragment.SendMessageListener msgListener =
                    new SendRejectPermissionMessageFragment.SendMessageListener() {
                        @Override
                        public void onCloseClick(SendRejectPermissionMessageFragment fragment) {
                            fragment.dismiss();
                        }

                        @Override
                        public void onMessageSent(SendRejectPermissionMessageFragment fragment) {
                            // Only the adapter is redrawn after a message is sent; the counters
                            // are not refreshed.
                            fragment.dismiss();
                            mAdapter.notifyDataSetChanged();
                        }
                    };
            SendRejectPermissionMessageFragment
                    .newInstance(msgListener, permission)
                    .show(getParentFragmentManager(), "dialog");
        }

        @Override
        public void onExtendPermission(Permission permission) {
            final PermissionsExtendTIFragment.PermissionsExtendTIListener permissionsEditListener = new PermissionsExtendTIFragment.PermissionsExtendTIListener() {
                @Override
                public void onCloseClick(PermissionsExtendTIFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onPermissionEditedOk(PermissionsExtendTIFragment fragment) {
                    fragment.dismiss();
                    // Extending an incapacitation redraws the list and refreshes the counters, in
                    // the same way as a successful edit.
                    mAdapter.notifyDataSetChanged();
                    refreshCounters();
                }
            };
            PermissionsExtendTIFragment
                    .newInstance(permission, permissionsEditListener)
                    .show(getParentFragmentManager(), "dialog");
        }

    };
    // Starts with an empty list; requestData later hands it mPermissions through setList.
    mAdapter = new AdminPermissionAdapter(new ArrayList<>(), listener);
    mRecyclerView.setAdapter(mAdapter);

    NestedScrollView scrollView = getView().findViewById(R.id.sv);
    // The list stays invisible until the first response in requestData sets it visible.
    scrollView.setVisibility(View.INVISIBLE);
    mOffset = 0;
    mPermissions.clear();
    requestData();
    // diff is the distance from the visible bottom to the bottom of the scroll view's last child,
    // and zero means the page is scrolled to the end. Example: child bottom 2400, view height 800,
    // scrollY 1600 gives 0, so the next page is requested while moreData is set. Repeated events
    // at the bottom can send duplicate requests before the response arrives; the serial check
    // keeps only the latest one.
    scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

        View view1 = scrollView.getChildAt(scrollView.getChildCount() - 1);

        int diff = (view1.getBottom() - (scrollView.getHeight() + scrollView
                .getScrollY()));

        if (diff == 0 && moreData) {
            requestData();
        }
    });
}

/**
 * Picks the confirm text and message by permission type, with the one-day wording when from and to
 * format to the same text. The pattern gives day, the literal de and the full month name in the
 * default locale, so the check compares only day and month, not year.
 */
private void showDeletePermissionDialog(final Permission permission) {
    final String title = getString(R.string.delete_permission_high);
    final String message;
    final String confirmButtonText;
    final String fromDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.from);
    final String toDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.to);
    if (permission.isPaidLeavePermission()) {
        confirmButtonText = getString(R.string.delete_plp);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.plp_delete_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.plp_delete_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isPersonalDayPermission()) {
        confirmButtonText = getString(R.string.delete_pd);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.pd_delete_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.pd_delete_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isExtraHoursCompensation()) {
        confirmButtonText = getString(R.string.delete_ehc);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ehc_delete_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ehc_delete_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isTemporaryIncapacitation()) {
        confirmButtonText = getString(R.string.delete_it);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ti_delete_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ti_delete_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isHolidaysRequest()) {
        confirmButtonText = getString(R.string.delete_hr);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.holidays_delete_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.holidays_delete_message), permission.user.fullname, fromDate, toDate);
        }
    } else {
        confirmButtonText = "";
        message = "";
    }

    // MessageDialog gets the confirm text in two argument positions and the same colour twice; OK
    // dismisses the dialog and then calls deletePermission.
    MessageDialog.newInstance(
            new MessageDialog.MessageDialogListener() {
                @Override
                public void onOkClick(MessageDialog dialog) {
                    dialog.dismiss();
                    deletePermission(permission);
                }

                @Override
                public void onCancelClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            },
            confirmButtonText,
            message,
            title,
            confirmButtonText,
            getResources().getColor(R.color.gunmetal),
            getResources().getColor(R.color.gunmetal)
    ).show(getParentFragmentManager(), "dialog");
}

/**
 * Same structure as the delete dialog, with accept texts and the greenish teal colour; OK calls
 * acceptPermission.
 */
private void showAcceptPermissionDialog(final Permission permission) {
    final String title = getString(R.string.accept_permission_high);
    final String message;
    final String confirmButtonText;
    final String fromDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.from);
    final String toDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.to);
    if (permission.isPaidLeavePermission()) {
        confirmButtonText = getString(R.string.accept_plp);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.plp_accept_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.plp_accept_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isPersonalDayPermission()) {
        confirmButtonText = getString(R.string.accept_pd);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.pd_accept_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.pd_accept_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isExtraHoursCompensation()) {
        confirmButtonText = getString(R.string.accept_ehc);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ehc_accept_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ehc_accept_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isTemporaryIncapacitation()) {
        confirmButtonText = getString(R.string.accept_it);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ti_accept_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ti_accept_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isHolidaysRequest()) {
        confirmButtonText = getString(R.string.accept_hr);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.holidays_accept_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.holidays_accept_message), permission.user.fullname, fromDate, toDate);
        }
    } else {
        confirmButtonText = "";
        message = "";
    }

    MessageDialog.newInstance(
            new MessageDialog.MessageDialogListener() {
                @Override
                public void onOkClick(MessageDialog dialog) {
                    dialog.dismiss();
                    acceptPermission(permission);
                }

                @Override
                public void onCancelClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            },
            confirmButtonText,
            message,
            title,
            confirmButtonText,
            getResources().getColor(R.color.greenish_teal),
            getResources().getColor(R.color.greenish_teal)
    ).show(getParentFragmentManager(), "dialog");
}

/**
 * Same structure as the delete dialog, with deny texts and the rosy pink colour; OK calls
 * rejectPermission.
 */
private void showDenyPermissionDialog(final Permission permission) {
    final String title = getString(R.string.deny_permission_high);
    final String message;
    final String confirmButtonText;
    final String fromDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.from);
    final String toDate = new SimpleDateFormat("dd 'de' MMMM").format(permission.to);
    if (permission.isPaidLeavePermission()) {
        confirmButtonText = getString(R.string.deny_plp);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.plp_deny_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.plp_deny_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isPersonalDayPermission()) {
        confirmButtonText = getString(R.string.deny_pd);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.pd_deny_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.pd_deny_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isExtraHoursCompensation()) {
        confirmButtonText = getString(R.string.deny_ehc);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ehc_deny_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ehc_deny_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isTemporaryIncapacitation()) {
        confirmButtonText = getString(R.string.deny_it);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.ti_deny_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.ti_deny_message), permission.user.fullname, fromDate, toDate);
        }
    } else if (permission.isHolidaysRequest()) {
        confirmButtonText = getString(R.string.deny_hr);
        if (fromDate.equals(toDate)) {
            message = String.format(getString(R.string.holidays_deny_message_1d), permission.user.fullname, fromDate);
        } else {
            message = String.format(getString(R.string.holidays_deny_message), permission.user.fullname, fromDate, toDate);
        }
    } else {
        confirmButtonText = "";
        message = "";
    }

    MessageDialog.newInstance(
            new MessageDialog.MessageDialogListener() {
                @Override
                public void onOkClick(MessageDialog dialog) {
                    dialog.dismiss();
                    rejectPermission(permission);
                }

                @Override
                public void onCancelClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            },
            confirmButtonText,
            message,
            title,
            confirmButtonText,
            getResources().getColor(R.color.rosy_pink),
            getResources().getColor(R.color.rosy_pink)
    ).show(getParentFragmentManager(), "dialog");
}

/**
 * Sends the delete call matching the permission's type. On success the whole list is reloaded from
 * the first page, and that reload's response hides the progress dialog; on failure an alert
 * explains the error.
 */
private void deletePermission(final Permission permission) {
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
            showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // optBoolean gives false when success is absent, so a missing flag is handled as a
                // failure.
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    mOffset = 0;
                    mPermissions.clear();
                    requestData();
                } else {
                    showProgressDialog(false);
                    String errorMessage = "";
                    try {
                        // Shows the first entry of error.errors. Any missing level throws inside
                        // this try, and the message is then left blank.
                        errorMessage = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                    } catch (Exception e) {
                    }
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(errorMessage).setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                // A response that is not valid JSON ends here with a generic error alert.
                showProgressDialog(false);
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void requestDidFailed(String response) {
            // Transport failures hide the progress dialog and show a generic alert; any exception
            // while building the alert is caught and ignored.
            showProgressDialog(false);
            try {
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (Exception e) {

            }
        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    // The type checks run in order and the first match picks the endpoint; a permission matching
    // none of them calls no endpoint method at all.
    if (permission.isHolidaysRequest()) {
        httpClient.destroyHR(permission.id);
    } else if (permission.isPersonalDayPermission()) {
        httpClient.destroyPD(permission.id);
    } else if (permission.isPaidLeavePermission()) {
        httpClient.destroyPLP(permission.id);
    } else if (permission.isHolidaysRequest()) {
        httpClient.destroyHR(permission.id);
    } else if (permission.isExtraHoursCompensation()) {
        httpClient.destroyEHC(permission.id);
    } else if (permission.isTemporaryIncapacitation()) {
        httpClient.destroyTI(permission.id);
    }
}

/**
 * On success the permission object, the same one held in mPermissions, is marked accepted locally,
 * the adapter redraws and refreshCounters re-reads the totals. The list itself is not reloaded, so
 * filters are not reapplied to the changed row.
 */
private void acceptPermission(final Permission permission) {
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
            showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    showProgressDialog(false);
                    permission.status = Permission.STATUS_ACCEPTED;
                    mAdapter.notifyDataSetChanged();
                    refreshCounters();
                } else {
                    showProgressDialog(false);
                    String errorMessage = "";
                    try {
                        errorMessage = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                    } catch (Exception e) {
                    }
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(errorMessage).setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                showProgressDialog(false);
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void requestDidFailed(String response) {
            showProgressDialog(false);
            try {
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (Exception e) {

            }
        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    // Endpoint choice follows the same ordered type checks as deletePermission.
    if (permission.isHolidaysRequest()) {
        httpClient.acceptHR(permission.id);
    } else if (permission.isPersonalDayPermission()) {
        httpClient.acceptPD(permission.id);
    } else if (permission.isPaidLeavePermission()) {
        httpClient.acceptPLP(permission.id);
    } else if (permission.isHolidaysRequest()) {
        httpClient.acceptHR(permission.id);
    } else if (permission.isExtraHoursCompensation()) {
        httpClient.acceptEHC(permission.id);
    } else if (permission.isTemporaryIncapacitation()) {
        httpClient.acceptTI(permission.id);
    }
}

/**
 * Unlike accept, a successful reject only updates the row status and redraws; the counters are not
 * refreshed.
 */
private void rejectPermission(final Permission permission) {
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
            showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.optBoolean("success");
                if (success) {
                    showProgressDialog(false);
                    permission.status = Permission.STATUS_REJECTED;
                    mAdapter.notifyDataSetChanged();
                } else {
                    showProgressDialog(false);
                    String errorMessage = "";
                    try {
                        errorMessage = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                    } catch (Exception e) {
                    }
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(errorMessage).setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                showProgressDialog(false);
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void requestDidFailed(String response) {
            showProgressDialog(false);
            try {
                // Genérico
                new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                        .setMessage("Error genérico").setTitle("Error").setCancelable(false)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } catch (Exception e) {

            }
        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    // Endpoint choice follows the same ordered type checks as deletePermission.
    if (permission.isHolidaysRequest()) {
        httpClient.rejectHR(permission.id);
    } else if (permission.isPersonalDayPermission()) {
        httpClient.rejectPD(permission.id);
    } else if (permission.isPaidLeavePermission()) {
        httpClient.rejectPLP(permission.id);
    } else if (permission.isHolidaysRequest()) {
        httpClient.rejectHR(permission.id);
    } else if (permission.isExtraHoursCompensation()) {
        httpClient.rejectEHC(permission.id);
    } else if (permission.isTemporaryIncapacitation()) {
        httpClient.rejectTI(permission.id);
    }
}

/**
 * Fetches the timetable roles of one business into roles and creates an empty user list for each
 * role id plus key 0. refreshOptions redraws the role dropdown and uncollapse opens it. Transport
 * failures are ignored, and parse errors are printed.
 */
private void requestRoles(final LayoutInflater inflater, final View view, final long businessId, final boolean refreshOptions, final boolean uncollapse) {
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {

        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Replaced even before success is checked, so a reply with success false leaves an
                // empty role list cached for this business.
                roles.put((int) businessId, new ArrayList<>());
                // Looks up the options view through the view passed in, which is getView() when
                // called from a business tap.
                ViewGroup roleOptionsView = view.findViewById(R.id.la_admin_permissions_role_selector_options);
                // getBoolean throws when success is missing, and the catch below prints it.
                if (jsonObject.getBoolean("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("timetable_roles");
                    // Resets the all-roles user list too, so a following refreshRoleOptions finds
                    // it empty and requests it again.
                    users.get((int) businessId).put(0, new ArrayList<>());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TimetableRole role = JSONParser.parseTimetableRole(jsonArray.getJSONObject(i));
                        roles.get((int) businessId).add(role);
                        // role.id.intValue() is the key used for later user lookups by role.
                        users.get((int) businessId).put(role.id.intValue(), new ArrayList<>());
                    }
                    if (refreshOptions) refreshRoleOptions(roleOptionsView, businessId, inflater);
                    if (uncollapse) mVgRoleOptions.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestDidFailed(String response) {

        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    httpClient.permissionAdminTimetableRoles(Arrays.asList((int) businessId));
}

/**
 * Fetches the users of one business and role id, with 0 meaning all roles, and replaces
 * users[business][role] with them, creating the business map if it is missing. refreshOptions
 * redraws the user dropdown and uncollapse opens it.
 */
private void requestUsersByRoles(final LayoutInflater inflater, final View view, final long businessId, final long roleId, final boolean refreshOptions, final boolean uncollapse) {
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {

        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                if (mVgUserOptions.getVisibility() == View.VISIBLE) {
                    mVgUserOptions.setVisibility(View.VISIBLE);
                }
                JSONObject jsonObject = new JSONObject(response);
                if (users.get((int) businessId) == null)
                    users.put((int) businessId, new HashMap<>());
                // Replaced before success is checked, so a failed answer caches an empty list and
                // the next tap on that role requests it again.
                users.get((int) businessId).put((int) roleId, new ArrayList<>());
                // Uses getView() rather than the view argument to find the options container.
                ViewGroup userOptionsView = getView().findViewById(R.id.la_admin_permissions_user_selector_options);
                if (jsonObject.getBoolean("success")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("users");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        User user = JSONParser.parseUser(jsonArray.getJSONObject(i));
                        users.get((int) businessId).get((int) roleId).add(user);
                    }
                    if (refreshOptions) refreshUserOptions(userOptionsView, businessId, roleId, inflater);
                    if (uncollapse) mVgUserOptions.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestDidFailed(String response) {

        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    httpClient.permissionAdminUsersByRoles(Arrays.asList((int) businessId), (int) roleId);
}

/**
 * Sends one page request with every current filter and, if it is still the newest call when the
 * response arrives, appends the page to mPermissions. Callers reset mOffset and clear mPermissions
 * first to get a fresh list; the scroll listener calls it without resetting to fetch the next
 * page.
 */
public void requestData() {
    final int requestSerial = ++mRequestSerial;
    List<Integer> companyIds = new ArrayList<>();
    // Only the selected business is sent, as a one-element list.
    companyIds.add(mSelectedBusiness.id.intValue());
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {
            showProgressDialog(true);
        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                // A stale response returns before touching any view, so a slow reply cannot apply
                // old filters. Example: calls 3 and 4 are in flight; reply 3 arrives after
                // mRequestSerial became 4 and returns here, and the progress dialog stays up until
                // reply 4.
                if (requestSerial != mRequestSerial) return;
                showProgressDialog(false);
                getView().findViewById(R.id.sv).setVisibility(View.VISIBLE);
                // Counter colours: with a type filter, the three other counters turn cool grey and
                // the filtered one keeps its normal colours; with no filter, all four keep their
                // normal colours.
                mTvHrRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.slate));
                mTvHrLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.slate));
                mTvHrIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.selected_holidays_icon_color));
                mTvPlpRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.slate));
                mTvPlpLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.slate));
                mTvPlpIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.selected_plp_icon_color));
                mTvEhcRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.slate));
                mTvEhcLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.slate));
                mTvEhcIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.selected_ehc_icon_color));
                mTvTemporaryIncapacitationRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.slate));
                mTvTemporaryIncapacitationLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.slate));
                mTvTemporaryIncapacitationIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.rosy_pink));
                // The parsed response is kept in yearPermissions and also feeds the selected
                // user's panel.
                yearPermissions = JSONParser.parseAdminYearPermissions(new JSONObject(response));
                bindUsedPermissionDays(yearPermissions);
                // Header counters are rebound only for the first page of an unfiltered list, so
                // they keep showing totals while a type filter is active or later pages load.
                if (mOffset == 0 && TextUtils.isEmpty(mType))
                    bindCounters(yearPermissions);
                // Paging example: a first page of 10 gives offset 10 and moreData true; a
                // following page of 4 gives offset 14 and moreData false, which stops the scroll
                // listener from asking again.
                moreData = yearPermissions.permissions.size() == PAGE_SIZE;
                mOffset += yearPermissions.permissions.size();
                mPermissions.addAll(yearPermissions.permissions);
                // setList always receives the whole accumulated list, not just the new page.
                mAdapter.setList(mPermissions, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestDidFailed(String response) {
            // Failures are handled regardless of the request serial: any failed call hides the
            // progress dialog and reveals the list.
            showProgressDialog(false);
            if (getView() != null) getView().findViewById(R.id.sv).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    // Role and user are sent as 0, meaning no filter, when nothing is selected; role 0 is also
    // what the all-roles entry carries.
    httpClient.permissionsAdminList(
            PAGE_SIZE, mOffset,
            mCurrentYear,
            mType,
            mSelectedRole != null ? mSelectedRole.id.intValue() : 0,
            mSelectedUser != null ? (int) mSelectedUser.id.longValue() : 0,
            mUserTextFilter, companyIds);
}

/**
 * Re-reads the header totals and the per-user info with a one-item request at offset 0 and no type
 * filter, keeping business, year, role, user and text filters. The permission list is not touched.
 */
public void refreshCounters() {
    List<Integer> companyIds = new ArrayList<>();
    companyIds.add(mSelectedBusiness.id.intValue());
    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
        @Override
        public void requestDidStart() {

        }

        @Override
        public void requestDidFinishOK(String response) {
            try {
                showProgressDialog(false);
                getView().findViewById(R.id.sv).setVisibility(View.VISIBLE);
                // Counter colours are recomputed from mType with the same rules as in requestData.
                mTvHrRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.slate));
                mTvHrLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.slate));
                mTvHrIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_HR) ? R.color.cool_grey : R.color.selected_holidays_icon_color));
                mTvPlpRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.slate));
                mTvPlpLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.slate));
                mTvPlpIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_PLP) ? R.color.cool_grey : R.color.selected_plp_icon_color));
                mTvEhcRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.slate));
                mTvEhcLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.slate));
                mTvEhcIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_EHC) ? R.color.cool_grey : R.color.selected_ehc_icon_color));
                mTvTemporaryIncapacitationRequests.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.slate));
                mTvTemporaryIncapacitationLabel.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.slate));
                mTvTemporaryIncapacitationIcon.setTextColor(getResources().getColor(!TextUtils.isEmpty(mType) && !mType.equals(FILTER_TI) ? R.color.cool_grey : R.color.rosy_pink));
                AdminYearPermissions adminYearPermissions = JSONParser.parseAdminYearPermissions(new JSONObject(response));
                bindUsedPermissionDays(adminYearPermissions);
                // Counters are always rebound here, unlike requestData, which binds them only for
                // an unfiltered first page.
                bindCounters(adminYearPermissions);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void requestDidFailed(String response) {

        }

        @Override
        public boolean shouldAbort() {
            return false;
        }
    });
    httpClient.permissionsAdminList(
            1, 0,
            mCurrentYear,
            "",
            mSelectedRole != null ? mSelectedRole.id.intValue() : 0,
            mSelectedUser != null ? (int) mSelectedUser.id.longValue() : 0,
            mUserTextFilter, companyIds);
}

/**
 * Writes the four header counts; the personal days number fills the PLP counter. Extra hours,
 * personal days and holidays go through Float.valueOf and intValue, which truncates toward zero,
 * so 7.5 shows as 7; the temporary incapacitation count is shown as is.
 */
private void bindCounters(AdminYearPermissions adminYearPermissions) {
    mTvTemporaryIncapacitationRequests.setText(String.valueOf(adminYearPermissions.headingInfo.temporaryIncapacitations.number));
    mTvEhcRequests.setText(String.valueOf(Float.valueOf(adminYearPermissions.headingInfo.extraHoursCompensation.number).intValue()));
    mTvPlpRequests.setText(String.valueOf(Float.valueOf(adminYearPermissions.headingInfo.personalDays.number).intValue()));
    mTvHrRequests.setText(String.valueOf(Float.valueOf(adminYearPermissions.headingInfo.holidays.number).intValue()));
}

private void bindUsedPermissionDays(AdminYearPermissions adminYearPermissions) {
    // The per-user panel appears only while a real user with id above 0 is selected; otherwise it
    // is hidden and no user info is read.
    if (mSelectedUser != null && mSelectedUser.id > 0) {
        getView().findViewById(R.id.la_admin_permission_user_used_days).setVisibility(View.VISIBLE);
        TextView tvHolidays = getView().findViewById(R.id.tv_admin_permission_user_used_holidays);
        TextView tvPaidLeave = getView().findViewById(R.id.tv_admin_permission_user_used_paid_leave_permissions);
        TextView tvPersonalDays = getView().findViewById(R.id.tv_admin_permission_user_used_personal_days);
        TextView tvTemporary = getView().findViewById(R.id.tv_admin_permission_user_used_incapacitation);
        TextView tvExtra = getView().findViewById(R.id.tv_admin_permission_user_used_extra_hours_compensation);
        TextView tvBenefit = getView().findViewById(R.id.tv_admin_permission_user_used_benefit);
        if (adminYearPermissions.userSelectedInfo.unusedHolidaysInfo.used > 0) {
            // Example: used 5 and total 22 give 5/22, and the colour span runs from index 0 up to
            // the slash, covering just the 5.
            String holidaysText = String.format("%d/%d", adminYearPermissions.userSelectedInfo
                            .unusedHolidaysInfo.used,
                    adminYearPermissions.userSelectedInfo.unusedHolidaysInfo.total);
            Spannable spannable = new SpannableString(holidaysText);
            spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), 0, holidaysText.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvHolidays.setText(spannable);
        } else {
            // With nothing used the text is 0/total, written in slate.
            tvHolidays.setText(String.format("0/%d", adminYearPermissions.userSelectedInfo.unusedHolidaysInfo.total));
            tvHolidays.setTextColor(getResources().getColor(R.color.slate));
        }
        // The personal days branch tests the used count while displaying used/total.
        if (adminYearPermissions.userSelectedInfo.unusedPersonalDaysInfo.used > 0) {
            String personalDaysText = String.format("%d/%d",adminYearPermissions.userSelectedInfo.
                            unusedPersonalDaysInfo.used,
                    adminYearPermissions.userSelectedInfo.unusedPersonalDaysInfo.total);
            Spannable spannable = new SpannableString(personalDaysText);
            spannable.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())), 0, personalDaysText.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPersonalDays.setText(spannable);
        } else {
            tvPersonalDays.setText(String.format("0/%d", adminYearPermissions.userSelectedInfo.unusedPersonalDaysInfo.total));
            tvPersonalDays.setTextColor(getResources().getColor(R.color.slate));
        }
        // Extra hours turn the extra hours colour when above zero, slate otherwise.
        if (adminYearPermissions.userSelectedInfo.extraHoursCompensationHours > 0d) {
            tvExtra.setTextColor(getResources().getColor(R.color.selected_ehc_icon_color));
        } else {
            tvExtra.setTextColor(getResources().getColor(R.color.slate));
        }
        // Locale.US keeps a dot as the decimal separator, so the suffix checks below can match.
        String hours = String.format(Locale.US, "%.2f", adminYearPermissions.userSelectedInfo.extraHoursCompensationHours);
        String hoursToOneNumber = String.format(Locale.US, "%.1f", adminYearPermissions.userSelectedInfo.extraHoursCompensationHours);

        // Drop trailing zeros of the decimal part
        if (hours.endsWith(".00")) {
            hours = hours.replace(".00", "");
        } else if (hours.equals(hoursToOneNumber + "0")) {
            hours = hoursToOneNumber;
        }
        // Examples of the shown value: 3.0 formats as 3.00 and becomes 3; 2.5 gives 2.50, which
        // equals 2.5 plus a trailing 0, and becomes 2.5; 1.25 stays 1.25.
        tvExtra.setText(hours);

        // Incapacitation, benefit and paid leave days each switch from slate to their own colour
        // when above zero, and then show the plain count.
        if (adminYearPermissions.userSelectedInfo.temporaryIncapacitationDays > 0) {
            tvTemporary.setTextColor(getResources().getColor(R.color.rosy_pink));
        } else {
            tvTemporary.setTextColor(getResources().getColor(R.color.slate));
        }
        tvTemporary.setText(String.valueOf(adminYearPermissions.userSelectedInfo.temporaryIncapacitationDays));

        if (adminYearPermissions.userSelectedInfo.socialSecurityBenefitsDays > 0) {
            tvBenefit.setTextColor(getResources().getColor(R.color.selected_benefit_icon_color));
        } else {
            tvBenefit.setTextColor(getResources().getColor(R.color.slate));
        }
        tvBenefit.setText(String.valueOf(adminYearPermissions.userSelectedInfo.socialSecurityBenefitsDays));

        if (adminYearPermissions.userSelectedInfo.paidLeavePermissionDays > 0) {
            // Paid leave days use a fixed colour literal instead of a colour resource.
            tvPaidLeave.setTextColor(Color.parseColor("#9dbe77"));
        } else {
            tvPaidLeave.setTextColor(getResources().getColor(R.color.slate));
        }
        tvPaidLeave.setText(String.valueOf(adminYearPermissions.userSelectedInfo.paidLeavePermissionDays));
    } else {
        getView().findViewById(R.id.la_admin_permission_user_used_days).setVisibility(View.GONE);
    }

}

/**
 * Calls downloadAndPreviewAndSave once per attached document with its URL and MIME type; an empty
 * documents list does nothing.
 */
private void downloadDocumentContent(final Permission permission) {
    for (final Document document : permission.documents) {
        downloadAndPreviewAndSave(document.url, document.type);
    }
}

/**
 * Both calendar callbacks required by OnDateSelectedListener have empty bodies.
 */
@Override
public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

}

@Override
public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

}

/**
 * Refresh hook from the base class: resets paging and reloads with the current filters.
 */
@Override
public void onRefresh() {
    super.onRefresh();
    mOffset = 0;
    mPermissions.clear();
    requestData();
}

/**
 * Overrides with an empty body and does not call super, so no base back-press behaviour runs from
 * here.
 */
@Override
public void onBackPressed() {
}
}
