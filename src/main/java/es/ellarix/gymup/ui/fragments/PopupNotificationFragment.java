/*
 * Shows a dropdown panel of notifications that slides down once the list has laid out its last
 * item, and slides back up before telling the host which notification, if any, was chosen.
 * newInstance puts the unread count and the list into the arguments. onCreate reads them back, and
 * onCreateView hands them to PopupNotificationAdapter with this fragment as its callback. When the
 * adapter calls onItemSelected, the method opens a screen in MainActivity chosen by the
 * notification type, marks the notification viewed on the server and then refreshes the toolbar
 * count. Closing goes through hideContent, whose animation end passes the item to the host
 * listener set in onAttach.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.OnPopupNotificationFragmentInteractionListener;
import es.ellarix.gymup.ui.adapter.PopupNotificationAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class PopupNotificationFragment extends BaseFragment implements OnPopupNotificationFragmentInteractionListener {
    private static final String ARG_NUMBER_OF_UNREAD_NOTIFICATIONS = "number_of_unread_notifications";
    private static final String ARG_NOTIFICATIONS = "notifications";
    /**
     * These defaults stay in place when no arguments were set, so the view then shows the empty
     * state.
     */
    int numberOfUnreadNotifications;
    List<Notification> notifications = new ArrayList<>();
    /**
     * The host activity, set in onAttach and cleared in onDetach; hideContent and
     * onCheckAllSelected report to it.
     */
    private OnPopupNotificationFragmentInteractionListener mListener;

    public static PopupNotificationFragment newInstance(int numberOfUnreadNotifications, List<Notification> notifications) {
        PopupNotificationFragment fragment = new PopupNotificationFragment();
        Bundle args = new Bundle();
        // The int is boxed to an Integer here; onCreate can still read it with getInt because a
        // Bundle stores the Integer under this key.
        args.putSerializable(ARG_NUMBER_OF_UNREAD_NOTIFICATIONS, numberOfUnreadNotifications);
        // The cast needs a Serializable list implementation such as ArrayList; any other list
        // throws ClassCastException at this point.
        args.putSerializable(ARG_NOTIFICATIONS, (Serializable) notifications);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty, so this fragment takes no action on back.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PopupNotificationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            numberOfUnreadNotifications = getArguments().getInt(ARG_NUMBER_OF_UNREAD_NOTIFICATIONS);
            // Unchecked cast: it yields whatever list was stored by newInstance.
            notifications = (List<Notification>) getArguments().getSerializable(ARG_NOTIFICATIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_notification_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        // A tap on the list's own background closes the panel without choosing an item.
        recyclerView.setOnClickListener(v -> hideContent(null));
        View content = view.findViewById(R.id.la_notifications_content);

        if (notifications.size() > 0) {
            view.findViewById(R.id.la_notifications_no_notifs).setVisibility(View.GONE);
            view.findViewById(R.id.la_notifications_content).setVisibility(View.VISIBLE);
            // The content stays invisible until the slide-in starts, because onAnimationStart sets
            // alpha back to 1; this keeps it from flashing in its final position.
            content.setAlpha(0f);
            // onLayoutChildren is overridden so that the slide-in starts only after items have
            // been positioned, when the last item's size and place are known.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    super.onLayoutChildren(recycler, state);

                    int firstVisibleItemPosition = findFirstVisibleItemPosition();
                    // Stops when no item is visible; NO_POSITION is -1, so the first test always
                    // holds whenever the second does.
                    if (firstVisibleItemPosition != 0 && firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    int lastVisibleItemPosition = findLastVisibleItemPosition();
                    // The trimming and the animation happen only on a layout pass in which the
                    // last adapter item is on screen, and they run again on each such pass.
                    if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                        View lastItemView = findViewByPosition(lastVisibleItemPosition);
                        int[] itemPosition = new int[2];
                        lastItemView.getLocationInWindow(itemPosition);

                        int[] rvPosition = new int[2];
                        recyclerView.getLocationInWindow(rvPosition);

                        int itemBottom = itemPosition[1] + lastItemView.getMeasuredHeight();
                        int rvBottom = rvPosition[1];
                        // Window coordinates: if the list top is at 200 and the last item starts
                        // at 500 with a height of 100, then itemBottom is 600 and bottom is 400.
                        int bottom = itemBottom - rvBottom;
                        // Moves the list's bottom edge so the list ends where its last item ends,
                        // and touches below that fall to the root view.
                        recyclerView.setBottom(bottom);

                        // Starts the content one full content height above its place and moves it
                        // down to its resting position over 500 ms.
                        TranslateAnimation animate = new TranslateAnimation(
                                0,
                                0,
                                -content.getMeasuredHeight(),
                                0);
                        animate.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {
                                content.setAlpha(1f);
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {

                            }
                        });
                        animate.setDuration(500L);
                        content.startAnimation(animate);
                    }
                }
            });
            recyclerView.setAdapter(new PopupNotificationAdapter(notifications, numberOfUnreadNotifications, this));
        } else {
            // With no notifications only the empty-state view is shown, and no adapter or layout
            // manager is attached.
            view.findViewById(R.id.la_notifications_no_notifs).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_notifications_content).setVisibility(View.GONE);
        }
        // Returning false leaves the touch unconsumed; each ACTION_DOWN on the root closes the
        // panel and reports null to the host.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideContent(null);
            }
            return false;
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnPopupNotificationFragmentInteractionListener) {
            mListener = (OnPopupNotificationFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPopupNotificationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemSelected(Notification notification) {
        // The employee record is read from default preferences so the contract case can decide
        // whether to open the staff web page.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Employee employee = null;
        try {
            // A missing key parses "{}", and any parse failure is swallowed, so employee stays
            // null and the user counts as neither supervisor nor admin.
            employee = JSONParser.parseEmployee(new JSONObject(sharedPreferences.getString("employee", "{}")));
        } catch (Exception e) {
        }

        boolean isCoachMenu = false;
        if (employee != null) {
            for (TimetableRole timetableRole : employee.timetableRoles) {
                if (timetableRole.key.equals("supervisor")) {
                    isCoachMenu = true;
                }
            }
        }

        // After this, isCoachMenu is true when the employee has a "supervisor" role or is an
        // admin; for example, an admin with no roles gets true.
        if (!isCoachMenu && (employee == null || !employee.isAdmin)) {
            isCoachMenu = false;
        } else {
            isCoachMenu = true;
        }

        if (notification != null) {
            // Pending-signature notifications open the dashboard directly, without the slide-up
            // animation.
            if (Notification.TYPE_PENDING_SIGNATURE_DOCUMENT_NOTIFICATION.equals(notification.notificationType)) {
                ((MainActivity) getActivity()).dashboard();
            } else if (Notification.TYPE_MESSAGE_NOTIFICATION.equals(notification.notificationType)) {
                hideContent(notification);
                // The messages screen for employees or for customers is chosen by the stored mode.
                if (SharedPreferencesHelper.isEmployeeMode()) {
                    MessagesFragment fragment = new MessagesFragment();
                    ((MainActivity) getActivity()).setFragment("messages", fragment, false);
                } else {
                    CustomerMessagesFragment fragment = new CustomerMessagesFragment();
                    ((MainActivity) getActivity()).setFragment("messages_customer", fragment, false);
                }
            } else if (Notification.TYPE_REPLACEMENT_NOTIFICATION.equals(notification.notificationType)) {
                // Replacement and multicancel notifications both open the same replacements
                // screen.
                hideContent(notification);
                ReplacementsFragment fragment = new ReplacementsFragment();
                ((MainActivity) getActivity()).setFragment("replacements", fragment, false);
            } else if (Notification.TYPE_MULTICANCEL_REQUEST_NOTIFICATION.equals(notification.notificationType)) {
                hideContent(notification);
                ReplacementsFragment fragment = new ReplacementsFragment();
                ((MainActivity) getActivity()).setFragment("replacements", fragment, false);
            } else if (Notification.TYPE_CONTRACT_NOTIFICATION.equals(notification.notificationType)) {
                hideContent(notification);
                // Only supervisors and admins get the staff web page; for everyone else this type
                // just closes the panel.
                if (isCoachMenu) {
                    ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "staff");
                }
            } else if (Notification.TYPE_PAYSLIP_NOTIFICATION.equals(notification.notificationType)) {
                hideContent(notification);
                MyRemunerationFragment fragment = MyRemunerationFragment.newInstance();
                ((MainActivity) getActivity()).setFragment("my_remuneration", fragment, false);
            } else if (Notification.TYPE_ORDER_NOTIFICATION.equals(notification.notificationType)) {
                hideContent(notification);
                // The order screen defaults to the staff dashboard and is replaced by the customer
                // incidents dashboard in customer mode.
                BaseFragment fragment = DashboardFragment.newInstance(false);
                String code = "dashboard";
                if (SharedPreferencesHelper.isCustomerMode()) {
                    fragment = CustomerDashboardIncidentsFragment.newInstance(false);
                    code = "customer_incidents_dashboard";
                }
                ((MainActivity) getActivity()).setFragment(code, fragment, false);
            }

            // Each non-null notification is marked viewed, whatever its type and even if no screen
            // matched, and the request starts after navigation.
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {


                @Override
                public void requestDidStart() {

                }

                @Override
                public void requestDidFinishOK(String output) {
                    // Once the server accepts, the toolbar count is re-requested; if the fragment
                    // is no longer attached the call fails and the exception is ignored.
                    try {
                        ((MainActivity) getActivity()).requestToolbarNotifications();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void requestDidFailed(String message) {

                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            httpClient.notificationsViewed(notification.id, sharedPreferences.getString("selected_profile", ""));
        } else {
            // A null selection only closes the panel and sends no request.
            hideContent(null);
        }
    }

    @Override
    public void onCheckAllSelected() {
        // Check-all is not handled here; it is forwarded to the host activity.
        mListener.onCheckAllSelected();
    }

    /**
     * Slides the content up by its measured height over 500 ms; the item, possibly null, reaches
     * the host only when the animation ends.
     */
    void hideContent(Notification item) {
        View content = getView().findViewById(R.id.la_notifications_content);
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                -content.getMeasuredHeight());
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Alpha 0 keeps the content hidden once the animation clears its transform,
                // because otherwise it would snap back into view.
                content.setAlpha(0f);
                mListener.onItemSelected(item);
            }
        });
        animate.setDuration(500L);
        content.startAnimation(animate);
    }
}
