/*
 * Shows a month-list permissions calendar for a given year and month, built after the first layout
 * and revealed with a delay. The year and month travel from newInstance through the arguments
 * Bundle to onCreate. lazzyCalendar hands them to a new PermissionCalendarSv and appends it,
 * transparent, to the root view. The activity's progress indicators are hidden at once while the
 * local gpb spinner shows; 4000 ms after a calendar layout pass, a posted task makes the calendar
 * opaque and hides gpb and v_processing. Dates the calendar reports, with their type, go to
 * MainActivity.onPermissionConfirm.
 */
package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;
import es.ellarix.gymup.ui.views.calendar.PermissionCalendarSv;

public class PermissionsCalendarListFragment extends BaseFragment implements OnDateSelectedListener {

    /**
     * Bundle keys for the year and month, read back in onCreate.
     */
    private static final String ARG_YEAR = "current_year";
    private static final String ARG_MONTH = "current_month";

    private PermissionCalendarSv pcl;
    private int mCurrentMonth;

    private int mCurrentYear;

    /**
     * Year and month are kept in plain fields and in the arguments Bundle, so they survive
     * recreation of this fragment.
     */
    public static PermissionsCalendarListFragment newInstance(int currentYear, int currentMonth) {
        PermissionsCalendarListFragment fragment = new PermissionsCalendarListFragment();
        fragment.mCurrentYear = currentYear;
        fragment.mCurrentMonth = currentMonth;
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, currentYear);
        args.putInt(ARG_MONTH, currentMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the value already in the field, such as the one set by
            // newInstance.
            mCurrentYear = args.getInt(ARG_YEAR, mCurrentYear);
            mCurrentMonth = args.getInt(ARG_MONTH, mCurrentMonth);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permissions_calendar_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity's progress indicators are cleared here; the local gpb spinner below takes
        // their place until the calendar is revealed.
        showProgressDialog(false);
        ((MainActivity)getActivity()).showProgress(false);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout(){
                // Removes itself on the first layout so only one calendar is built; the post runs
                // lazzyCalendar after the current layout pass.
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getView().post(() -> lazzyCalendar());
            }
        });

        View progress = getView().findViewById(R.id.gpb);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void lazzyCalendar() {
        pcl = new PermissionCalendarSv(getContext());
        // Fills the parent in both directions, unlike the year grid, which wraps its height.
        pcl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pcl.setAlpha(0f);
        // Set before the view is attached, so its first layout already uses them.
        pcl.setCurrentYear(mCurrentYear);
        pcl.setCurrentMonth(mCurrentMonth);
        // Requires a MainActivity host; the cast throws otherwise.
        pcl.setListener((dates, type) -> ((MainActivity)getActivity()).onPermissionConfirm(dates, type));

        // There is no guard flag here: each calendar layout pass within the first 4000 ms queues
        // its own delayed task. The first task to run unregisters the listener, and the others
        // repeat the same reveal steps.
        pcl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout(){
                final ViewTreeObserver.OnGlobalLayoutListener o = this;
                getView().postDelayed(() -> {
                    // Skips the reveal when the view or activity has gone during the delay.
                    if (getView() == null || getActivity() == null) {
                        return;
                    }
                    pcl.setAlpha(1f);
                    pcl.getViewTreeObserver().removeOnGlobalLayoutListener(o);
                    showProgressDialog(false);
                    ((MainActivity)getActivity()).showProgress(false);
                    getView().findViewById(R.id.v_processing).setVisibility(View.GONE);
                    getView().findViewById(R.id.gpb).setVisibility(View.GONE);
                }, 4000);
            }
        });
        ((ViewGroup)getView()).addView(pcl);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
    }

    @Override
    public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

    }
}
