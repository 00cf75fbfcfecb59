/*
 * Builds a dialog where an admin edits or deletes one PT session. The dialog is prefilled from the
 * session: start and end times, customer name, price, a location list read from the stored user
 * profile and a grid of colors fetched from the server. Each edit sets mModified and re-checks
 * whether the update button can be enabled. The update and delete buttons send HttpClient requests
 * whose JSON replies either notify the listener or show an error. onCreateView must run before
 * onViewCreated, which creates the color adapter that requestColors fills. The listener is cleared
 * after it is notified, so onDismiss does not call it a second time.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Color;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.adapter.ColorSelectorAdapter;
import es.ellarix.gymup.ui.adapter.OnColorSelectorListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;
import es.ellarix.gymup.ui.views.TimeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The session, the day string and the listener must be set through newInstance before the view is
 * created, because onCreateView reads mSession and mDateStr straight away.
 */
public class AdminUpdatePtSessionFragment extends BaseDialogFragment {

    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private TextView mTvColorArrow;
    private TextView mTvLocationArrow;
    private ViewGroup mVgColorHeader;

    private ViewGroup mVgLocationOptions;
    /**
     * Filled from the stored user profile in onCreateView and never null after that, even when
     * parsing fails.
     */
    private ArrayList<Location> locations;
    /**
     * The session being edited. Its id, times, color hex, location name, client name and price
     * seed the form.
     */
    private Session mSession;
    private CustomButton mBtUpdatePtSession;
    private Button mBtDeletePtSession;
    private TextView mTvLocation;
    private TextView mTvColor;
    private ViewGroup mVgLocation;
    private EditText mEtCustomerName;
    private EditText mEtPrice;
    private TextView mTvPrice;
    /**
     * Becomes true on the first user edit. The update button stays disabled until then, even when
     * every field is valid.
     */
    private boolean mModified;
    private TimeView mTimeStart;
    private TimeView mTimeEnd;
    private ViewGroup mVgColor;
    private RecyclerView mRvColors;
    private ColorSelectorAdapter mColorAdapter;
    /**
     * The chosen color, matched from the session's hex when colors load or set by a tap in the
     * grid. The update button requires it to be non-null.
     */
    private Color mSelectedColor;
    /**
     * Starts empty, so a tap on the color header before any colors arrive triggers a new request
     * instead of opening an empty grid.
     */
    private ArrayList<Color> colors;
    /**
     * Null when no stored location name matches the session and more than one location exists. It
     * is sent as a null location id in that case.
     */
    private Location mSelectedLocation;
    private SharedPreferences sharedPreferences;
    /**
     * The session's day as "yyyy-MM-dd" text. The title parses it with that pattern, and edited
     * times are appended to it.
     */
    private String mDateStr;

    /**
     * The start sent to the server as "yyyy-MM-dd HH:mm". It is first formatted from the session,
     * then rebuilt from mDateStr whenever the start picker changes.
     */
    private String mDateStart;

    private String mDateEnd;

    /**
     * The session, day and listener are kept in fields, not in an arguments Bundle, so a fragment
     * recreated by the system would have none of them.
     */
    public static AdminUpdatePtSessionFragment newInstance(Session session, String dateStr, AdminUpdateExpenseFragmentListener listener) {
        final AdminUpdatePtSessionFragment f = new AdminUpdatePtSessionFragment();
        f.mListener = listener;
        f.mSession = session;
        f.mDateStr = dateStr;
        return f;
    }

    AdminUpdateExpenseFragmentListener mListener;

    /**
     * Runs before newInstance sets any fields, so only state that does not depend on the session
     * is set here.
     */
    public AdminUpdatePtSessionFragment() {
        colors = new ArrayList<Color>();
        mModified = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true, no view is returned, so Android skips
        // onViewCreated and none of the setup below runs.
        if (closedAfterProcessEnd(mSession))
            return null;
        View rootView = inflater.inflate(R.layout.fragment_update_pt, container, false);
        // Clearing the listener after onClose keeps onDismiss from calling onClose again.
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onClose(this);
            mListener = null;
        });

        mTimeStart = (TimeView) rootView.findViewById(R.id.time_update_pt_session_start);
        mTimeEnd = (TimeView) rootView.findViewById(R.id.time_update_pt_session_end);

        // The pickers get full Calendar values, while the strings keep both the date and time
        // parts, so an unedited session is sent back with its own start and end.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mDateStart = formatter.format(mSession.start);
        mDateEnd = formatter.format(mSession.end);
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.setTime(mSession.start);
        cEnd.setTime(mSession.end);
        mTimeStart.setmTime(cStart);
        mTimeEnd.setmTime(cEnd);
        // An edited time keeps only the picker's hours and minutes, joined to mDateStr. A start of
        // 09:30 becomes mDateStr + " 09:30", whatever day the picker's Calendar carries.
        mTimeStart.setOnTimeChangeListener(cal -> {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            mDateStart = mDateStr + " " + format.format(cal.getTime());
            mModified = true;
            setUpdatePtSessionButtonEnabled();
        });
        mTimeEnd.setOnTimeChangeListener(cal -> {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            mDateEnd = mDateStr + " " + format.format(cal.getTime());
            mModified = true;
            setUpdatePtSessionButtonEnabled();
        });

        mTvLocationArrow = rootView.findViewById(R.id.tv_update_pt_session_location_arrow);

        mRvColors = rootView.findViewById(R.id.rv_update_pt_session_color_selector_options);
        mVgColorHeader = rootView.findViewById(R.id.la_update_pt_session_color_header);
        mVgColorHeader.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvColorArrow = rootView.findViewById(R.id.tv_update_pt_session_color_arrow);
        mBtDeletePtSession = rootView.findViewById(R.id.bt_update_pt_session_delete);

        mBtUpdatePtSession = rootView.findViewById(R.id.bt_update_pt_session_update);
        // Parses the price, then sends every form field in one update request. Nothing is sent if
        // the price text cannot be parsed.
        mBtUpdatePtSession.setOnClickListener((v) -> {
            Double price;
            try {
                // An empty field gives a null price. Text that Double.valueOf rejects, such as a
                // lone ".", shows a toast and stops here before any request.
                price = mEtPrice.getText().length() > 0 ? Double.valueOf(mEtPrice.getText().toString()) : null;
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Precio no válido", Toast.LENGTH_LONG).show();
                return;
            }
            // shouldAbort always returns false, so the request is never cancelled by this
            // listener. The progress dialog is shown on start and hidden on every error path.
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {

                @Override
                public boolean shouldAbort() {
                    return false;
                }

                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        // A reply without a boolean "success" key throws and is handled by the
                        // outer catch, which shows the generic save error.
                        if (data.getBoolean("success")) {
                            mListener.onSessionUpdated(AdminUpdatePtSessionFragment.this);
                            mListener = null;
                        } else {
                            showProgressDialog(false);
                            String error = "Error guardando jornada pt";
                            try {
                                // Takes the first message from error.errors. If the reply has no
                                // "error" object or "errors" array, the resulting
                                // NullPointerException is ignored and the default text stays.
                                error = data.optJSONObject("error").optJSONArray("errors").optString(0);
                            } catch (Exception ignored) {
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(error)
                                    .setTitle("Error")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    } catch (Exception e) {
                        // Reached when the body is not valid JSON or lacks "success". The generic
                        // dialog replaces any detail from the server.
                        showProgressDialog(false);
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("Error guardando sesión PT")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }

                @Override
                public void requestDidFailed(String response) {
                    // The toast is wrapped so that an exception from building it does not escape
                    // the network callback.
                    showProgressDialog(false);
                    try {
                        Toast.makeText(getContext(), "Error creando sesión PT", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            });
            // Session ids carry a "ts_" prefix that the server id lacks. A non-numeric remainder
            // makes Integer.valueOf throw. mSelectedColor is non-null here because the button is
            // enabled only when a color is selected. An empty price, or no location, is sent as null.
            client.adminUpdateSpecialSession(Integer.valueOf(mSession.id.replace("ts_", "")),
                    mSelectedColor.id,
                    mDateStart,
                    mDateEnd,
                    mEtCustomerName.getText().toString(),
                    price,
                    mSelectedLocation == null ? null : mSelectedLocation.id
            );
        });
        // Deletion uses the same reply handling as the update, and success also reports through
        // onSessionUpdated, so the listener gets one callback for both outcomes.
        mBtDeletePtSession.setOnClickListener((v) -> {
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {

                @Override
                public boolean shouldAbort() {
                    return false;
                }

                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        if (data.getBoolean("success")) {
                            mListener.onSessionUpdated(AdminUpdatePtSessionFragment.this);
                            mListener = null;
                        } else {
                            showProgressDialog(false);
                            String error = "Error eliminando jornada pt";
                            try {
                                error = data.optJSONObject("error").optJSONArray("errors").optString(0);
                            } catch (Exception ignored) {
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(error)
                                    .setTitle("Error")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    } catch (Exception e) {
                        showProgressDialog(false);
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("Error eliminando sesión PT")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }

                @Override
                public void requestDidFailed(String response) {
                    showProgressDialog(false);
                    try {
                        Toast.makeText(getContext(), "Error eliminando sesión PT", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            });
            // The server id is derived as in the update call: strip "ts_" and parse the rest as an
            // integer.
            client.adminDestroySpecialSession(Integer.valueOf(mSession.id.replace("ts_", "")));
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtUpdatePtSession);


        mTvTitle = (CustomTextView) rootView.findViewById(R.id.tv_update_pt_session_title);
        try {
            // The title shows the weekday name of mDateStr in the default locale. If the parse
            // fails, the title keeps its layout text.
            mTvTitle.setText(String.format(getString(R.string.create_pt_title), new SimpleDateFormat("EEEE").format(new SimpleDateFormat("yyyy-MM-dd").parse(mDateStr))));
        } catch (Exception ignore) {
        }
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvSubtitle = (CustomTextView) rootView.findViewById(R.id.tv_update_pt_session_subtitle);


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        try {
            JSONArray arr = new JSONArray();
            try {
                // Reads the auto-manageable locations of the first employee profile in the stored
                // "user_profiles" JSON. Any missing key leaves arr empty, so no locations are
                // listed.
                arr = new JSONObject(sharedPreferences.getString("user_profiles", "{}")).getJSONObject("employee").getJSONArray("employee_profiles")
                        .getJSONObject(0).getJSONObject("profile").getJSONObject("employee").getJSONArray("auto_manageable_locations");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Created before the loop, so an entry that fails to parse leaves the list with the
            // entries read before it, not null.
            locations = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject data = arr.getJSONObject(i);
                Location location = new Location();
                location.name = data.getString("name");
                location.id = data.getInt("id");
                // Locations are matched to the session by name, not id. If names repeat, the last
                // matching entry wins.
                if (location.name.equals(mSession.autoPtLocationName)) {
                    mSelectedLocation = location;
                }
                locations.add(location);
            }
        } catch (Exception ignore) {
        }

        mTvLocation = rootView.findViewById(R.id.tv_update_pt_session_location);
        mTvColor = rootView.findViewById(R.id.tv_update_pt_session_color);
        ViewGroup mVgLocationSelector = rootView.findViewById(R.id.la_update_pt_session_location_selector);
        // The selector is shown only for two or more locations. With one, that location is used
        // silently, and with none the update sends a null location.
        mVgLocationSelector.setVisibility(locations.size() >= 2 ? View.VISIBLE : View.GONE);
        if (locations.size() == 1 && mSelectedLocation == null) {
            // only one managed location and none selected: select it
            mSelectedLocation = locations.get(0);
        }
        for (int i = 0; i < locations.size(); i++) {
            final Location location = locations.get(i);

            ViewGroup mVgOptions = (ViewGroup) rootView.findViewById(R.id.la_update_pt_session_location_selector_options);
            // Each row carries its Location as a tag, so the shared click handler gets the chosen
            // item from the view.
            final View locationOption = inflater.inflate(R.layout.item_location, null, true);
            ((TextView) locationOption.findViewById(R.id.tv_name)).setText(location.name);
            locationOption.setTag(location);
            mVgOptions.addView(locationOption);
            // mVgLocationOptions is assigned further down, but this handler only runs on a click,
            // after onCreateView has finished, so the field is set by then.
            locationOption.setOnClickListener((v) -> {
                Location loc = (Location) v.getTag();
                mSelectedLocation = loc;
                mModified = true;
                setUpdatePtSessionButtonEnabled();
                mVgLocationOptions.setVisibility(View.GONE);
                mTvLocation.setText(loc.name);
                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            });
        }

        mVgColor = rootView.findViewById(R.id.la_update_pt_session_color_selector);
        // Opening the color area always closes the location list first, so at most one picker is
        // expanded.
        mVgColor.setOnClickListener((v) -> {
            mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            mVgLocationOptions.setVisibility(View.GONE);

            // If no colors are loaded yet (for example, the first fetch failed or returned success
            // false), the tap fetches them instead of toggling.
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

        // Looked up a second time here for the handlers. It is the same container the location
        // rows were added to.
        mVgLocationOptions = (ViewGroup) rootView.findViewById(R.id.la_update_pt_session_location_selector_options);
        mVgLocation = (ViewGroup) rootView.findViewById(R.id.la_update_pt_session_location_selector);
        // Mirror of the color header toggle: it closes the color grid, then flips the location
        // list between shown and hidden and updates the arrow to match.
        mVgLocation.setOnClickListener((v) -> {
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


        mEtCustomerName = rootView.findViewById(R.id.et_update_pt_session_customer);
        // The fields are prefilled before their TextWatchers are added below, so filling them does
        // not set mModified.
        mEtCustomerName.setText(mSession.autoPtClientName);
        mEtPrice = rootView.findViewById(R.id.et_update_pt_session_price);
        mTvPrice = (TextView) rootView.findViewById(R.id.tv_update_pt_session_price);
        // A stored price of 0.0 leaves the field empty. An unchanged empty field is then sent as a
        // null price.
        if (mSession.autoPtPrice != null && mSession.autoPtPrice != 0.0) {
            mEtPrice.setText(String.valueOf(mSession.autoPtPrice));
        }
        // The filter is installed after the prefill, so it checks only what the user types, not
        // the stored price.
        mEtPrice.setFilters(new InputFilter[]{new MoneyValueFilter(0.0, Double.MAX_VALUE)});

        // Any change to the customer name, including clearing it, counts as a modification. The
        // name itself is never required to enable the button.
        mEtCustomerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModified = true;
                setUpdatePtSessionButtonEnabled();
            }
        });
        mEtPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModified = true;
                setUpdatePtSessionButtonEnabled();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated() {
    }

    /**
     * Fetches the color palette and rebuilds the colors list. Failures and replies with success
     * false are ignored silently, leaving the grid empty until the header is tapped again.
     */
    private void requestColors() {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    // The list is replaced before "success" is checked, so a false reply empties
                    // colors, and the next header tap retries the request.
                    colors = new ArrayList<Color>();
                    if (data.getBoolean("success")) {
                        JSONArray arr = data.getJSONArray("colors");
                        for (int i = 0; i < arr.length(); i++) {
                            Color color = new Color();
                            JSONObject colorJson = arr.getJSONObject(i);
                            color.id = colorJson.getInt("id");
                            color.hex = colorJson.getString("hex");
                            color.selected = false;

                            // The session's color is matched by exact hex string. The match marks
                            // the color selected and tints the header, but leaves mModified false.
                            if (color.hex.equals(mSession.color)) {
                                mSelectedColor = color;
                                mSelectedColor.selected = true;
                                mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
                            }

                            colors.add(color);
                        }
                        // mColorAdapter is created in onViewCreated before the first call to this
                        // method, so it is non-null whenever a reply arrives.
                        mColorAdapter.setList(colors);
                        setUpdatePtSessionButtonEnabled();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void requestDidFailed(String response) {
            }
        });
        client.colors();
    }

    private void setUpdatePtSessionButtonEnabled() {
        // Needs all four conditions. For example, after load with the session's color matched but
        // no edits, mModified is false and the button stays disabled. Changing the end time then
        // enables it.
        mBtUpdatePtSession.setEnabled(mModified && mSelectedColor != null && !TextUtils.isEmpty(mDateStart) && !TextUtils.isEmpty(mDateEnd));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentManager fm = getParentFragmentManager();
        // mListener is null here after the close button or a successful request, so onClose
        // reaches the listener at most once per dialog.
        if (fm != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog's view teardown
        // from posting a dismiss, so the dialog survives a configuration change.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }


    /**
     * Format amount for display. If integer, then show as integer. Otherwise shows
     * as double with 2 digits beyond the decimal point.
     */
    private String formatAmount(double amount) {
        // The cast tests for a whole number: 12.0 gives "12" and 12.5 gives "12.50". String.format
        // uses the default locale, so the decimal separator can be a comma.
        if (amount == (long) amount)
            return String.format("%d", (long) amount);
        else
            return String.format("%.2f", amount);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has assigned mRvColors. The adapter is built here and the colors
        // are requested only once it exists.
        super.onViewCreated(view, savedInstanceState);
        // Set layout manager
        mRvColors.setLayoutManager(new GridLayoutManager(getContext(), 5));
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRvColors.setHasFixedSize(true);
        // This will fix jittery scroll in RecyclerView inside NestedScrollView
        mRvColors.setNestedScrollingEnabled(false);
        // Cache more items for smoother scrolling
        mRvColors.setItemViewCacheSize(12);
        // Create adapter for RecyclerView
        mColorAdapter = new ColorSelectorAdapter(new ArrayList<>(), new OnColorSelectorListener() {
            // A tap replaces the selection by hex equality, so every color with the same hex is
            // marked selected.
            @Override
            public void onItemSelected(Color color) {
                mModified = true;
                mSelectedColor = color;
                for (Color item : colors) {
                    item.selected = item.hex.equals(mSelectedColor.hex);
                }
                mColorAdapter.notifyDataSetChanged();
                if (mRvColors.getVisibility() == View.VISIBLE) {
                    // The performClick runs the header's toggle handler, which hides the grid and
                    // also collapses the location list.
                    mVgColor.performClick();
                }
                mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
                setUpdatePtSessionButtonEnabled();
            }
        });
        mRvColors.setAdapter(mColorAdapter);

        // The first colors request, which matches the session's color. The enable check right
        // after uses the state from before the reply, since the request only starts here.
        requestColors();
        setUpdatePtSessionButtonEnabled();
    }

    /**
     * Receives close and update events from this fragment.
     */
    public interface AdminUpdateExpenseFragmentListener {

        /**
         * Called when the dialog closes without a successful request: from the close icon, or from
         * onDismiss if the listener is still set.
         */
        void onClose(AdminUpdatePtSessionFragment fragment);

        /**
         * Called after a successful update and after a successful delete alike. The fragment
         * clears its listener right after.
         */
        void onSessionUpdated(AdminUpdatePtSessionFragment fragment);

    }

    /**
     * Limits typed text to a non-negative decimal with at most `digits` decimals and a value
     * between min and max. It returns "" to reject an edit and the kept characters to accept it.
     */
    static class MoneyValueFilter extends DigitsKeyListener {
        /**
         * The number of decimal places allowed. setDigits changes it, and all checks in filter use
         * it.
         */
        private int digits = 2;

        double min;
        double max;

        public MoneyValueFilter(double min, double max) {
            // No sign and a decimal point allowed, so the parent filter already drops minus signs
            // and other non-digit characters before the checks below.
            super(false, true);
            this.min = min;
            this.max = max;
        }

        public void setDigits(int d) {
            digits = d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The parent returns null when it accepts the input unchanged, or a cleaned sequence
            // that then replaces source for the checks below.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start;

            // if deleting, source is empty
            // and deleting can't break anything
            if (len == 0) {
                return source;
            }

            int dlen = dest.length();

            // Find the position of the decimal .
            for (int i = 0; i < dstart; i++) {
                // The dot is before the cursor, so the new characters go into the decimals. With
                // dest "12.3" and "4" typed at the end, 4 - 3 + 1 = 2 decimals are accepted, and a
                // further "5" gives 3 and is rejected.
                if (dest.charAt(i) == '.') {
                    // being here means, that a number has
                    // been inserted after the dot
                    // check if the amount of digits is right
                    double inserted = Double.parseDouble(dest.toString() + source.toString());
                    // The candidate value appends source to the whole of dest, wherever the cursor
                    // is, and is checked against the range before the decimal count.
                    if (max > 0 && !isInRange(min, max, inserted)) {
                        return "";
                    } else {
                        return (dlen - (i + 1) + len > digits) ?
                                "" :
                                new SpannableStringBuilder(source, start, end);
                    }
                }
            }

            for (int i = start; i < end; ++i) {
                // A dot is being typed. The decimals it would create are the dest characters after
                // dend plus the source characters after the dot. In "1234" with the cursor at 1,
                // that gives 3 and is rejected, while at 2 it gives 2 and "12.34" is accepted.
                if (source.charAt(i) == '.') {
                    // being here means, dot has been inserted
                    // check if the amount of digits is right
                    if ((dlen - dend) + (end - (i + 1)) > digits)
                        return "";
                    else
                        break;
                }
            }

            double inserted;
            try {
                // Text that is not a number, such as "." typed into an empty field, fails to parse
                // and is rejected.
                inserted = Double.parseDouble(dest.toString() + source.toString());
            } catch (NumberFormatException e) {
                return "";
            }
            // With max at Double.MAX_VALUE and min at 0.0, as in this dialog, this check is always
            // applied.
            if (max > 0 && !isInRange(min, max, inserted)) {
                return "";
            }


            // if the dot is after the inserted part,
            // nothing can break
            return new SpannableStringBuilder(source, start, end);
        }

        /**
         * @return whether the given v is between min & max (inclusive)
         */
        private boolean isInRange(double min, double max, double v) {
            // Bounds given in either order are accepted. With min 10 and max 0, the test swaps
            // them, so 5 is in range.
            return max > min ? v >= min && v <= max : v >= max && v <= min;
        }
    }

}
