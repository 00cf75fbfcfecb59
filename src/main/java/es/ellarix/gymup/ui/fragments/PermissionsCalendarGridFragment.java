/*
 * Shows a permissions year grid that is built only after the fragment's root view is first laid
 * out, and revealed some seconds later. onViewCreated shows the gpb spinner and registers a
 * one-shot layout listener that posts lazzyCalendar. lazzyCalendar creates the grid fully
 * transparent and appends it to the root view. After the grid lays out, a task posted with a 4000
 * ms delay makes it opaque, unhooks its listener and hides the progress views. A tapped day is
 * handed to MainActivity.showCalendarList.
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
import es.ellarix.gymup.ui.views.calendar.PermissionCalendarYearGridList;

public class PermissionsCalendarGridFragment extends BaseFragment  implements OnDateSelectedListener{

    /**
     * Set from the layout's pcl_widget in onCreateView, then replaced by the grid that
     * lazzyCalendar builds and appends.
     */
    private PermissionCalendarYearGridList pcl;

    /**
     * True while no reveal is pending; the layout listener sets it false so further layout passes
     * during the 4000 ms wait queue no second reveal, and the delayed task sets it back to true.
     */
    private boolean mFirst = true;

    public static PermissionsCalendarGridFragment newInstance(String param1, String param2) {
        PermissionsCalendarGridFragment fragment = new PermissionsCalendarGridFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_permissions_calendar_grid,
                container, false);
        pcl = rootView.findViewById(R.id.pcl_widget);
        return rootView;
    }

    private void lazzyCalendar() {
        pcl = new PermissionCalendarYearGridList(getContext());
        pcl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The host activity must be a MainActivity, or this cast throws when a day is picked.
        pcl.setListener(day -> ((MainActivity)getActivity()).showCalendarList(day));
        // Transparent until the delayed reveal, so the grid is attached and laid out without being
        // seen.
        pcl.setAlpha(0f);

        pcl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout(){
                if (mFirst) {
                    mFirst = false;
                    // Kept so the delayed task can unregister this same listener.
                    final ViewTreeObserver.OnGlobalLayoutListener o = this;
                    getView().postDelayed(() -> {
                        // The fragment may lose its view or activity during the 4000 ms; then the
                        // flag is reset and nothing is touched, so a later layout pass can
                        // schedule the reveal again.
                        if (getView() == null || getActivity() == null) {
                            mFirst = true;
                            return;
                        }
                        pcl.setAlpha(1f);
                        // Once the grid is revealed, later layout passes no longer schedule
                        // reveals.
                        pcl.getViewTreeObserver().removeOnGlobalLayoutListener(o);
                        showProgressDialog(false);
                        ((MainActivity)getActivity()).showProgress(false);
                        mFirst = true;
                        getView().findViewById(R.id.gpb).setVisibility(View.GONE);
                    }, 4000);
                }
            }
        });
        ((ViewGroup)getView()).addView(pcl);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes itself on the first layout pass, so the grid is built once per created view;
        // posting moves lazzyCalendar out of the layout pass in progress.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout(){
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getView().post(() -> lazzyCalendar());
            }
        });

        // The spinner stays visible until the delayed reveal hides it.
        View progress = view.findViewById(R.id.gpb);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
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
