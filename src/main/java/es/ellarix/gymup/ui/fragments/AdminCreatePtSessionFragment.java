/*
 * Dialog fragment that lets an administrator create a special session for a role. The
 * administrator picks the role (an AssignableUserToSpecialSession), a user of that role, a color
 * and start and end times, and may add a customer name and price; the session is then posted
 * through HttpClient.adminCreateSpecialSession. onCreateView wires every selector and fills the
 * role list, refreshUsers rebuilds the user and location options whenever the role changes, and
 * onViewCreated installs the color grid and starts requestColors. All choices live in fields
 * shared by the click handlers, and setCreatePtSessionButtonEnabled reruns after each change so
 * the create button is enabled only once the required ones are set. The caller hears
 * onSessionCreated or onClose through the listener, which is set to null after the close icon or a
 * successful create so onDismiss does not report again.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.AssignableUserToSpecialSession;
import es.ellarix.gymup.model.Color;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.adapter.ColorSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;
import es.ellarix.gymup.ui.views.TimeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminCreatePtSessionFragment extends BaseDialogFragment {


    /**
     * Receiver of the create and close events; set to null once one of them has been delivered
     * from the close icon or a successful response, which is how onDismiss knows not to send
     * onClose again.
     */
    CreateExpenseFragmentListener mListener;

    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private TextView mTvLocation;
    private TextView mTvColor;
    private TextView mTvPrice;
    private EditText mEtCustomerName;
    private EditText mEtPrice;
    private RecyclerView mRvColors;
    private TextView mTvColorArrow;
    private TextView mTvUser;
    private TextView mTvUserArrow;
    private TextView mTvRole;
    private TextView mTvRoleArrow;
    private TextView mTvLocationArrow;
    private CustomButton mBtCreatePtSession;

    private ViewGroup mVgColorHeader;
    private ViewGroup mVgColor;
    private ViewGroup mVgLocationOptions;
    private ViewGroup mVgLocation;
    private ViewGroup mVgUser;
    private ViewGroup mVgUserOptions;
    private ViewGroup mVgRole;
    private ViewGroup mVgRoleOptions;
    private TimeView mTimeStart;
    private TimeView mTimeEnd;
    private User mSelectedUser;
    /**
     * Role entry whose users and location fill the user and location lists; null until it is
     * chosen by location match, by being the single entry, or by a tap.
     */
    private AssignableUserToSpecialSession mSelectedRole;
    private Location mSelectedLocation;
    private List<AssignableUserToSpecialSession> mAssignableUsers;
    private View mVgLocationSelector;
    /**
     * Day of the session as handed to newInstance; it is parsed with the pattern yyyy-MM-dd for
     * the title and put in front of the picked times.
     */
    private String mDateStr;
    /**
     * Location id compared with each assignable entry's location to choose the role selected when
     * the dialog opens.
     */
    private int mLocationId;
    private ColorSelectorAdapter mColorAdapter;
    /**
     * Chosen color; set to the first fetched color by requestColors and changed by taps in the
     * color grid. It is required to enable the create button.
     */
    private Color mSelectedColor;
    /**
     * Colors last fetched by requestColors; while this is empty, a tap on the color row fetches
     * again instead of opening the grid.
     */
    private ArrayList<Color> colors = new ArrayList<>();
    /**
     * Start as the day followed by HH:mm, built by the start time listener; null until a start
     * time is picked, which keeps the button disabled.
     */
    private String mDateStart;
    /**
     * Rebuilt by refreshUsers and holding only the selected role's location.
     */
    private ArrayList<Location> locations = new ArrayList<>();
    /**
     * End counterpart of mDateStart, built the same way by the end time listener.
     */
    private String mDateEnd;


    private SharedPreferences sharedPreferences;

    /**
     * Builds the dialog and stores the day, location id, assignable entries and listener straight
     * into fields. The listener must not be null, because the close icon and a successful response
     * call it without a check. The entry list must not be null either, because onCreateView
     * iterates it and reads its size.
     */
    public static AdminCreatePtSessionFragment newInstance(String date, int locationId, List<AssignableUserToSpecialSession> assignableUsersToSpecialSession, CreateExpenseFragmentListener listener) {

        AdminCreatePtSessionFragment f = new AdminCreatePtSessionFragment();
        f.mListener = listener;
        f.mDateStr = date;
        f.mAssignableUsers = assignableUsersToSpecialSession;
        f.mLocationId = locationId;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for the entries, no view is inflated and null is
        // returned, so none of the setup below runs.
        if (closedAfterProcessEnd(mAssignableUsers))
            return null;
        View v = inflater.inflate(R.layout.fragment_admin_create_pt, container, false);
        this.mVgLocationSelector = v.findViewById(R.id.la_admin_create_pt_session_location_selector);

        ImageView ivClose = v.findViewById(R.id.iv_cancel_big);
        // After onClose the listener is cleared so a later onDismiss does not send onClose a
        // second time.
        ivClose.setOnClickListener(view -> {
            mListener.onClose(this);
            mListener = null;
        });
        mTimeStart = v.findViewById(R.id.time_admin_create_pt_session_start);
        mTimeEnd = v.findViewById(R.id.time_admin_create_pt_session_end);
        // Each time change rebuilds the full timestamp from the fixed day plus the picked hour and
        // minute; a time of 9:05 gives mDateStart as mDateStr followed by " 09:05".
        mTimeStart.setOnTimeChangeListener(calendar -> {
            mDateStart = mDateStr + " " + new SimpleDateFormat("HH:mm").format(calendar.getTime());
            setCreatePtSessionButtonEnabled();
        });
        mTimeEnd.setOnTimeChangeListener(calendar -> {
            mDateEnd = mDateStr + " " + new SimpleDateFormat("HH:mm").format(calendar.getTime());
            setCreatePtSessionButtonEnabled();
        });
        mTvLocationArrow = v.findViewById(R.id.tv_admin_create_pt_session_location_arrow);
        mRvColors = v.findViewById(R.id.rv_admin_create_pt_session_color_selector_options);

        mVgColorHeader = v.findViewById(R.id.la_admin_create_pt_session_color_header);
        // The header carries the principal color until requestColors or a tap in the grid tints it
        // with the chosen color.
        mVgColorHeader.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mTvColorArrow = v.findViewById(R.id.tv_admin_create_pt_session_color_arrow);

        mBtCreatePtSession = v.findViewById(R.id.bt_admin_create_pt_session_admin_create);
        // Reads the optional price, builds a client whose callbacks handle the response, then
        // sends the request with the current selections.
        mBtCreatePtSession.setOnClickListener(view -> {
            Double price;
            try {
                // An empty price field sends null. Text the filter let through but Double.valueOf
                // rejects shows a toast and ends the click without a request.
                price = mEtPrice.getText().length() > 0 ? Double.valueOf(mEtPrice.getText().toString()) : null;
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Precio no válido", Toast.LENGTH_LONG).show();
                return;
            }
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    // On success the progress dialog is left to the listener, while the failure
                    // branches below hide it before showing their dialog.
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The body must be a JSON object with a boolean "success"; a missing key
                        // or a body that is not JSON throws into the outer catch, which shows the
                        // generic error dialog.
                        if (json.getBoolean("success")) {
                            mListener.onSessionCreated(AdminCreatePtSessionFragment.this);
                            mListener = null;
                        } else {
                            showProgressDialog(false);
                            String title = getString(R.string.error);
                            String message = getString(R.string.error_creating_pt_session);
                            try {
                                // The server's first message under error.errors replaces the
                                // default text; if "error" or "errors" is absent, the resulting
                                // exception is caught and the default message is kept.
                                message = json.optJSONObject("error").optJSONArray("errors").optString(0);
                            } catch (Exception e) {
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(message)
                                    .setTitle(title)
                                    .setCancelable(false)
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
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.error_creating_pt_session)
                                .setTitle(R.string.error)
                                .setCancelable(false)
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
                    // The dialog is built inside a try, so any exception while creating or showing
                    // it is swallowed.
                    try {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(R.string.error_creating_pt_session)
                                .setTitle(R.string.error)
                                .setCancelable(false)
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
                    // Returns false, so the client is never told to abort this request.
                    return false;
                }
            });
            // The button is enabled only when a user, location, color and both times are set. A
            // user can only be picked from the selected role's list, and that pick is cleared on
            // every role change, so the role is set whenever a user is.
            client.adminCreateSpecialSession(mSelectedUser.id,
                    mSelectedRole.timetableRole.key,
                    mSelectedColor.id,
                    mDateStart,
                    mDateEnd,
                    mEtCustomerName.getText().toString(),
                    price,
                    mSelectedLocation.id);

        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCreatePtSession);

        mTvTitle = v.findViewById(R.id.tv_admin_create_pt_session_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvSubtitle = v.findViewById(R.id.tv_admin_create_pt_session_subtitle);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());

        mTvLocation = v.findViewById(R.id.tv_admin_create_pt_session_location);
        mTvColor = v.findViewById(R.id.tv_admin_create_pt_session_color);

        mVgColor = v.findViewById(R.id.la_admin_create_pt_session_color_selector);
        // Opening the color panel closes the location list first. If no colors have loaded, the
        // tap starts requestColors instead and leaves the grid's visibility unchanged, so a failed
        // or empty fetch is retried by tapping again.
        mVgColor.setOnClickListener(view -> {
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgLocationOptions.setVisibility(View.GONE);
            if (colors.size() > 0) {
                if (mRvColors.getVisibility() == View.GONE) {
                    mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                    mRvColors.setVisibility(View.VISIBLE);
                } else {
                    mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mRvColors.setVisibility(View.GONE);
                }
            } else {
                requestColors();
            }
        });

        mVgLocationOptions = v.findViewById(R.id.la_admin_create_pt_session_location_selector_options);
        mVgLocation = v.findViewById(R.id.la_admin_create_pt_session_location_selector);
        // Mirror of the color row: it closes the color grid, then toggles the location list and
        // its arrow.
        mVgLocation.setOnClickListener(view -> {
            mTvColorArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mRvColors.setVisibility(View.GONE);
            if (mVgLocationOptions.getVisibility() == View.GONE) {
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgLocationOptions.setVisibility(View.VISIBLE);
            } else {
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgLocationOptions.setVisibility(View.GONE);
            }
        });

        mEtCustomerName = v.findViewById(R.id.et_admin_create_pt_session_customer);
        mEtPrice = v.findViewById(R.id.et_admin_create_pt_session_price);

        mTvPrice = v.findViewById(R.id.tv_admin_create_pt_session_price);
        // Limits the price to amounts of zero or more with at most two decimal places, as enforced
        // by MoneyValueFilter.
        mEtPrice.setFilters(new InputFilter[]{new MoneyValueFilter(0, Double.MAX_VALUE)});

        // Neither the customer name nor the price is part of the enable check, but each edit
        // reruns it.
        mEtCustomerName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                setCreatePtSessionButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        mEtPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                setCreatePtSessionButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });


        mTvRole = v.findViewById(R.id.tv_admin_create_pt_session_role);
        mTvRoleArrow = v.findViewById(R.id.tv_admin_create_pt_session_role_arrow);
        mVgRole = v.findViewById(R.id.la_admin_create_pt_session_role_selector);
        mVgRoleOptions = v.findViewById(R.id.la_admin_create_pt_session_role_options);
        mTvUser = v.findViewById(R.id.tv_admin_create_pt_session_user);
        mTvUserArrow = v.findViewById(R.id.tv_admin_create_pt_session_user_arrow);
        mVgUser = v.findViewById(R.id.la_admin_create_pt_session_user_selector);
        mVgUserOptions = v.findViewById(R.id.la_admin_create_pt_session_user_selector_options);

        // Closes the user list before toggling the role list and its arrow.
        mVgRole.setOnClickListener(view -> {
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
        mVgUser.setOnClickListener(view -> {
            if (mVgUserOptions.getVisibility() == View.GONE) {
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgUserOptions.setVisibility(View.VISIBLE);
            } else {
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgUserOptions.setVisibility(View.GONE);
            }
        });


        // The entry whose location matches mLocationId is preselected, with its title, button text
        // and user list set up; a later match replaces an earlier one. Every entry gets an option
        // row in the role list.
        for (AssignableUserToSpecialSession assignableUserToSpecialSession : mAssignableUsers) {
            if(assignableUserToSpecialSession.location.id == mLocationId) {
                try {
                    // The title shows the role name and the weekday name of mDateStr; if the day
                    // cannot be parsed as yyyy-MM-dd, the stack trace is printed and the title
                    // keeps its previous text.
                    mTvTitle.setText(String.format(getString(R.string.create_session_title), assignableUserToSpecialSession.timetableRole.name, new SimpleDateFormat("EEEE").format(new SimpleDateFormat("yyyy-MM-dd").parse(mDateStr))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mBtCreatePtSession.setText(String.format(getString(R.string.create_role_session), assignableUserToSpecialSession.timetableRole.name));
                mTvRole.setText(assignableUserToSpecialSession.timetableRole.name.toUpperCase());
                mTvRole.setTextColor(getResources().getColor(R.color.slate, null));
                mTvUser.setText(R.string.select_user);
                mSelectedRole = assignableUserToSpecialSession;
                mSelectedUser = null;
                refreshUsers();
            }
            TimetableRole role = assignableUserToSpecialSession.timetableRole;
            ViewGroup root = null;
            ViewGroup optionsGroup = mVgRoleOptions;
            // With a null root, inflate returns the new row itself and the attachToRoot flag has
            // no effect, so the row is added to the role list below.
            View view = inflater.inflate(R.layout.item_role, root, true);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            tvName.setText(role.name);
            try {
                // role.icon names a string resource looked up by name. An unknown name yields id
                // 0, getString then throws, and the catch leaves the icon text as inflated.
                String resource = getString(getResources().getIdentifier(role.icon, "string", getActivity().getPackageName()));
                TextView tvIcon = view.findViewById(R.id.tv_icon);
                tvIcon.setText(Html.fromHtml(resource));
            } catch (Exception e) {
                e.printStackTrace();
            }

            view.setTag(assignableUserToSpecialSession);
            optionsGroup.addView(view);
            // Choosing a role updates the title and button text, collapses both lists, clears the
            // picked user and rebuilds the user list for the new role. It then rechecks the
            // button, which stays disabled until a user is picked.
            view.setOnClickListener(optionView -> {
                AssignableUserToSpecialSession selectedRole = (AssignableUserToSpecialSession) optionView.getTag();
                try {
                    mTvTitle.setText(String.format(getString(R.string.create_session_title), selectedRole.timetableRole.name, new SimpleDateFormat("EEEE").format(new SimpleDateFormat("yyyy-MM-dd").parse(mDateStr))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mBtCreatePtSession.setText(String.format(getString(R.string.create_role_session), selectedRole.timetableRole.name));
                mVgRoleOptions.setVisibility(View.GONE);
                mTvRole.setText(selectedRole.timetableRole.name.toUpperCase());
                mTvRole.setTextColor(getResources().getColor(R.color.slate, null));
                mTvRoleArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mTvUser.setText(R.string.select_user);
                this.mSelectedRole = (AssignableUserToSpecialSession) optionView.getTag();
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgUserOptions.setVisibility(View.GONE);
                mSelectedUser = null;
                refreshUsers();
                setCreatePtSessionButtonEnabled();
            });
        }

        // With a single entry the role row is hidden and that entry becomes the role, even if its
        // location did not match mLocationId.
        if(mAssignableUsers.size() == 1) {
            this.mVgRole.setVisibility(View.GONE);
            mSelectedRole = mAssignableUsers.get(0);
        }
        else {
            this.mVgRole.setVisibility(View.VISIBLE);
        }


        // Fills the user and location options for whatever role was chosen above; with no role
        // chosen, the user list stays empty.
        refreshUsers();

        return v;
    }

    /**
     * Rebuilds the user options from the selected role, then the location options, so it must run
     * after every role change. Existing rows are removed first so repeated calls do not stack
     * duplicates.
     */
    private void refreshUsers() {
        List<User> users = new ArrayList<>();
        if (this.mSelectedRole != null) {
            users = this.mSelectedRole.users;
        }
        mVgUserOptions.removeAllViews();
        for (User user : users) {
            ViewGroup root = null;
            boolean attachToRoot = true;
            View view = getLayoutInflater().inflate(R.layout.item_user, root, attachToRoot);
            TextView tvName = (TextView) view.findViewById(R.id.tv_item_user_name);
            tvName.setText(user.fullname);
            ImageView ivAvatar = (ImageView) view.findViewById(R.id.iv_item_user_avatar);
            // Picasso loads each avatar asynchronously and shows the default staff image while
            // loading and when loading fails.
            Picasso.get()
                    .load(user.full_avatar_url)
                    .placeholder(R.drawable.staff_default_user)
                    .error(R.drawable.staff_default_user)
                    .into(ivAvatar);
            view.setTag(user);
            mVgUserOptions.addView(view);
            // Picking a user stores it, collapses the list, shows the name and rechecks the
            // button.
            view.setOnClickListener(optionView -> {
                mSelectedUser = (User) optionView.getTag();
                mVgUserOptions.setVisibility(View.GONE);
                mTvUser.setText(mSelectedUser.fullname);
                mTvUser.setTextColor(getResources().getColor(R.color.slate, null));
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                setCreatePtSessionButtonEnabled();
            });
        }

        // Only the selected role's location goes into the list, so it holds zero or one entry.
        // With one entry, that location becomes the selection and its row is hidden; the selector
        // is shown only for two or more.
        this.locations = new ArrayList<>();
        if (this.mSelectedRole != null) {
            this.locations.add(this.mSelectedRole.location);
        }

        this.mVgLocationSelector.setVisibility(locations.size() >= 2 ? View.VISIBLE : View.GONE);
        if (this.locations.size() == 1) {
            this.mSelectedLocation = this.locations.get(0);
            this.mVgLocation.setVisibility(View.GONE);
        }

        // Location rows are rebuilt the same way as user rows; a tap selects that location, shows
        // its name and collapses the list.
        mVgLocationOptions.removeAllViews();
        for (int i = 0; i < this.locations.size(); i++) {
            Location location = this.locations.get(i);
            ViewGroup optionsGroup = mVgLocationOptions;
            ViewGroup root = null;
            boolean attachToRoot = true;
            View vLocation = getLayoutInflater().inflate(R.layout.item_location, root, attachToRoot);
            TextView tvNameLocation = (TextView) vLocation.findViewById(R.id.tv_name);
            tvNameLocation.setText(location.name);
            vLocation.setTag(location);
            optionsGroup.addView(vLocation);
            vLocation.setOnClickListener(view1 -> {
                mSelectedLocation = (Location) view1.getTag();
                mVgLocationOptions.setVisibility(View.GONE);
                mTvLocation.setText(mSelectedLocation.name);

                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            });
        }

        // Repeats the single-entry rule from onCreateView, so with one entry the role is set back
        // to it on every refresh.
        if(mAssignableUsers.size() == 1) {
            mSelectedRole = mAssignableUsers.get(0);
        }
    }

    /**
     * Fetches the color palette. On a success response, the list is replaced, the first color
     * becomes the selection and tints the header, and the adapter receives the new list. A failed
     * request changes nothing. Once the body parses as JSON, colors is reset, so a response
     * without success, or one that fails partway, leaves it empty or partial.
     */
    private void requestColors() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    colors = new ArrayList<>();
                    if (json.getBoolean("success")) {
                        JSONArray colorsJSON = json.getJSONArray("colors");
                        // Each entry needs an int "id" and a string "hex"; a missing key ends the
                        // loop in the catch, keeping the colors read so far but skipping the
                        // selection and the adapter update.
                        for (int i = 0; i < colorsJSON.length(); i++) {
                            Color color = new Color();
                            JSONObject colorJSON = colorsJSON.getJSONObject(i);
                            color.id = colorJSON.getInt("id");
                            color.hex = colorJSON.getString("hex");
                            color.selected = false;
                            colors.add(color);
                        }
                        if (colors.size() > 0) {
                            mSelectedColor = colors.get(0);
                            mSelectedColor.selected = true;
                            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; other
                            // text throws and ends in the catch below.
                            mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
                        }
                        mColorAdapter.setList(colors);
                    }
                } catch (Exception e) {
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
        httpClient.colors();
    }

    /**
     * The button needs a user, a location, a color and both times. The role is implied by the
     * user, and the customer name and price are optional.
     */
    private void setCreatePtSessionButtonEnabled() {
        boolean enabled = mSelectedUser != null
                && mSelectedLocation != null
                && mSelectedColor != null
                && !TextUtils.isEmpty(mDateStart)
                && !TextUtils.isEmpty(mDateEnd);
        mBtCreatePtSession.setEnabled(enabled);
    }

    /**
     * Callbacks to the caller: onSessionCreated after the server reports success, and onClose from
     * the close icon or from onDismiss while the listener is still set.
     */
    public interface CreateExpenseFragmentListener {
        void onSessionCreated(AdminCreatePtSessionFragment fragment);

        void onClose(AdminCreatePtSessionFragment dialogFragment);
    }

    /**
     * Reports onClose for any dismissal, but only while the listener is still set, so a close
     * already reported or a completed create gets no second callback.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentManager fm = getParentFragmentManager();
        if (fm != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the dialog from sending its
        // dismiss event while the view is torn down, so onDismiss does not report a close then.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Whole amounts drop the decimals and others keep two: 12.0 gives "12" and 12.5 gives "12.50".
     * Both go through String.format with the default locale, so the decimal mark follows the
     * device locale.
     */
    private String formatAmount(double amount) {
        long rounded = (long) amount;
        if (amount == rounded) {
            return String.format("%d", rounded);
        } else {
            return String.format("%.2f", amount);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Colors appear in a five-column grid. Nested scrolling is off so the grid moves with its
        // parent, and up to 12 off-screen item views are kept cached.
        mRvColors.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mRvColors.setHasFixedSize(true);
        mRvColors.setNestedScrollingEnabled(false);
        mRvColors.setItemViewCacheSize(12);

        // A tap in the grid selects the color, marks as selected every color whose hex equals the
        // chosen one, and redraws the grid. It then closes the grid by replaying a tap on the
        // color row, tints the header and rechecks the button.
        this.mColorAdapter = new ColorSelectorAdapter(new ArrayList<>(), color -> {
            mSelectedColor = color;
            for (Color c : this.colors) {
                c.selected = c.hex.equals(mSelectedColor.hex);
            }
            mColorAdapter.notifyDataSetChanged();

            if (mRvColors.getVisibility() == View.VISIBLE) {
                // performClick runs the color row's listener; colors is not empty at this point,
                // so it toggles the open grid closed and resets the location arrow.
                mVgColor.performClick();
            }
            mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
            setCreatePtSessionButtonEnabled();
        });
        mRvColors.setAdapter(mColorAdapter);
        // The adapter must exist before requestColors runs, because a successful response hands
        // its list to mColorAdapter.
        requestColors();
        // Sets the initial button state; no user is picked yet, so it starts disabled.
        setCreatePtSessionButtonEnabled();
    }

    /**
     * Input filter for Money value entered in text field
     */
    static class MoneyValueFilter extends DigitsKeyListener {
        // maximum decimal digits
        private int digits = 2;

        double min;
        double max;


        /**
         * Built as a DigitsKeyListener with no sign and with a decimal point allowed; min and max
         * bound the value only when max is positive.
         */
        public MoneyValueFilter(double min, double max) {
            super(false, true);
            this.min = min;
            this.max = max;
        }

        /**
         * Changes how many decimals the filter allows after the point; the default is two.
         */
        public void setDigits(int d) {
            digits = d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // The superclass drops every character except digits and a single '.', so the checks
            // below only ever see digits and at most one '.'.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            // length 0 means "deleting" so we need nothing to do
            int len = end - start;
            if (len == 0) {
                return source;
            }

            int destLength = dest.length();
            // find the position of the decimal .
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    // being here means, that a number has
                    // been inserted after the dot
                    // check if the amount of digits is right
                    double value = Double.parseDouble(dest.toString() + source.toString());
                    if (max > 0 && !isInRange(min, max, value)) {
                        return "";
                    }
                    // Counts the digits that would follow the point: those already after it plus
                    // the new ones. With dest "12.3", the point at index 2 and one digit typed at
                    // the end, 4 - 3 + 1 = 2 is accepted; typing again on "12.34" gives 5 - 3 + 1
                    // = 3 and is rejected.
                    return (destLength - (i + 1) + len > digits)
                            ? ""
                            : new SpannableStringBuilder(source, start, end);
                }
            }

            for (int i = start; i < end; ++i) {
                // A point typed in front of existing digits puts every digit after the cursor
                // behind it. With dest "1234", the cursor after the first digit and "." typed, (4
                // - 1) + (1 - 1) = 3 exceeds two, so the point is rejected.
                if (source.charAt(i) == '.') {
                    // being here means, dot has been inserted
                    // check if the amount of digits is right
                    if ((destLength - dend) + (end - (i + 1)) > digits)
                        return "";
                    else
                        break;
                }
            }

            // The value checked is the current text with the new characters appended at its end.
            // Text that is no number, such as a lone ".", is rejected. The range check is skipped
            // whenever max is not positive.
            double value;
            try {
                value = Double.parseDouble(dest.toString() + source.toString());
            } catch (NumberFormatException e) {
                return "";
            }
            if (max > 0 && !isInRange(min, max, value)) {
                return "";
            }
            return new SpannableStringBuilder(source, start, end);
        }

        /**
         * Accepts the bounds in either order, and the ends count as inside: isInRange(0, 100, 50)
         * and isInRange(100, 0, 50) are both true.
         */
        private boolean isInRange(double a, double b, double c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
