/*
 * Shows a paged list of server notifications, filtered by the types picked in a selector view, and
 * lets the user open, hide, act on or mark all of them as viewed. Pages come from requestData
 * using the offset in firstItem. bindNotificationsData replaces the list when firstItem is 0 and
 * appends otherwise, then moves firstItem to the list size. Every action that changes server state
 * resets firstItem to 0 and reloads, so the list is rebuilt from the first page. Paging is gated
 * by requestingData, moreNotifications and the bottom spinner's visibility together.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.NotificationAdapter;
import es.ellarix.gymup.ui.adapter.OnNotificationFragmentInteractionListener;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.NotificationsSelector;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment implements NotificationsSelector.NotificationSelectorListener, OnNotificationFragmentInteractionListener {
    /**
     * Items asked for per request. A bind that received exactly this many raw items assumes more
     * may exist: 10 received sets moreNotifications true, while 7 sets it false.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Index of the row to drop, captured before the hide request and again in the success
     * callback. It is reset to -1 on every bind.
     */
    private int mItemToDelete = -1;
    /**
     * Start offset sent with the next request. Zero means first page, and it also makes the bind
     * replace the list, shows the full-screen progress dialog and refreshes the toolbar badge.
     * After each bind it equals the number of items held, e.g. 20 after two full pages.
     */
    private int firstItem = 0;
    /**
     * Read only from first-page responses; later pages leave it alone. It is decremented locally
     * when an unread item is marked viewed and reaches the adapter on the next bind.
     */
    private int numberUnreadNotifications = 0;
    private ArrayList<Notification> notifications = new ArrayList();
    private NotificationAdapter adapter;
    private SharedPreferences sharedPreferences;
    /**
     * Cleared once a page returns fewer than PAGE_SIZE items, which stops scroll-triggered paging
     * until a later bind receives a full page again.
     */
    private boolean moreNotifications = true;
    /**
     * Set when a scroll or last-item callback starts a page load and cleared on success or
     * failure, so a second load is not started while one is in flight.
     */
    private boolean requestingData = false;
    /**
     * Type filter sent with every request; empty until the selector reports a selection.
     */
    private Integer[] types = {};
    private RecyclerView recyclerView;
    /**
     * Last first-page response that was bound. It is written to the saved state, so a restore
     * rebuilds only the first page from it.
     */
    private JSONObject data;

    public NotificationsFragment() {
        // Required empty public constructor
    }


    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The selector reports filter changes back through the onSelectionChanged overloads.
        NotificationsSelector notificationsSelector = view.findViewById(R.id.v_notifications_notification_type_selector);
        notificationsSelector.setNotificationTypeSelectorListener(this);
        notificationsSelector.setPrincipalColor(ContextResourceHelper.getPrincipalColor(getContext()));

        recyclerView = view.findViewById(R.id.list);
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return super.onInterceptTouchEvent(rv, e);
            }
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                super.onTouchEvent(rv, e);
            }
        });
        // The layout manager overrides onScrollStateChanged so that paging is checked each time
        // scrolling starts or stops.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public void onScrollStateChanged(int state) {
                super.onScrollStateChanged(state);

                // Load the next page when the last item becomes visible
                int position = findLastVisibleItemPosition();
                // All four conditions must hold: no request in flight, the last visible row is the
                // last list item, the previous page was full, and the bottom spinner is hidden.
                // With 20 items, reaching position 19 loads items from offset 20.
                if (!requestingData && position == notifications.size() - 1 && moreNotifications && getView().findViewById(R.id.la_notifications_ip).getVisibility() == View.GONE) {
                    requestingData = true;
                    getView().findViewById(R.id.la_notifications_ip).setVisibility(View.VISIBLE);
                    requestData();
                }

            }
        });

        // The adapter starts empty with zero unread; bindNotificationsData fills it.
        adapter = new NotificationAdapter(new ArrayList(), 0, this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first load waits for the view lifecycle's create event, so that getView() is set
        // when binding or requesting.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                if (getView() != null) {
                    // A restore rebuilds the first page from the saved JSON without a network
                    // call. Otherwise the first page is requested.
                    if (savedInstanceState != null && savedInstanceState.containsKey("notifications_data")) {
                        try {
                            // If the saved string does not parse, the exception is only printed,
                            // so the list stays empty and no request is made.
                            data = savedInstanceState.containsKey("notifications_data") ? new JSONObject(savedInstanceState.getString("notifications_data")) : null;
                            bindNotificationsData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        requestData();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Requests the next page at the default size, starting from the current firstItem.
     */
    private void requestData() {
        requestData(PAGE_SIZE);
    }

    private void requestData(int pageSize) {
        // The stored selected profile string is sent as the last argument of the notifications
        // call, with an empty string when none is stored.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // Only the first page uses the full-screen progress dialog; later pages rely on
                // the bottom spinner shown by the paging callers.
                if (firstItem == 0) showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String serverResponse) {
                showProgressDialog(false);
                requestingData = false;
                try {
                    // The response is bound only while the fragment is visible. The bottom
                    // spinner is hidden whenever the view exists.
                    if (getView() != null) getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                    // A response dropped here leaves firstItem unchanged, so the next request asks
                    // for the same offset again.
                    if (isVisible()) {
                        bindNotificationsData(new JSONObject(serverResponse));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    // The surrounding catch absorbs the NullPointerException thrown when the view
                    // is already gone.
                    showProgressDialog(false);
                    // Clearing the flag and hiding the spinner lets the next scroll or last-item
                    // callback ask again.
                    requestingData = false;
                    getView().findViewById(R.id.la_notifications_ip).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                // Requests are never aborted, so callbacks may arrive after the view is destroyed.
                return false;
            }


        });
        // Sends page size, offset, type filter and profile string; the answer comes back through
        // the listener above.
        httpClient.notifications(pageSize, firstItem, types, sharedPreferences.getString("selected_profile", ""));

        // The toolbar badge is refreshed only when the first page is requested, alongside the
        // reload.
        if (firstItem == 0) {
            ((MainActivity) getActivity()).requestToolbarNotifications();
        }
    }

    /**
     * Parses a page response into the list. With firstItem 0 it keeps the response for saved
     * state, reads numberUnreadNotifications and replaces the list. With firstItem 10 and ten
     * items received, the list grows to 20, firstItem becomes 20 and moreNotifications stays true.
     */
    private void bindNotificationsData(JSONObject data) throws JSONException {
        if (firstItem == 0) this.data = data;

        if (firstItem == 0) {
            numberUnreadNotifications = data.getInt("numberUnreadNotifications");
        }

        adapter.setUnreadNotifications(numberUnreadNotifications);

        int rawNotifications = 0;

        // "notifications" may be an array or a single object; any other JSON type fails the cast
        // below.
        Object notificationsObj = data.get("notifications");
        if (firstItem == 0) {
            // A fresh list is created and the adapter is cleared, so the first page never mixes
            // with earlier rows.
            notifications = new ArrayList();
            adapter.clear();
        }

        if (notificationsObj instanceof JSONArray) {
            JSONArray notificationsArray = (JSONArray) notificationsObj;
            for (int i = 0; i < notificationsArray.length(); i++) {
                notifications.add(JSONParser.parseNotification(notificationsArray.getJSONObject(i)));
            }
            rawNotifications = notificationsArray.length();
        } else {
            // A single object counts as one raw item, which sets moreNotifications false while
            // PAGE_SIZE is 10.
            JSONObject object = (JSONObject) notificationsObj;
            Notification notification = JSONParser.parseNotification(object);
            notifications.add(notification);
            rawNotifications = 1;
        }

        // The next offset is the count of parsed items held, not the count in this response.
        firstItem = notifications.size();
        // Compares the items received in this response, not the total list size, against the page
        // size.
        moreNotifications = rawNotifications == PAGE_SIZE;

        adapter.setList(notifications);
        // Any index captured earlier no longer matches the rebuilt rows.
        mItemToDelete = -1;
        // The empty state is shown only when no item is left after binding.
        adapter.showEmpty(notifications.size() == 0);

        (getView().findViewById(R.id.la_notifications_ip)).setVisibility(View.GONE);
    }


    @Override
    public void onItemSelected(Notification item) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        // A null viewed field marks an unread item. It is first marked viewed on the server, and
        // the user is taken to the target only when the server returns result true; a failed
        // request does nothing. Items already viewed open at once.
        if (item.viewed == null) {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {

                }

                @Override
                public void requestDidFinishOK(String serverResponse) {
                    try {
                        JSONObject response = new JSONObject(serverResponse);
                        if (response.getBoolean("result")) {
                            Date now = new Date();
                            // The row is marked viewed in the adapter without reloading the list.
                            adapter.setViewed(item);
                            numberUnreadNotifications--;
                            navigateToNotification(item);
                            try {
                                ((MainActivity) getActivity()).requestToolbarNotifications();
                            } catch (Exception e) {
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void requestDidFailed(String errorMessage) {

                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            // The selected profile string is sent as the auth token for this call.
            String auth_token = sharedPreferences.getString("selected_profile", "");
            httpClient.notificationsViewed(item.id, auth_token);
        } else {
            navigateToNotification(item);
        }
    }

    @Override
    public void onSelectionChanged(Integer[] types) {
        // A filter change restarts at offset 0. The adapter is cleared before the request, and the
        // bind then replaces the list.
        this.types = types;
        firstItem = 0;
        adapter.clear();
        requestData();
    }

    /**
     * Maps the notification type to a screen in the hosting activity; types with no branch leave
     * the user where they are. Message notifications open one of two message screens depending on
     * employee mode.
     */
    public void navigateToNotification(Notification notification) {
        if (Notification.TYPE_PENDING_SIGNATURE_DOCUMENT_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).dashboard();
        } else if (Notification.TYPE_MESSAGE_NOTIFICATION.equals(notification.notificationType)) {
            if (SharedPreferencesHelper.isEmployeeMode()) {
                ((MainActivity) getActivity()).setFragment("messages", new MessagesFragment(), false);
            } else {
                ((MainActivity) getActivity()).setFragment("messages_customer", new CustomerMessagesFragment(), false);
            }
        } else if (Notification.TYPE_REPLACEMENT_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("replacements", new ReplacementsFragment(), false);
        } else if (Notification.TYPE_CONTRACT_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "staff");
        } else if (Notification.TYPE_MULTICANCEL_REQUEST_NOTIFICATION.equals(notification.notificationType)) {
            // These preferences come from the activity context, while other calls use the
            // application instance; both give the default preferences.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String url = "https://manager.example/api/v1/users/app_web_navigate_menu";
            // Builds a form-encoded string from the stored user id (0 when absent), the stored
            // access token (empty when absent) and a fixed menu item.
            String params = String.format("id=%d&access_token=%s&menu_item_id=%s",
                    sharedPreferences.getInt("id", 0),
                    sharedPreferences.getString("access_token", ""),
                    "substitutions");

            // String.getBytes() encodes with the platform default charset before the bytes are
            // handed to the web screen.
            WebFragment fragment = WebFragment.newInstance(url, params.getBytes());
            ((MainActivity) getActivity()).setFragment("substitutions", fragment, false);

        } else if (Notification.TYPE_PAYSLIP_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("remuneration", MyRemunerationFragment.newInstance(), false);
        } else if (Notification.TYPE_HOLIDAYS_REQUEST_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (Notification.TYPE_HOLIDAYS_REQUEST_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (Notification.TYPE_HOLIDAYS_REQUEST_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (Notification.TYPE_PLP_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (Notification.TYPE_EHC_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("permissions", PermissionsFragment.newInstance(), false);
        } else if (Notification.TYPE_IN_OUT_WEEKLY_REPORTS_NOTIFICATION.equals(notification.notificationType)) {
            ((MainActivity) getActivity()).setFragment("ior", CheckinsFragment.newInstance(), false);
        }
    }

    @Override
    public void onSelectionChanged(Integer[] types, String title) {
        // Same as the other overload, but it also updates the title shown by the adapter.
        adapter.setTitle(title);
        this.types = types;
        firstItem = 0;
        adapter.clear();
        requestData();
    }

    @Override
    public void onActionClick(Notification notification, Notification.FastActionButton fab) {
        // The dialog text and its bold part come from the action button's confirmation settings.
        SpannableString textString = ContextResourceHelper.getSpannableString(getContext(), fab.confirmDialog.textString, fab.confirmDialog.boldText);

        // A confirmation dialog guards the action. OK calls the button's URL, and a successful
        // answer shows any server message and then reloads from the first page. Cancel only
        // dismisses, and a failed request is ignored.
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog confirmationDialog) {
                confirmationDialog.dismiss();

                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {

                    }

                    @Override
                    public void requestDidFinishOK(String serverResponse) {
                        firstItem = 0;

                        try {
                            JSONObject response = new JSONObject(serverResponse);
                            // The toast appears only when "message" is present and not JSON null.
                            if (response.has("message") && !response.isNull("message")) {
                                Toast.makeText(getContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The reload runs even when the response did not parse, because the catch
                        // above falls through to here.
                        firstItem = 0;
                        requestData();
                    }

                    @Override
                    public void requestDidFailed(String errorMessage) {

                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }


                });

                // The request goes to whatever URL the action button carries.
                httpClient.apiUrl(fab.url);

            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, fab.confirmDialog.titleString, textString, new SpannableString(fab.confirmDialog.questionString), fab.confirmDialog.positiveActionTitle, fab.confirmDialog.negativeActionTitle, 0, 0).show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onItemRemoved(Notification item) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        // The index is captured before the request, but the success callback reads it again.
        mItemToDelete = notifications.indexOf(item);
        // Hides the item on the server. On result true the row is removed locally, and after 100
        // ms the first page embedded in the response's "data" is bound. Result false or an
        // unparsable answer shows an "Error" toast, and a failed request does nothing.
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String serverResponse) {
                try {
                    JSONObject response = new JSONObject(serverResponse);
                    boolean result = response.getBoolean("result");
                    if (result) {
                        // Looked up again because the list may have changed while the request ran;
                        // -1 (item gone) skips the removal.
                        mItemToDelete = notifications.indexOf(item);
                        if (mItemToDelete >= 0) {
                            // The adapter row and the list entry are removed by the same index, so
                            // both stay aligned.
                            adapter.removeItem(mItemToDelete);
                            notifications.remove(mItemToDelete);
                        }

                        // One-shot 100 ms timer whose tick interval equals its length; onTick does
                        // nothing, so only onFinish matters.
                        CountDownTimer timer = new CountDownTimer(100, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // Resetting the offset makes the bind replace the whole list and
                                // unread count with the response's embedded first page.
                                firstItem = 0;
                                try {
                                    bindNotificationsData(response.getJSONObject("data"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        };

                        timer.start();
                    } else {
                        Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {

            }

            @Override
            public boolean shouldAbort() {
                return false;
            }


        });
        String auth_token = sharedPreferences.getString("selected_profile", "");
        httpClient.notificationsHide(item.id, auth_token);
    }

    @Override
    public void onViewedAllClick() {
        // Asks for confirmation before marking every notification viewed. A true result reloads
        // from offset 0. The toolbar badge is refreshed after any answer from the server, but not
        // when the request fails.
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog confirmationDialog) {
                confirmationDialog.dismiss();

                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        // The dialog stays up through the reload and is hidden by requestData's
                        // success callback. It is hidden here when the server answers false or the
                        // request fails.
                        showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String serverResponse) {
                        try {
                            JSONObject response = new JSONObject(serverResponse);

                            // On true the first page is reloaded, and that request's success
                            // callback hides the progress dialog.
                            if (response.getBoolean("result")) {
                                firstItem = 0;
                                requestData();
                            } else {
                                showProgressDialog(false);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgressDialog(false);
                        }

                        ((MainActivity) getActivity()).requestToolbarNotifications();
                    }

                    @Override
                    public void requestDidFailed(String errorMessage) {
                        showProgressDialog(false);
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                });

                httpClient.notificationsViewedAll();



            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, R.string.confirm, R.string.viewed_notification_confirmation_message, R.string.viewed_notification_confirmation_messasge_highlighted, R.string.viewed_notification_action, R.string.cancel,0,0).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Adapter callback for reaching the end of the list. It uses the same guard as the scroll
     * listener, so when both fire only the first starts a request.
     */
    @Override
    public void onLastItemReached() {
        if (!requestingData && moreNotifications && getView().findViewById(R.id.la_notifications_ip).getVisibility() == View.GONE) {
            requestingData = true;
            getView().findViewById(R.id.la_notifications_ip).setVisibility(View.VISIBLE);
            requestData();
        }
    }

    @Override
    public void onTypeSelectorClick() {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        // The list is scrolled to the top first, then the selector's title button action is
        // triggered.
        NotificationsSelector selector = getView().findViewById(R.id.v_notifications_notification_type_selector);
        selector.titleButtonClick();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a first page has been bound. Only the first page is kept, so
        // after a restore later pages load again by scrolling.
        if (data != null) {
            outState.putString("notifications_data", data.toString());
        }
    }
}
