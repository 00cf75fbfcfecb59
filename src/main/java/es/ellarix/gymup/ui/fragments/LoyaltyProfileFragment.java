/*
 * Shows the user's loyalty card for the selected business: name, avatar and QR code, current level
 * and progress, points balance and a date-filtered history of point operations. onCreateView binds
 * the views, sets a one-month date window in mDateFrom and mDateTo, fills the header from cached
 * preferences and wires the QR overlay and the two date pickers. onViewCreated posts
 * requestProfile, whose successful response is stored in mProfile and rendered by bindProfileData,
 * which ends by calling bindHistoric. setDateFrom and setDateTo change the window, rebuild the
 * history through bindHistoric and move the other bound when needed so the window never inverts.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.LoyaltyOperation;
import es.ellarix.gymup.model.LoyaltyProfile;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Dialog that hands its closing to an optional listener and can refetch its data after a voucher
 * is validated.
 */
public class LoyaltyProfileFragment extends BaseDialogFragment {

    /**
     * Callback for the host when the user closes this dialog, either through the close icon or
     * through onDismiss; the host decides whether to dismiss it.
     */
    public interface LoyaltyProfileFragmentListener {
        void onClose(LoyaltyProfileFragment dialogFragment);
    }

    /**
     * Set only by newInstance and kept only in memory. The close icon clears it after calling it,
     * so the onDismiss that follows does not report the close a second time.
     */
    private LoyaltyProfileFragmentListener mListener;

    /**
     * The listener is stored in a field rather than in the arguments bundle, so it must be passed
     * here for the close callback to work.
     */
    public static LoyaltyProfileFragment newInstance(LoyaltyProfileFragmentListener listener) {
        LoyaltyProfileFragment frag = new LoyaltyProfileFragment();
        frag.mListener = listener;
        return frag;
    }


    private TextView mTvUserName;
    private ImageView mIvAvatar;
    private ImageView mIvLogo;
    private ViewGroup mVgCard;
    private ImageView mIvQr;
    private ImageView mIvQrBig;
    private View mVgQrBig;
    private TextView mTvCurrentLevel;
    private ViewGroup mLaCurrentLevelIcon;
    private ImageView mIvCurrentLevelIcon;
    private TextView mTvCurrentLevelLegend;
    private ProgressBar mPbCurrentLevel;
    private TextView mTvLevelIndicator;
    private TextView mTvCheckLevels;
    private TextView mTvCurrentBalance;
    private TextView mTvPointsNearToExpire;
    private TextView mTvClock;
    private TextView mTvPointsHeader;
    private ViewGroup mVgOperations;

    private GymupCalendar gymupCalendarFrom;
    private TextView tvDateFrom;
    private GymupCalendar gymupCalendarTo;
    private TextView tvDateTo;

    private CustomButton mBtAddPoints;

    private ScrollView mSvLoyaltyProfile;


    /**
     * Null until the first successful profile response; bindHistoric checks for null, so date
     * changes before the response render no rows.
     */
    private LoyaltyProfile mProfile;

    /**
     * Together with mDateFrom this is the inclusive window applied to operation dates; only the
     * calendar day counts, and the two setters keep mDateFrom no later than mDateTo.
     */
    private Date mDateTo;
    private Date mDateFrom;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_profile, container, false);

        mVgCard = view.findViewById(R.id.la_loyalty_profile_card);

        mIvLogo = view.findViewById(R.id.iv_loyalty_profile_logo);

        // The default window ends now and starts one calendar month earlier; Calendar.add clamps
        // the day of month when the earlier month is shorter.
        mDateTo = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        mDateFrom = cal.getTime();

        int principal_color = ContextResourceHelper.getPrincipalColor(getContext());

        // With a listener, the close is reported to the host and the listener cleared so a later
        // onDismiss stays silent; without one, the dialog dismisses itself.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(LoyaltyProfileFragment.this);
                mListener = null;
            } else {
                dismiss();
            }
        });

        mIvQr = view.findViewById(R.id.iv_loyalty_profile_qr);
        mIvQrBig = view.findViewById(R.id.iv_loyalty_profile_qr_big);
        mTvUserName = view.findViewById(R.id.tv_loyalty_profile_user_name);
        mIvAvatar = view.findViewById(R.id.iv_loyalty_profile_avatar);

        // Name and avatar come from cached preferences so the header is filled before the network
        // reply. An empty picture is turned into a null load, which leaves Picasso showing the
        // placeholder; bindProfileData replaces it if the profile has an avatar.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mTvUserName.setText(prefs.getString("user_name", "") + " " + prefs.getString("user_surname", ""));
        String picture = prefs.getString("user_picture", null);
        Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(mIvAvatar);

        // Both QR images start from the stored user's card URL; bindProfileData overrides them
        // when the profile carries its own QR URL.
        Picasso.get().load(SharedPreferencesHelper.getUser().full_my_card_qr_url).into(mIvQr);
        Picasso.get().load(SharedPreferencesHelper.getUser().full_my_card_qr_url).into(mIvQrBig);
        mVgQrBig = view.findViewById(R.id.la_loyalty_profile_qr_big);
        // Tapping the small QR shows the enlarged overlay and fades it in over 300 ms.
        mIvQr.setOnClickListener(v -> {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            mVgQrBig.setVisibility(View.VISIBLE);
            mVgQrBig.startAnimation(animation);
        });
        // Tapping the overlay fades it out. Visibility is set to GONE only in onAnimationEnd,
        // because an alpha animation without fill-after ends with the view back at full opacity;
        // without the callback the overlay would stay visible.
        mVgQrBig.setOnClickListener(v -> {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    mVgQrBig.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mVgQrBig.startAnimation(animation);
        });

        mTvCurrentLevel = view.findViewById(R.id.tv_loyalty_profile_current_level);
        mTvCurrentBalance = view.findViewById(R.id.tv_loyalty_profile_current_balance);
        mTvPointsNearToExpire = view.findViewById(R.id.tv_loyalty_profile_points_near_to_expire);
        mTvClock = view.findViewById(R.id.tv_loyalty_profile_clock);
        mLaCurrentLevelIcon = view.findViewById(R.id.la_loyalty_profile_current_level_icon);
        mIvCurrentLevelIcon = view.findViewById(R.id.iv_loyalty_profile_current_level_icon);
        mTvCurrentLevelLegend = view.findViewById(R.id.tv_loyalty_profile_current_level_legend);
        mTvLevelIndicator = view.findViewById(R.id.tv_loyalty_profile_level_indicator);
        mTvCheckLevels = view.findViewById(R.id.tv_loyalty_profile_level_check_levels);
        // Opens the levels dialog with the current mProfile; the method reference makes that
        // dialog dismiss itself when it closes.
        mTvCheckLevels.setOnClickListener(v -> {
            LoyaltyLevelsFragment fragment = LoyaltyLevelsFragment.newInstance(
                    LoyaltyLevelsFragment::dismiss,
                    mProfile
            );
            fragment.show(getParentFragmentManager(), "dialog");
        });
        mPbCurrentLevel = view.findViewById(R.id.pb_loyalty_profile_current_level);
        mBtAddPoints = view.findViewById(R.id.bt_loyalty_profile_add_points);
        // Opens the voucher dialog. When it closes, it is dismissed and requestProfile runs again
        // so balance, level and history show the points just added.
        mBtAddPoints.setOnClickListener(v -> {
            ValidateVoucherFragment fragment = ValidateVoucherFragment.newInstance(
                    new ValidateVoucherFragment.ValidateVoucherFragmentListener() {
                        @Override
                        public void onClose(ValidateVoucherFragment dialogFragment) {
                            dialogFragment.dismiss();
                            requestProfile();
                        }
                    }
            );
            fragment.show(getParentFragmentManager(), "dialog");
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtAddPoints);

        mTvPointsHeader = view.findViewById(R.id.tv_loyalty_profile_points_historic_header);
        mTvPointsHeader.setBackgroundColor(principal_color);

        // The scroll view stays hidden until bindProfileData has data, so an empty card is never
        // shown.
        mSvLoyaltyProfile = view.findViewById(R.id.sv_loyalty_profile);
        mSvLoyaltyProfile.setVisibility(View.GONE);

        mVgOperations = view.findViewById(R.id.la_loyalty_profile_operations);

        gymupCalendarFrom = view.findViewById(R.id.v_loyalty_profile_calendar_from);
        gymupCalendarTo = view.findViewById(R.id.v_loyalty_profile_calendar_to);
        gymupCalendarFrom.setDecorateSelectedWeek(false);
        gymupCalendarTo.setDecorateSelectedWeek(false);

        tvDateTo = view.findViewById(R.id.tv_loyalty_profile_calendar_picker_to_label);
        tvDateFrom = view.findViewById(R.id.tv_loyalty_profile_calendar_picker_from_label);
        // Opens the "to" picker on mDateTo, keeps the tapped label as its tag, closes the "from"
        // picker and shows only the "to" triangle, so only one picker is open at a time.
        tvDateTo.setOnClickListener(v -> {
            hideKeyboard();
            gymupCalendarTo.setTag(v);
            gymupCalendarTo.setCurrentDate(mDateTo);
            view.findViewById(R.id.la_loyalty_profile_calendar_container_to).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_loyalty_profile_calendar_container_from).setVisibility(View.GONE);
            view.findViewById(R.id.iv_loyalty_profile_triangle_to).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_loyalty_profile_triangle_from).setVisibility(View.GONE);
        });

        // Mirror of the "to" label handler: opens the "from" picker on mDateFrom and closes the
        // "to" picker.
        tvDateFrom.setOnClickListener(v -> {
            hideKeyboard();
            gymupCalendarFrom.setTag(v);
            gymupCalendarFrom.setCurrentDate(mDateFrom);
            view.findViewById(R.id.la_loyalty_profile_calendar_container_from).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_loyalty_profile_calendar_container_to).setVisibility(View.GONE);
            view.findViewById(R.id.iv_loyalty_profile_triangle_to).setVisibility(View.GONE);
            view.findViewById(R.id.iv_loyalty_profile_triangle_from).setVisibility(View.VISIBLE);
        });

        // Tapping the picker's container closes it and its triangle without changing any date.
        view.findViewById(R.id.la_loyalty_profile_calendar_container_from).setOnClickListener(v -> {
            view.findViewById(R.id.iv_loyalty_profile_triangle_from).setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        });

        view.findViewById(R.id.la_loyalty_profile_calendar_container_to).setOnClickListener(v -> {
            view.findViewById(R.id.iv_loyalty_profile_triangle_to).setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        });

        // A picked day goes through setDateFrom, which also closes the picker and filters the
        // history.
        gymupCalendarFrom.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                SimpleDateFormat Date_Format = new SimpleDateFormat("yyyy-MM-dd");
                setDateFrom(date, view);
            }
            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
                // not implemented
            }
        });

        // A picked day goes through setDateTo, which also closes the picker and filters the
        // history.
        gymupCalendarTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                SimpleDateFormat Date_Format = new SimpleDateFormat("yyyy-MM-dd");
                String selecteddate = Date_Format.format(date.getCalendar().getTime());
                setDateTo(date, view);
            }
            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
                // not implemented
            }
        });

        // The initial labels are set through the same setters as user picks. mProfile is still
        // null here, so bindHistoric adds nothing, and because from is a month before to, neither
        // setter adjusts the other.
        setDateFrom(CalendarDay.from(mDateFrom), view);
        setDateTo(CalendarDay.from(mDateTo), view);


        // A ColorStateList with one empty state set matches every state, so each triangle is
        // tinted with the principal color whatever its state.
        view.findViewById(R.id.iv_loyalty_profile_triangle_from).setBackgroundTintList(
                new ColorStateList(
                        new int[][] {new int[]{}},
                        new int[] { ContextResourceHelper.getPrincipalColor(getContext())}
                )
        );
        view.findViewById(R.id.iv_loyalty_profile_triangle_to).setBackgroundTintList(
                new ColorStateList(
                        new int[][] {new int[]{}},
                        new int[] { ContextResourceHelper.getPrincipalColor(getContext())}
                )
        );

        // 1dp border in the principal color around both calendars
        final int border = (int) (1 * getResources().getDisplayMetrics().density + 0.5f);
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 2.75 + 0.5
        // = 3.25, which gives 3 px. The padding lets the colored background show as a frame around
        // the calendar.
        gymupCalendarFrom.findViewById(R.id.container_border_layout).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        gymupCalendarFrom.findViewById(R.id.container_border_layout).setPadding(border, border, border, border);
        gymupCalendarTo.findViewById(R.id.container_border_layout).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        gymupCalendarTo.findViewById(R.id.container_border_layout).setPadding(border, border, border, border);

        return view;
    }

    /**
     * Reports the close only if the listener is still set; the close-icon path clears it
     * beforehand, so the host hears about a close once.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    /**
     * For a retained instance, the dismiss message is cleared so that destroying the view during
     * recreation does not send a dismiss and close the dialog through onDismiss.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the request until the view's message queue runs it, after view creation
        // has finished, so the progress dialog is shown over a built view.
        getView().post(this::requestProfile);
    }

    /**
     * Called once after the view is created and again after a voucher dialog closes. A new
     * mProfile is stored and rendered only when the reply parses and its "success" flag is true; a
     * failed request or a bad reply only hides the progress dialog and keeps what was shown.
     */
    public void requestProfile() {
        HttpClient http = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() { showProgressDialog(true); }

            @Override
            public boolean shouldAbort() {
                // Returning false means this listener never cancels the request.
                return false;
            }

            @Override
            public void requestDidFinishOK(String content) {
                try {
                    showProgressDialog(false);

                    JSONObject jreturn = new JSONObject(content);
                    if (jreturn.optBoolean("success")) {
                        mProfile = JSONParser.parseLoyaltyProfile(jreturn.optJSONObject("loyalty_profile"));
                        bindProfileData();
                    }
                } catch (Exception ex) {}
            }

            @Override
            public void requestDidFailed(String content) {
                showProgressDialog(false);
            }
        });

        // The profile is fetched for the business the customer has selected, so card, levels and
        // history belong to that business.
        http.loyaltyProfile(SharedPreferencesHelper.customerSelectedBusiness().id);
    }

    /**
     * Needs mProfile to be set. Header images are replaced only when the profile gives a non-empty
     * URL, so images loaded from cached data stay otherwise.
     */
    private void bindProfileData() {
        if (!TextUtils.isEmpty(mProfile.fullAvatarUrl)) {
            Picasso.get().load(mProfile.fullAvatarUrl).placeholder(R.drawable.staff_default_user).into(mIvAvatar);
        }
        if (!TextUtils.isEmpty(mProfile.myQrUrl)) {
            Picasso.get().load(mProfile.myQrUrl).into(mIvQr);
            Picasso.get().load(mProfile.myQrUrl).into(mIvQrBig);
        }
        if (!TextUtils.isEmpty(mProfile.logo)) {
            Picasso.get().load(mProfile.logo).into(mIvLogo);
        }
        // The card color is a color string parsed with Color.parseColor; without one the card
        // takes the principal color.
        if (TextUtils.isEmpty(mProfile.cardColor)) {
            mVgCard.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(getContext()));
        } else {
            mVgCard.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor(mProfile.cardColor)));
        }

        mTvCurrentLevel.setText(mProfile.currentLevel.name);

        // The balance text and its color follow the current level; the default text color stays
        // when the level has no color.
        mTvCurrentBalance.setText(String.format(getString(R.string.current_balance_points), mProfile.balance));
        if (mProfile.currentLevel != null && !TextUtils.isEmpty(mProfile.currentLevel.colorHex)) {
            mTvCurrentBalance.setTextColor(Color.parseColor(mProfile.currentLevel.colorHex));
        }

        // The expiry notice appears only for a positive number of expiring points. The highlighted
        // part passed to getSpannableString is the same formatted points text that appears in the
        // sentence. The clock is made INVISIBLE rather than GONE, so the layout keeps its space.
        if (mProfile.nextExpirationBalancePoints > 0) {
            String str_expire = String.format(
                getString(R.string.near_to_expire_points),
                    mProfile.nextExpirationBalancePoints,
                    new SimpleDateFormat("dd-MM-yyyy").format(mProfile.nextExpirationBalanceDate)
            );

            SpannableString ss = ContextResourceHelper.getSpannableString(getContext(), str_expire, String.format(getString(R.string.current_balance_points), mProfile.nextExpirationBalancePoints));

            mTvPointsNearToExpire.setText(ss);
            mTvClock.setVisibility(View.VISIBLE);
        } else {
            mTvPointsNearToExpire.setText("");
            mTvClock.setVisibility(View.INVISIBLE);
        }

        // The level badge uses the level's own color, or greenish_teal when none is set.
        if (!TextUtils.isEmpty(mProfile.currentLevel.colorHex)) {
            mLaCurrentLevelIcon.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor(mProfile.currentLevel.colorHex)));
        } else {
            mLaCurrentLevelIcon.setBackgroundTintList(ContextResourceHelper.getColorStateList(getContext().getColor(R.color.greenish_teal)));
        }
        if (!TextUtils.isEmpty(mProfile.currentLevel.iconUrl)) {
            Picasso.get().load(mProfile.currentLevel.iconUrl).into(mIvCurrentLevelIcon);
        }

        // position is zero-based, so a next level exists while position + 1 is below the number of
        // levels. With four levels, position 2 names level index 3 as the next one, and position 3
        // shows the last-level text instead.
        if (mProfile.currentLevel.position + 1 < mProfile.levels.size()) {
            String str_currentlevel = String.format(
                getString(R.string.current_level_legend),
                    mProfile.currentLevel.name,
                    mProfile.pointsToNextLevel,
                    mProfile.levels.get(mProfile.currentLevel.position + 1).name
            );

            SpannableString ss = ContextResourceHelper.getSpannableString(getContext(), str_currentlevel, new String[]{mProfile.currentLevel.name, String.format(getString(R.string.current_balance_points), mProfile.pointsToNextLevel), mProfile.levels.get(mProfile.currentLevel.position + 1).name});

            mTvCurrentLevelLegend.setText(ss);
        } else {
            String str_currentlevel = String.format(
                    getString(R.string.loyalty_last_level_reached),
                    mProfile.currentLevel.name
            );
            SpannableString ss = ContextResourceHelper.getSpannableString(getContext(), str_currentlevel, mProfile.currentLevel.name);

            mTvCurrentLevelLegend.setText(ss);
        }

        mSvLoyaltyProfile.setVisibility(View.VISIBLE);

        try {
            // Progress is the share of the current level's point range already earned, on the
            // bar's 0 to 100 scale; if the computation throws, the catch sets it to 0.
            if (mProfile.currentLevel != null) {
                // Computed in double and truncated. With accPoints 150, pointsFrom 100 and
                // pointsTo 400: 50 * 100 / 300 = 16.66, which gives 16.
                mPbCurrentLevel.setProgress((int)((mProfile.accPoints - mProfile.currentLevel.pointsFrom) * 100.0 / (mProfile.currentLevel.pointsTo - mProfile.currentLevel.pointsFrom)));
            } else {
                mPbCurrentLevel.setProgress(0);
            }
        } catch (Exception ex) {
            mPbCurrentLevel.setProgress(0);
        }

        // Uses the same next-level test as the legend, so the bar is hidden on the last level.
        mPbCurrentLevel.setVisibility(mProfile.currentLevel.position + 1 < mProfile.levels.size() ? View.VISIBLE : View.GONE);
        // Shows the one-based position over maxLevel, e.g. "2/4".
        mTvLevelIndicator.setText(String.format("%d/%d", mProfile.currentLevel.position + 1, mProfile.maxLevel));

        // The span covers the whole string, so the entire "check levels" text is underlined.
        SpannableString ss  = new SpannableString(getString(R.string.check_levels));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        mTvCheckLevels.setText(ss);

        // The history is rebuilt on every profile refresh so new operations appear within the
        // current window.
        bindHistoric();
    }

    /**
     * Does nothing while mProfile is null. Otherwise it clears the list and adds one inflated row
     * for each operation whose day falls within mDateFrom to mDateTo, both ends included.
     */
    private void bindHistoric() {
        if (mProfile != null) {
            mVgOperations.removeAllViews();

            for (LoyaltyOperation op : mProfile.balanceHistoric) {
                // Fixed-width yyyyMMdd strings compare the same way as the days they stand for,
                // and they drop the time of day. An operation late in the evening of the "to" day
                // therefore still passes, even though mDateTo carries an earlier time.
                String operationDateOnly = new SimpleDateFormat("yyyyMMdd").format(op.operationDate);
                String fromDate = new SimpleDateFormat("yyyyMMdd").format(mDateFrom);
                String toDate = new SimpleDateFormat("yyyyMMdd").format(mDateTo);

                if (operationDateOnly.compareTo(fromDate) >= 0 && operationDateOnly.compareTo(toDate) <= 0) {
                    // The root is passed only so the row gets proper layout params; it is not
                    // attached here but added to mVgOperations at the end.
                    ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_loyalty_profile_operation, (ViewGroup) getView(), false);
                    TextView tvConcept= item.findViewById(R.id.tv_item_loyalty_profile_operation_concept);
                    TextView tvBalance = item.findViewById(R.id.tv_item_loyalty_profile_operation_balance);
                    TextView tvDate = item.findViewById(R.id.tv_item_loyalty_profile_operation_date);
                    ImageView icon = item.findViewById(R.id.iv_item_loyalty_profile_operation_icon);
                    TextView points = item.findViewById(R.id.tv_item_loyalty_profile_operation_points);

                    int icon_res_id = 0;
                    String points_sign = "-";
                    int points_color = 0;

                    // Type 0 is shown with a plus sign in the positive color, types 1 and 2 with a
                    // minus sign in the negative color. Any other type gets a plus sign, icon
                    // resource 0 and color value 0.
                    switch (op.operation_type) {
                        case 0: { // validated
                            icon_res_id = R.drawable.ic_loyalty_validated;
                            points_color = getContext().getColor(R.color.loyalty_op_positive);
                            points_sign = "+";
                            break;
                        }
                        case 1: { // redeemed
                            icon_res_id = R.drawable.ic_loyalty_redeemed;
                            points_color = getContext().getColor(R.color.loyalty_op_negative);

                            break;
                        }
                        case 2: { // expired
                            icon_res_id = R.drawable.ic_loyalty_expired;
                            points_color = getContext().getColor(R.color.loyalty_op_negative);

                            break;
                        }
                        default: {
                            points_sign = "+";
                            break;
                        }
                    }

                    icon.setImageResource(icon_res_id);
                    points.setTextColor(points_color);
                    // The sign comes from the operation type and is put in front of the formatted
                    // points, so op.points is shown as given.
                    points.setText(points_sign + String.format(getString(R.string.current_balance_points), op.points));
                    tvConcept.setText(op.concept);
                    // The row also shows the balance after the operation and its date as
                    // day/month/year.
                    tvBalance.setText(String.format(getString(R.string.current_balance_points), op.balance));
                    tvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(op.operationDate));
                    mVgOperations.addView(item);
                }
            }
        }
    }

    /**
     * Copies the picked day into a Calendar and stores it in mDateTo, updates and recolors the
     * label, closes the picker and rebuilds the history. If the new end is before mDateFrom,
     * setDateFrom is called with the same day so the window never inverts. Both triangles are
     * hidden last, after any call to the other setter.
     */
    private void setDateTo(CalendarDay time, View view) {
        Calendar cal = Calendar.getInstance();
        time.copyTo(cal);

        mDateTo = cal.getTime();

        tvDateTo.setText(String.format(getString(R.string.to_date_loyalty), new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()) ));
        view.findViewById(R.id.la_loyalty_profile_calendar_container_to).setVisibility(View.GONE);
        tvDateTo.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        bindHistoric();

        if (mDateFrom.compareTo(mDateTo) > 0) {
            setDateFrom(time, getView());
        }

        view.findViewById(R.id.iv_loyalty_profile_triangle_to).setVisibility(View.GONE);
        view.findViewById(R.id.iv_loyalty_profile_triangle_from).setVisibility(View.GONE);
    }

    /**
     * Mirror of setDateTo: stores the picked day in mDateFrom, updates the label and history, and
     * moves mDateTo to the same day when it would otherwise fall before the new start.
     */
    private void setDateFrom(CalendarDay time, View view) {
        Calendar cal = Calendar.getInstance();
        time.copyTo(cal);

        mDateFrom = cal.getTime();

        tvDateFrom.setText(String.format(getString(R.string.from_date_loyalty), new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()) ));
        view.findViewById(R.id.la_loyalty_profile_calendar_container_from).setVisibility(View.GONE);
        tvDateFrom.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        bindHistoric();

        if (mDateTo.compareTo(mDateFrom) < 0) {
            setDateTo(time, getView());
        }

        view.findViewById(R.id.iv_loyalty_profile_triangle_to).setVisibility(View.GONE);
        view.findViewById(R.id.iv_loyalty_profile_triangle_from).setVisibility(View.GONE);
    }
}
