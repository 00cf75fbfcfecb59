/*
 * Shows a dialog for creating a PT session on one given day, then posts it to the server through
 * HttpClient. newInstance stores the day and the listener. onCreateView builds the form, reads the
 * selectable locations from the stored user profiles and wires the two collapsible selectors.
 * onViewCreated then builds the color grid and fetches the colors. The create button is enabled
 * only once a location, a color and both times are set. The listener hears onSessionCreated or
 * onClose at most once per path, because each path nulls mListener after notifying it, and
 * MoneyValueFilter limits the price field to a non-negative amount with at most two decimals.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Color;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.ui.adapter.ColorSelectorAdapter;
import es.ellarix.gymup.ui.adapter.OnColorSelectorListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;
import es.ellarix.gymup.ui.views.TimeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatePtSessionFragment extends BaseDialogFragment {

    private Color mSelectedColor;
    private ColorSelectorAdapter mColorAdapter;
    private CustomButton mBtCreatePtSession;
    private TimeView mTimeStart;
    private TimeView mTimeEnd;
    private TextView mTvLocationArrow;
    private RecyclerView mRvColors;
    private ViewGroup mVgColorHeader;
    private TextView mTvColorArrow;
    private EditText mEtCustomerName;
    private EditText mEtPrice;
    private CustomTextView mTvTitle;
    private Location mSelectedLocation;
    private ViewGroup mVgLocationOptions;
    private ViewGroup mVgLocation;
    private ViewGroup mVgColor;
    private CustomTextView mTvSubtitle;
    /**
     * Starts empty, so a tap on the color header before any colors have loaded triggers a new
     * fetch instead of toggling an empty grid.
     */
    private ArrayList<Color> colors = new ArrayList<>();
    private TextView mTvLocation;
    private TextView mTvColor;
    private ArrayList<Location> locations;
    /**
     * Set to null right after onClose or onSessionCreated is called, so onDismiss cannot report
     * the same fragment a second time.
     */
    CreateExpenseFragmentListener mListener;
    /**
     * Expected in yyyy-MM-dd form, because the title code parses it with that pattern to get the
     * weekday name.
     */
    private String mDateStr;
    private TextView mTvPrice;
    /**
     * Built as mDateStr plus a space plus a 24-hour HH:mm time. A 3:30 PM pick becomes "<day>
     * 15:30". mDateEnd is built the same way.
     */
    private String mDateStart;
    private String mDateEnd;
    private SharedPreferences sharedPreferences;

    /**
     * The day and the listener are kept only in fields, not in an arguments bundle, so a fragment
     * the system recreates starts with both null.
     */
    public static CreatePtSessionFragment newInstance(String date, CreateExpenseFragmentListener listener) {
        CreatePtSessionFragment fragment = new CreatePtSessionFragment();
        fragment.mListener = listener;
        fragment.mDateStr = date;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (closedAfterProcessEnd(mDateStr))
            return null;
        View rootView = inflater.inflate(R.layout.fragment_create_pt, container, false);

        // The listener is nulled after onClose so that the dismissal which follows does not make
        // onDismiss call onClose again.
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> {
            mListener.onClose(this);
            mListener = null;
        });

        mTimeStart = rootView.findViewById(R.id.time_create_pt_session_start);
        mTimeEnd = rootView.findViewById(R.id.time_create_pt_session_end);

        // Every time change rebuilds the full date-time string and re-checks the button, so the
        // button becomes active as soon as the second time is picked.
        mTimeStart.setOnTimeChangeListener(calendar -> {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            mDateStart = mDateStr + " " + simpleDateFormat.format(calendar.getTime());
            setCreatePtSessionButtonEnabled();
        });
        mTimeEnd.setOnTimeChangeListener(calendar -> {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            mDateEnd = mDateStr + " " + simpleDateFormat.format(calendar.getTime());
            setCreatePtSessionButtonEnabled();
        });

        mTvLocationArrow = rootView.findViewById(R.id.tv_create_pt_session_location_arrow);
        mRvColors = rootView.findViewById(R.id.rv_create_pt_session_color_selector_options);
        mVgColorHeader = rootView.findViewById(R.id.la_create_pt_session_color_header);
        mVgColorHeader.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvColorArrow = rootView.findViewById(R.id.tv_create_pt_session_color_arrow);

        mBtCreatePtSession = rootView.findViewById(R.id.bt_create_pt_session_create);
        mBtCreatePtSession.setOnClickListener(view -> {
            // An empty price field sends null, so the price is optional. Text the filter lets
            // through but Double cannot parse, such as a lone ".", shows a toast and sends no
            // request.
            Double price;
            try {
                price = mEtPrice.getText().length() > 0 ? Double.valueOf(mEtPrice.getText().toString()) : null;
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Precio no válido", Toast.LENGTH_LONG).show();
                return;
            }
            // mSelectedColor and mSelectedLocation are dereferenced below without checks, which
            // relies on the button being enabled only while both are non-null.
            new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public boolean shouldAbort() {
                    return false;
                }

                @Override
                public void requestDidStart() {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String responseBody) {
                    try {
                        JSONObject body = new JSONObject(responseBody);

                        // A response without a "success" key makes getBoolean throw, and the outer
                        // catch then shows the generic error dialog.
                        if (body.getBoolean("success")) {
                            mListener.onSessionCreated(CreatePtSessionFragment.this);
                            mListener = null;
                        } else {
                            showProgressDialog(false);

                            String errorMessage;
                            try  {
                                // When there is no "error" object, optJSONObject returns null and
                                // the chained call throws, so the fixed message is used. An empty
                                // "errors" array gives an empty message, because optString returns
                                // "" for a missing index.
                                errorMessage = body.optJSONObject("error").optJSONArray("errors").optString(0);
                            } catch (Exception e) {
                                errorMessage = "Error creando jornada pt";
                            }

                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(errorMessage)
                                    .setTitle("Error")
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
                                .setMessage("Error creando sesión PT")
                                .setTitle("Error")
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
                public void requestDidFailed(String type) {
                    // Any exception raised while hiding the progress dialog or showing the toast
                    // is swallowed, so a failed request never propagates an error from here.
                    try {
                        showProgressDialog(false);
                        Toast.makeText(getContext(), "Error creando sesión PT", Toast.LENGTH_LONG).show();
                    } catch(Exception ignored) {}
                }
            }).createPtSession(
                    mSelectedColor.id,
                    mDateStart,
                    mDateEnd,
                    mEtCustomerName.getText().toString(),
                    price,
                    mSelectedLocation.id
            );
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtCreatePtSession);

        mTvTitle = rootView.findViewById(R.id.tv_create_pt_session_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvSubtitle = rootView.findViewById(R.id.tv_create_pt_session_subtitle);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        try {
            // Starts as an empty array, so a missing preference (read as "{}") or any missing key
            // along the path leaves zero locations instead of failing.
            JSONArray autoManageableLocations = new JSONArray();
            try {
                JSONObject userProfiles = new JSONObject(sharedPreferences.getString("user_profiles", "{}"));
                // Only the first entry of employee_profiles is read. Its employee object supplies
                // the auto_manageable_locations list.
                autoManageableLocations = userProfiles.getJSONObject("employee")
                        .getJSONArray("employee_profiles")
                        .getJSONObject(0).getJSONObject("profile")
                        .getJSONObject("employee")
                        .getJSONArray("auto_manageable_locations");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // locations is assigned before the loop, so it is never null at the size checks below.
            // If an entry lacks "name" or "id", the outer catch keeps the entries parsed before it
            // and drops the rest.
            locations = new ArrayList<>();
            for (int i = 0; i < autoManageableLocations.length(); i++) {
                JSONObject locacionJson = autoManageableLocations.getJSONObject(i);
                Location l = new Location();
                l.name = locacionJson.getString("name");
                l.id = locacionJson.getInt("id");

                locations.add(l);
            }
        } catch (Exception e) {}

        mTvLocation = rootView.findViewById(R.id.tv_create_pt_session_location);
        mTvColor = rootView.findViewById(R.id.tv_create_pt_session_color);

        ViewGroup vgLocationSelector = rootView.findViewById(R.id.la_create_pt_session_location_selector);
        // The selector is shown only when there is a real choice. With one location it is chosen
        // silently, and with none the button stays disabled because mSelectedLocation stays null.
        vgLocationSelector.setVisibility(locations.size() >= 2 ? View.VISIBLE : View.GONE);

        // Defaults to the first location and fills the title with its name and the weekday of
        // mDateStr. The weekday comes from "EEEE" in the default locale, so a Monday date in an
        // English locale gives "Monday".
        if (locations.size() >= 1) {
            mSelectedLocation = locations.get(0);

            try {
                mTvTitle.setText(String.format(
                        getString(R.string.create_session_title),
                        mSelectedLocation.name,
                        new SimpleDateFormat("EEEE").format(new SimpleDateFormat("yyyy-MM-dd").parse(mDateStr))
                ));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mBtCreatePtSession.setText(String.format(getString(R.string.create_role_session),mSelectedLocation.name));
            mTvLocation.setText(mSelectedLocation.name);
            mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
        }

        // Each location gets its own inflated row, tagged with its Location object. The click
        // handler reads the tag back, so the row itself carries the choice.
        for (int i = 0; i < locations.size(); i++) {
            Location l = locations.get(i);

            ViewGroup laLocationOptions = rootView.findViewById(R.id.la_create_pt_session_location_selector_options);
            View child = inflater.inflate(R.layout.item_location, null, true);
            ((TextView) child.findViewById(R.id.tv_name)).setText(l.name);
            child.setTag(l);
            laLocationOptions.addView(child);

            // A row tap updates the title, the button label and the header text, then collapses
            // the list. The button state need not change, because a location was already selected
            // by default.
            child.setOnClickListener(locationView -> {
                Location selected = (Location) locationView.getTag();
                mSelectedLocation = selected;

                try {
                    mTvTitle.setText(String.format(
                            getString(R.string.create_session_title),
                            mSelectedLocation.name,
                            new SimpleDateFormat("EEEE").format(new SimpleDateFormat("yyyy-MM-dd").parse(mDateStr))
                    ));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                mBtCreatePtSession.setText(String.format(getString(R.string.create_role_session),mSelectedLocation.name));

                mVgLocationOptions.setVisibility(View.GONE);
                mTvLocation.setText(selected.name);
                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            });
        }

        mVgColor = rootView.findViewById(R.id.la_create_pt_session_color_selector);
        // The two selectors act as an accordion: opening colors first collapses the location list.
        // If no colors are loaded yet, for example after a failed fetch, the tap re-requests them
        // instead of toggling.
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

        mVgLocationOptions = rootView.findViewById(R.id.la_create_pt_session_location_selector_options);
        mVgLocation = rootView.findViewById(R.id.la_create_pt_session_location_selector);
        // This mirrors the color header: it collapses the color grid, then toggles the location
        // list and flips its arrow between up and down.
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

        mEtCustomerName = rootView.findViewById(R.id.et_create_pt_session_customer);
        mEtPrice = rootView.findViewById(R.id.et_create_pt_session_price);

        mTvPrice = rootView.findViewById(R.id.tv_create_pt_session_price);
        // With min 0 and max Double.MAX_VALUE, the range check rejects only values above the
        // largest double. Most of the work is the two-decimal limit.
        mEtPrice.setFilters(new InputFilter[]{new MoneyValueFilter(0, Double.MAX_VALUE)});

        // Every edit re-evaluates the button state through the same shared check the time and
        // color changes use.
        mEtCustomerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setCreatePtSessionButtonEnabled();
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
            public void afterTextChanged(Editable editable) {
                setCreatePtSessionButtonEnabled();
            }
        });

        return rootView;
    }

    /**
     * Colors arrive asynchronously. Failed requests and malformed bodies are ignored silently, so
     * the only visible sign is that the grid stays empty.
     */
    private void requestColors() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String responseBody) {
                try {
                    JSONObject body = new JSONObject(responseBody);

                    // This assigns the field, and it happens before the success check, so an
                    // unsuccessful reply also clears the previously loaded colors.
                    colors = new ArrayList<>();
                    if (body.getBoolean("success")) {
                        // This local array shadows the field of the same name, which is why the
                        // loop adds to the field through CreatePtSessionFragment.this.colors.
                        JSONArray colors = body.getJSONArray("colors");

                        for (int i = 0; i < colors.length(); i++) {
                            Color color = new Color();
                            JSONObject item = colors.getJSONObject(i);

                            color.id = item.getInt("id");
                            color.hex = item.getString("hex");
                            color.selected = false;

                            CreatePtSessionFragment.this.colors.add(color);
                        }

                        // Pre-selects the first color and tints the header with it, so a
                        // successful load alone can satisfy the color part of the enable rule.
                        if (CreatePtSessionFragment.this.colors.size() > 0) {
                            mSelectedColor = CreatePtSessionFragment.this.colors.get(0);
                            mSelectedColor.selected = true;
                            mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
                        }

                        // mColorAdapter is created in onViewCreated before the first call to
                        // requestColors, so it is set by the time a response arrives.
                        mColorAdapter.setList(CreatePtSessionFragment.this.colors);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void requestDidFailed(String type) {
            }
        }).colors();
    }

    /**
     * Only location, color and the two times decide the button. Customer name and price are not
     * required here.
     */
    private void setCreatePtSessionButtonEnabled() {
        mBtCreatePtSession.setEnabled(
            mSelectedLocation != null &&
            mSelectedColor != null &&
            !TextUtils.isEmpty(mDateStart) &&
            !TextUtils.isEmpty(mDateEnd)
        );
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // mListener is non-null here only when neither the cancel button nor a successful creation
        // has already notified it.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {
            // For a retained instance, clearing the dismiss message stops the view teardown during
            // a configuration change from dispatching a dismiss. That keeps onDismiss, and its
            // onClose call, from running.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Whole amounts print with no decimals and others with two. For example, 12.0 gives "12" and
     * 12.5 gives "12.50". The cast to long truncates, and the equality test detects a zero
     * fraction.
     */
    private String formatAmount(double amount) {
        long whole = (long) amount;
        if (amount == whole) {
            return String.format("%d", whole);
        }
        return String.format("%.2f", amount);
    }

    /**
     * Extends DigitsKeyListener as unsigned with a decimal point allowed. The base class removes
     * disallowed characters, then this class enforces the decimal count and the value range.
     */
    static class MoneyValueFilter extends DigitsKeyListener {

        double min, max;
        /**
         * The maximum number of characters allowed after the decimal point. It can be changed
         * through setDigits.
         */
        private int digits = 2;

        public MoneyValueFilter(double min, double max) {
            super(false, true);
            this.min = min;
            this.max = max;
        }

        public void setDigits(int digits) {
            this.digits = digits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            // len counts the characters actually being inserted, after any replacement by the base
            // filter.
            int len = end - start;

            // if deleting, source is empty
            // and deleting can't break anything
            if (len == 0) {
                return source;
            }

            int dlen = dest.length();

            // This branch applies when dest already has a point before the cursor. For dest "12.5"
            // with "3" typed at the end: 4 - 3 + 1 = 2, so it is accepted. Typing "1" after
            // "12.53" gives 5 - 3 + 1 = 3 > 2, so it is rejected.
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    // digits are being appended
                    double value = Double.parseDouble(dest.toString() + source.toString());

                    if (max > 0 && !isInRange(min, max, value)) {
                        return "";
                    }

                    return (dlen - (i + 1) + len > digits) ? "" :
                            new SpannableStringBuilder(source, start, end);
                }
            }
            // This branch applies when the insertion contains the point. The decimals count is the
            // dest text after dend plus the source after the point. Inserting "." into "1234" at
            // position 2 gives (4 - 2) + 0 = 2, so "12.34" is accepted, while at position 1 the
            // count is 3 and the insertion is refused.
            for (int i = start; i < end; ++i) {
                if (source.charAt(i) == '.') {
                    // being inserted
                    if ((dlen - dend) + (end - (i + 1)) > digits) {
                        return "";
                    }
                    break;
                }
            }

            double value;
            try {
                // Text that cannot be parsed yet, such as a leading ".", is let through unchanged
                // instead of blocked.
                value = Double.parseDouble(dest.toString() + source.toString());
            } catch (NumberFormatException e) {
                return new SpannableStringBuilder(source, start, end);
            }

            // With max 0 or less, the range check is skipped entirely.
            if (max > 0 && !isInRange(min, max, value)) {
                return "";
            }

            return new SpannableStringBuilder(source, start, end);
        }

        private boolean isInRange(double a, double b, double c) {
            // The range is inclusive and works in either argument order: isInRange(0, 10, 5) and
            // isInRange(10, 0, 5) are both true.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

    /**
     * onSessionCreated is called after the server reports success. onClose is called on the cancel
     * button or on a dismissal that came before any other notification.
     */
    public interface CreateExpenseFragmentListener {
        void onSessionCreated(CreatePtSessionFragment fragment);
        void onClose(CreatePtSessionFragment fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Colors are laid out five per row. The cache size keeps up to 12 item views bound off
        // screen.
        mRvColors.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mRvColors.setHasFixedSize(true);
        mRvColors.setNestedScrollingEnabled(false);
        mRvColors.setItemViewCacheSize(12);
        mColorAdapter = new ColorSelectorAdapter(new ArrayList<>(), new OnColorSelectorListener() {
            @Override
            public void onItemSelected(Color color) {
                // Selection is marked by matching hex, so any entries that share the chosen hex
                // are all flagged as selected.
                mSelectedColor = color;

                for (Color c: colors) {
                    c.selected = c.hex.equals(mSelectedColor.hex);
                }

                mColorAdapter.notifyDataSetChanged();

                // performClick goes through the header's own listener, which, because the grid is
                // visible and colors exist, hides the grid and resets the arrows after a pick.
                if (mRvColors.getVisibility() == View.VISIBLE) {
                    mVgColor.performClick();
                }

                mVgColorHeader.setBackgroundColor(android.graphics.Color.parseColor(mSelectedColor.hex));
                setCreatePtSessionButtonEnabled();
            }
        });

        mRvColors.setAdapter(mColorAdapter);
        // Colors are fetched once the adapter exists, then the button state is computed from the
        // fields as they stand at that moment.
        requestColors();

        setCreatePtSessionButtonEnabled();
    }

    @Override
    public void onActivityCreated() {

    }

}
