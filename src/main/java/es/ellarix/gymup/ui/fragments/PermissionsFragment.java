/*
 * Shows one user's leave summary and permission requests for a chosen year, loaded from the
 * server. onCreateView binds the views and year arrows, and onViewCreated builds the list adapter
 * with its item callbacks, hides the content and starts the first load. Each successful reply is
 * parsed into yearPermissions, which then fills the profile header, usage counters, pending counts
 * and the date-sorted list. mCurrentYear and yearPermissions are shared state: the arrows change
 * the year and reload, and the create and edit dialogs receive yearPermissions and ask for a
 * reload when they succeed.
 */
package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.YearPermissions;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.OnPermissionFragmentInteractionListener;
import es.ellarix.gymup.ui.adapter.PermissionAdapter;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;

public class PermissionsFragment extends BaseFragment implements OnDateSelectedListener {


    /**
     * Fragment-manager tag for the create dialog shown from the request button.
     */
    private static final String FRAGMENT_TAG_CREATE_PERMISSION = "create_permission";

    /**
     * Year whose data is shown and requested; the arrows change it by one with no bounds, and
     * replies for any other year are dropped.
     */
    private int mCurrentYear;

    private RecyclerView mRecyclerView;

    private PermissionAdapter mAdapter;

    private CustomButton mBtRequestPermissions;

    private TextView mTvHolidaysCount;
    private TextView mTvPlpCount;
    private TextView mTvYearLabel;
    private TextView mTvUserName;
    private TextView mTvUserRole;

    private TextView mTvTemporaryIncapacitationDays;
    private TextView mTvEhcHours;
    private TextView mTvPlpDays;
    private TextView mTvBenefitDays;
    private TextView mTvPendingHolidays;
    private TextView mTvPendingHolidaysLabel;
    private TextView mTvPendingPlps;
    private TextView mTvPendingPlpsLabel;

    private ViewGroup mVgTemporaryIncapacitationDays;

    /**
     * Latest parsed reply, null until the first successful load; it is handed to the create and
     * edit dialogs as they open, so they see the data of the year shown at that moment.
     */
    private YearPermissions yearPermissions;

    private ImageView mIvPermissionsAvatar;

    /**
     * Fragment-manager tag for the edit dialog opened from a list item.
     */
    private static final String FRAGMENT_TAG_EDIT_PERMISSION_MODAL = "EDIT_PERMISSION_MODAL";

    public static PermissionsFragment newInstance() {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);

        mRecyclerView = view.findViewById(R.id.rv_permissions);

        // Label is updated before requestData so both use the new year; requestData captures that
        // year for its staleness check.
        view.findViewById(R.id.bt_calendar_picker_prev).setOnClickListener(view1 -> {
            mCurrentYear--;
            setYearLabelText();
            requestData();
        });

        view.findViewById(R.id.bt_calendar_picker_next).setOnClickListener(view1 -> {
            mCurrentYear++;
            setYearLabelText();
            requestData();
        });

        mTvYearLabel = view.findViewById(R.id.tv_permissions_year_label);

        // Set before setYearLabelText runs at the end of this method and before onViewCreated
        // starts the first request, both of which read it.
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

        mBtRequestPermissions = view.findViewById(R.id.bt_permission_item_request_permissions);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtRequestPermissions);

        mTvPendingHolidays = view.findViewById(R.id.tv_permission_pending_holidays);
        mTvPendingHolidaysLabel = view.findViewById(R.id.tv_permission_pending_holidays_label);

        mTvPendingPlps = view.findViewById(R.id.tv_permission_pending_plps);
        mTvPendingPlpsLabel = view.findViewById(R.id.tv_permission_pending_plps_label);

        mTvHolidaysCount = view.findViewById(R.id.tv_permission_holidays_count);
        mTvPlpCount = view.findViewById(R.id.tv_permission_plp_count);

        // Requires the host activity to be MainActivity; the cast fails with any other host.
        view.findViewById(R.id.bt_permission_item_calendar).setOnClickListener((v) -> ((MainActivity) getActivity()).showCalendarGrid());

        view.findViewById(R.id.bt_permission_item_request_permissions).setOnClickListener((v) -> {

            // On a successful create the dialog is dismissed and the current year is reloaded so
            // the new request appears in the list and counters.
            PermissionsCreateFragment.newInstance(new PermissionsCreateFragment.PermissionsCreateListener() {
                @Override
                public void onCloseClick(PermissionsCreateFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onPermissionCreatedOk(PermissionsCreateFragment fragment) {
                    fragment.dismiss();
                    requestData();
                }
            }, yearPermissions).show(getParentFragmentManager(), FRAGMENT_TAG_CREATE_PERMISSION);
        });

        mVgTemporaryIncapacitationDays = view.findViewById(R.id.la_permissions_ti_days);
        mTvTemporaryIncapacitationDays = view.findViewById(R.id.tv_permissions_ti_num_days);
        mTvBenefitDays = view.findViewById(R.id.tv_permissions_benefit_num_days);
        mTvPlpDays = view.findViewById(R.id.tv_permissions_plp_num_days);
        mTvEhcHours = view.findViewById(R.id.tv_permissions_ehc_num_hours);

        mIvPermissionsAvatar = view.findViewById(R.id.iv_permissions_avatar);
        mTvUserName = view.findViewById(R.id.tv_permission_user_name);
        mTvUserRole = view.findViewById(R.id.tv_permission_user_role);

        // Runs only after mTvYearLabel and mCurrentYear are assigned above, since it reads both.
        setYearLabelText();

        return view;
    }

    /**
     * Must be called after onCreateView has assigned mTvYearLabel. Both spans start where the year
     * text is found in the formatted title; for example, if the title were "Calendar 2024",
     * indexOf returns 9 and each span covers characters 9 to 13.
     */
    public void setYearLabelText() {

        // Highlights the four-digit year inside the label
        String title = String.format(getString(R.string.calendar_year), mCurrentYear);
        SpannableString ss1 = new SpannableString(title);
        ss1.setSpan(new ForegroundColorSpan(ContextResourceHelper.getPrincipalColor(getContext())),
                title.indexOf(String.valueOf(mCurrentYear)),
                title.indexOf(String.valueOf(mCurrentYear)) + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss1.setSpan(new RelativeSizeSpan(1.2f),
                title.indexOf(String.valueOf(mCurrentYear)),
                title.indexOf(String.valueOf(mCurrentYear)) + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTvYearLabel.setText(ss1);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with the progress indicator off; requestDidStart turns it on once the request
        // begins.
        showProgressDialog(false);
        ((MainActivity) getActivity()).showProgress(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL, R.drawable.permission_divider));

        mAdapter = new PermissionAdapter(new ArrayList<>(), new OnPermissionFragmentInteractionListener() {
            @Override
            public void onItemSelected(Permission item) {

                // Editing opens only for pending requests, or accepted ones that are paid leave or
                // temporary incapacitation; tapping, for example, an accepted holidays request
                // does nothing.
                if (item.status == Permission.STATUS_PENDING || (item.status == Permission.STATUS_ACCEPTED && (item.isPaidLeavePermission() || item.isTemporaryIncapacitation()))) {
                    PermissionsEditFragment.newInstance(item, yearPermissions, new PermissionsEditFragment.PermissionsEditListener() {
                        @Override
                        public void onCloseClick(PermissionsEditFragment fragment) {
                            fragment.dismiss();
                        }

                        @Override
                        public void onPermissionEditedOk(PermissionsEditFragment fragment) {
                            fragment.dismiss();
                            // A successful edit reloads the year so the changed status and
                            // counters are shown.
                            requestData();
                        }
                    }).show(getParentFragmentManager(), FRAGMENT_TAG_EDIT_PERMISSION_MODAL);
                }
            }

            @Override
            public void onGenerateReport(Permission item) {

                String url = "";
                // The report endpoint depends on the permission type, and the numeric id is
                // inserted through %d. "PersonalDay" is compared through TYPE_PERSONAL_DAY, the
                // same constant used when counting pending requests.
                if (item.type.equals(Permission.TYPE_HOLIDAYS_REQUEST)) {
                    url = "https://backoffice.example/api/v1/permissions/%d/report_holidays";
                    url = String.format(url, item.id);
                } else if (item.type.equals(Permission.TYPE_PAID_LEAVE_PERMISSION)) {
                    url = "https://backoffice.example/api/v1/permissions/%d/report_paid_leave_permission";
                    url = String.format(url, item.id);
                } else if (item.type.equals(Permission.TYPE_PERSONAL_DAY)) {
                    url = "https://backoffice.example/api/v1/permissions/%d/report_personal_days";
                    url = String.format(url, item.id);
                } else if (item.type.equals(Permission.TYPE_TEMPORARY_INCAPACITATION)) {
                    url = "https://backoffice.example/api/v1/permissions/%d/report_temporary_incapacitation";
                    url = String.format(url, item.id);
                } else if (item.type.equals(Permission.TYPE_EXTRA_HOURS_COMPENSATION)) {
                    url = "https://backoffice.example/api/v1/permissions/%d/report_extra_hours_compensation";
                    url = String.format(url, item.id);
                }

                // Reports are fetched as PDF documents.
                downloadAndPreviewAndSave(url, "application/pdf");
            }

            @Override
            public void onDownloadDocuments(Permission permission) {
                // Fetches every document attached to the tapped permission.
                downloadDocumentContent(permission);
            }

        });

        mRecyclerView.setAdapter(mAdapter);

        // The content stays invisible until a reply arrives, and FOCUS_BLOCK_DESCENDANTS keeps its
        // child views from taking focus.
        NestedScrollView scrollView = getView().findViewById(R.id.sv);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        scrollView.setVisibility(View.INVISIBLE);

        requestData();
    }

    /**
     * Loads the data for mCurrentYear. Every call starts a new request, and shouldAbort returns
     * false, so none is cancelled. A reply for a year other than the one shown is ignored.
     */
    public void requestData() {
        // Captured when the request is made; for example, tapping back twice from 2024 sends
        // requests for 2023 and 2022, and if the 2023 reply arrives after mCurrentYear is 2022 it
        // is dropped.
        final int requestedYear = mCurrentYear;
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String data) {
                // A stale reply returns before touching the progress indicator or any view,
                // leaving them to the request for the year now shown.
                if (requestedYear != mCurrentYear) {
                    return;
                }
                try {

                    // Progress is hidden and the content revealed before parsing, so a parse or
                    // binding failure below still leaves the screen visible.
                    PermissionsFragment.this.showProgressDialog(false);
                    getView().findViewById(R.id.sv).setVisibility(View.VISIBLE);

                    JSONObject json = new JSONObject(data);

                    // Replaces the shared data that later dialogs and list callbacks use.
                    yearPermissions = JSONParser.parseYearHolidays(json);

                    mTvUserName.setText(yearPermissions.user.fullname);
                    mTvUserRole.setText(yearPermissions.user.category);

                    Picasso.get()
                            .load(yearPermissions.user.full_avatar_url)
                            .placeholder(R.drawable.staff_default_user)
                            .error(R.drawable.staff_default_user)
                            .into(mIvPermissionsAvatar);

                    mTvTemporaryIncapacitationDays.setText(String.valueOf(yearPermissions.temporaryIncapacitationDays));
                    // If the used value carries a fraction, intValue drops it, so 7.5 hours would
                    // show as 7; the colour check below still compares the unrounded value.
                    mTvEhcHours.setText(String.valueOf(yearPermissions.availableExtraHours.used.intValue()));
                    mTvPlpDays.setText(String.valueOf(yearPermissions.paidLeavePermissionDays));
                    mTvBenefitDays.setText(String.valueOf(yearPermissions.socialSecurityBenefitsDays));

                    // Each counter gets its highlight colour only when above zero, otherwise the
                    // neutral slate colour.
                    mTvTemporaryIncapacitationDays.setTextColor(getResources().getColor(yearPermissions.temporaryIncapacitationDays > 0 ? R.color.rosy_pink : R.color.slate));
                    mTvEhcHours.setTextColor(getResources().getColor(yearPermissions.availableExtraHours.used > 0 ? R.color.selected_ehc_icon_color : R.color.slate));
                    mTvPlpDays.setTextColor(getResources().getColor(yearPermissions.paidLeavePermissionDays > 0 ? R.color.selected_plp_icon_color : R.color.slate));
                    mTvBenefitDays.setTextColor(getResources().getColor(yearPermissions.socialSecurityBenefitsDays > 0 ? R.color.selected_benefit_icon_color : R.color.slate));

                    // Builds "used/total" text; with 3 used of 22 the text is "3/22", indexOf("/")
                    // is 1, and the colour span below covers only the "3".
                    String dataHolidays = String.format("%d/%d", yearPermissions.availableHolidays.used, yearPermissions.availableHolidays.total);
                    String dataPlps = String.format("%d/%d", yearPermissions.availablePersonalDays.used, yearPermissions.availablePersonalDays.total);

                    SpannableString dataPlpsSpan = new SpannableString(dataPlps);
                    SpannableString dataHolidaysSpan = new SpannableString(dataHolidays);

                    dataHolidaysSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color)), 0, dataHolidays.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dataPlpsSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color)), 0, dataPlps.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    mTvHolidaysCount.setText(dataHolidaysSpan);
                    mTvPlpCount.setText(dataPlpsSpan);

                    int pendingHolidays = 0;
                    int pendingPlps = 0;

                    // Only pending holidays and personal-day requests are counted; every other
                    // type or status is skipped.
                    for (Permission p : yearPermissions.permissions) {
                        if (Permission.TYPE_HOLIDAYS_REQUEST.equals(p.type)) {
                            if (p.status == Permission.STATUS_PENDING) {
                                pendingHolidays++;
                            }
                        } else if (Permission.TYPE_PERSONAL_DAY.equals(p.type)) {
                            if (p.status == Permission.STATUS_PENDING) {
                                pendingPlps++;
                            }
                        }
                    }

                    mTvPendingHolidays.setText(String.valueOf(pendingHolidays));
                    mTvPendingPlps.setText(String.valueOf(pendingPlps));

                    // Number and label switch together between the highlight and the no-pending
                    // colours.
                    if (pendingPlps > 0) {
                        mTvPendingPlps.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                        mTvPendingPlpsLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.pending_permission_label_text_color));
                    } else {
                        mTvPendingPlps.setTextColor(ContextCompat.getColor(getContext(), R.color.no_pending_permission_days_text_color));
                        mTvPendingPlpsLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.no_pending_permission_days_text_color));
                    }

                    if (pendingHolidays > 0) {
                        mTvPendingHolidays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color));
                        mTvPendingHolidaysLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.pending_permission_label_text_color));
                    } else {
                        mTvPendingHolidays.setTextColor(ContextCompat.getColor(getContext(), R.color.no_pending_permission_days_text_color));
                        mTvPendingHolidaysLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.no_pending_permission_days_text_color));
                    }

                    // Sorts in place by start date ascending, after counting, and the same list
                    // object is then handed to the adapter and stays in yearPermissions for the
                    // dialogs.
                    Collections.sort(yearPermissions.permissions, (p1, p2) -> p1.from.compareTo(p2.from));

                    mAdapter.setList(yearPermissions.permissions, yearPermissions.user);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            // The view and context checks cover a reply that arrives after the fragment has lost
            // its view or been detached; the server message is shown as a long toast.
            @Override
            public void requestDidFailed(String message) {
                if (requestedYear != mCurrentYear) {
                    return;
                }
                PermissionsFragment.this.showProgressDialog(false);
                if (getView() != null) {
                    getView().findViewById(R.id.sv).setVisibility(View.VISIBLE);
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }).permissions(mCurrentYear);
    }

    /**
     * Calls downloadAndPreviewAndSave once per attached document with its own URL and type; an
     * empty documents list does nothing.
     */
    private void downloadDocumentContent(Permission permission) {

        for (Document doc : permission.documents) {
            downloadAndPreviewAndSave(doc.url, doc.type);
        }

    }

    /**
     * Pull-to-refresh reloads the year currently shown.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData();
    }

    /**
     * Back presses trigger no action on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Part of OnDateSelectedListener; long-pressing a date does nothing here.
     */
    @Override
    public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

    }

    /**
     * Part of OnDateSelectedListener; selecting a date does nothing here.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean isNavigation) {

    }
}
