/*
 * Builds a customer dashboard from a JSON payload fetched by HttpClient.dashboardIncidents(),
 * showing unread counters, signature and document prompts, pending bookings, incidents, business
 * requests, an agenda and pending agenda events. onActivityCreated first binds any response cached
 * in SharedPreferences under "dashboard_data", then calls requestData, whose success callback
 * caches the fresh response and binds it again through bindDashboardData. Each section of
 * bindDashboardData clears its container before inflating item views, so repeated binds replace
 * rows rather than append them. Accepting or rejecting a business request or meeting goes through
 * a ConfirmationDialog, then a dedicated HttpClient call, and on success another requestData.
 * Activity results are routed to _onActivityResult, where request code 3000 handles the user
 * signature and 4000 handles checkpoint signing.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.model.Booking;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.CallVisit;
import es.ellarix.gymup.model.CheckPoint;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.Incident;
import es.ellarix.gymup.model.Meeting;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.TimeAgo;
import es.ellarix.gymup.ui.views.ArcProgress;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyLocationListener so that location updates started in onActivityCreated are
 * delivered to updateLocation and updateLocationFailed.
 */
public class CustomerDashboardIncidentsFragment extends BaseFragment implements MyLocationListener {

    /**
     * Set only from a successful network response in requestData; binding the cached preference
     * copy does not touch it, because bindDashboardData's parameter has the same name and shadows
     * this field.
     */
    private JSONObject data;
    private User mUser;
    private Employee mEmployee;
    private TextView tvRoadMap;
    /**
     * Signature item view kept so that _onActivityResult can restyle it after signing; reset to
     * null on every bind and left null when the payload reports neither a pending nor a recent
     * signature.
     */
    private ViewGroup mPendingSignature;

    private ViewGroup mVgLastCheckPoint;
    private CustomButton btCreate;

    /**
     * Last location received, or null after a failure, together with the wall-clock time in
     * milliseconds at which it was stored.
     */
    private Location mLastLocation;
    private long mLastLocationTs;
    /**
     * When true, requestData hides the whole view and the toolbar while loading instead of showing
     * a progress dialog.
     */
    private boolean mHideView;

    private List<ArcProgress> mArcExpected = new ArrayList<>();
    private List<ArcProgress> mArcDone = new ArrayList<>();
    private List<Integer> mArcDoneProgress = new ArrayList<>();
    private List<Long> mArcDoneTime = new ArrayList<>();
    /**
     * Rebuilt from "pending_signature_documents" on each bind; one pending-document item is added
     * per entry.
     */
    private List<Document> pendingDocs = new ArrayList<>();
    private List<CheckPoint> mCheckPointList = new ArrayList<>();

    /**
     * Map API type keys to localized labels for agenda rows; filled in onActivityCreated, and a
     * key missing from the map yields a null label.
     */
    private HashMap<String, String> MEETING_TYPES;
    private HashMap<String, String> CALL_VISIT_TYPES;
    private boolean mCreatingCheckPoint;
    private SharedPreferences sharedPreferences;

    /**
     * Kept in a field so the signing callback created in addPendingDocumentItem can dismiss the
     * dialog it belongs to.
     */
    private DocumentSignFragment mDocSignFragment;

    /**
     * Registered as a field initializer because AndroidX requires activity-result registration
     * before the fragment is started; every result is forwarded with request code 3000, which
     * selects the signature branch of _onActivityResult.
     */
    ActivityResultLauncher<Intent> mSignatureAction = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    _onActivityResult(3000, result.getResultCode(), result.getData());
                }
            });


    /**
     * Stores "hideView" only when true; when it is absent, onCreate reads the default false, so
     * both cases end in the same flag value.
     */
    public static CustomerDashboardIncidentsFragment newInstance(boolean hideView) {

        Bundle args = new Bundle();
        if (hideView) {
            args.putBoolean("hideView", hideView);
        }
        CustomerDashboardIncidentsFragment fragment = new CustomerDashboardIncidentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mHideView = getArguments().getBoolean("hideView", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_dashboard_incidents,
                container, false);
    }

    /**
     * Cuando la actividad ya ha sido creada.
     */
    public void onActivityCreated() {
        super.onActivityCreated();

        // These maps are filled before the cached bind below because agenda rows look up their
        // labels in them.
        this.MEETING_TYPES = new HashMap<>();
        this.MEETING_TYPES.put("group", App.getInstance().getString(R.string.meeting_type_group));
        this.MEETING_TYPES.put("appointment", App.getInstance().getString(R.string.meeting_type_appointment));
        this.MEETING_TYPES.put("personal", App.getInstance().getString(R.string.meeting_type_personal));

        this.CALL_VISIT_TYPES = new HashMap<>();
        this.CALL_VISIT_TYPES.put("call", App.getInstance().getString(R.string.call_visit_type_call));
        this.CALL_VISIT_TYPES.put("visit", App.getInstance().getString(R.string.call_visit_type_visit));

        // The cached response is bound first so the screen shows the previous dashboard at once
        // while the network request started by requestData is still pending.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences.contains("dashboard_data")) {
            try {
                // A null string cannot reach this point because contains() was checked; malformed
                // cached JSON is only logged and the fresh request still follows.
                bindDashboardData(new JSONObject(sharedPreferences.getString("dashboard_data", null)));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        requestData();

        try {
            // When "user" or "employee" is absent the "{}" default is parsed, so the parser
            // receives an empty object instead of the JSON constructor failing on null.
            mUser = JSONParser.parseUser(new JSONObject(sharedPreferences.getString("user",
                    "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            mEmployee = JSONParser.parseEmployee(new JSONObject(sharedPreferences.getString("employee",
                    "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Java evaluates && before ||, so location starts when the employee exists and can add
        // checkpoints, or when the "geolocation_check_in" preference is true on its own.
        if (mEmployee != null && mEmployee.canAddCheckPoints || sharedPreferences.getBoolean("geolocation_check_in", false)) {
            String perm[] = new String[1];
            perm[0] = Manifest.permission.ACCESS_COARSE_LOCATION;

            // Location only starts when coarse permission is already granted; no permission is
            // requested from here.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    perm[0]) == PackageManager.PERMISSION_GRANTED) {
                ((BaseActivity)getActivity()).startLocation(false);
            }
        }

        ((MainActivity) getActivity()).checkMobileAppVersion();
    }

    /**
     * Fetches the dashboard payload; on success it caches the raw response, restores the UI shown
     * during loading and rebinds, on failure it only restores the UI and keeps whatever was bound
     * before.
     */
    private void requestData() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {

                    // commit() writes synchronously, so the stored copy is in place before binding
                    // and is what the next onActivityCreated will show first.
                    sharedPreferences.edit().putString("dashboard_data", response).commit();

                    // Undoes the hidden-view and progress state set at the end of requestData in
                    // either mode; it runs before parsing, so a parse failure still leaves the
                    // screen visible.
                    getView().setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showProgress(false);
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showToolbar(true);
                    ((MainActivity) getActivity()).showProgress(false);
                    // A response that is not a JSON object throws here, and the early return at
                    // the end of this catch skips dashboardUpdated; the raw text has already been
                    // cached by then.
                    data = new JSONObject(response);
                    bindDashboardData(data);

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // Failures while notifying the activity are swallowed so they cannot undo a
                    // bind that already succeeded.
                    if (getActivity() != null) ((MainActivity) getActivity()).dashboardUpdated();
                } catch (Exception e) {
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // Any exception, such as a detached fragment with no view or activity, is ignored
                // so that a late failure callback does nothing.
                try {
                    ((MainActivity) getActivity()).showProgress(false);
                    showProgressDialog(false);
                    getView().setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showToolbar(true);
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                // Never asks the client to abort; the same holds in every listener in this class.
                return false;
            }
        });

        httpClient.dashboardIncidents();

        // In hideView mode the whole fragment view and the toolbar are hidden until
        // requestDidFinishOK or requestDidFailed makes them visible again. Otherwise only progress indicators are
        // shown. The request is started before these calls.
        if (mHideView) {
            // INVISIBLE keeps the layout's size while hiding its contents, unlike GONE.
            getView().setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).showToolbar(false);
            ((MainActivity) getActivity()).showProgress(true);
        } else {
            ((MainActivity) getActivity()).showProgress(true);
            showProgressDialog(true);
        }
    }

    /**
     * Renders every dashboard section from one payload in a fixed order; any exception aborts the
     * remaining sections and is only logged, so sections drawn earlier stay on screen from this
     * call and later ones keep their previous content.
     */
    private void bindDashboardData(JSONObject data) {
        try {
            ((TextView) getView().findViewById(R.id.tv_customer_dashboard_incidents_welcome))
                    .setText(String.format(getString(R.string.welcome_user),
                            sharedPreferences.getString("user_name", "")));
            // The pattern wraps "de" in quotes as literal text, and MMMM writes the month name in
            // full using the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
            ((TextView) getView().findViewById(R.id.tv_customer_dashboard_incidents_date))
                    .setText(String.format(getString(R.string.dashboard_date), sdf.format(new Date())));

            // Both are reset so a second bind, such as cached data followed by fresh data, does
            // not keep items from the first.
            mPendingSignature = null;
            pendingDocs = new ArrayList<>();

            if (data.has("pending_signature_documents")) {
                JSONArray ddocs = data.getJSONArray("pending_signature_documents");
                for (int i = 0; i < ddocs.length(); i++) {
                    Document doc = JSONParser.parseDocument((JSONObject) ddocs.get(i));
                    pendingDocs.add(doc);
                }
            }

            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_unread_items))
                    .removeAllViews();

            // optBoolean defaults to false, while the getJSONObject and getString calls below
            // throw when "countersData" or a counter is missing, which aborts the whole bind.
            boolean pendingSignature = data.optBoolean("pendingSignature", false);
            boolean signatureRegisteredInLast24Hours = data.optBoolean("signatureRegisteredInLast24Hours",
                    false);

            final JSONObject countersData = data.getJSONObject("countersData");
            final String unreadNotifications = countersData.getString("unreadNotifications");
            final String unreadMessages = countersData.getString("unreadMessages");

            //elementos de no leídos
            if (!isEmptyCounter(unreadNotifications)){
                // addUnreadItem returns the inflated row so each caller can attach its own click
                // action.
                addUnreadItem(unreadNotifications, R.string.bar_icon_notification,
                        R.string.dashboard_unread_notifications_title,
                        R.string.dashboard_unread_notifications_subtitle).setOnClickListener(v -> {
                            ((MainActivity) getActivity()).onCheckAllSelected();
                });
            }
            if (!isEmptyCounter(unreadMessages)){
                // The title is chosen by count: "1" selects the singular message title and "3" the
                // plural one; a non-numeric counter makes Integer.valueOf throw and aborts the
                // bind.
                addUnreadItem(unreadMessages, R.string.notification_icon_message,
                                (Integer.valueOf(unreadMessages) > 1 ?
                                        R.string.dashboard_unread_messages_title :
                                        R.string.dashboard_one_unread_messages_title),
                                R.string.dashboard_unread_messages_subtitle)
                        .setOnClickListener(v -> {
                            ((MainActivity) getActivity()).setFragmentFromMenu(
                                    WebFragment.class.getName(), true, null, "messages");
                });
            }

            // A pending signature takes priority; the "registered" variant only appears when none
            // is pending but one was recorded within the last 24 hours, and at most one signature
            // item is ever added.
            if (pendingSignature) {
                mPendingSignature = (ViewGroup) addPendingSignatureItem(true);
            } else if (signatureRegisteredInLast24Hours) {
                mPendingSignature = (ViewGroup) addPendingSignatureItem(false);
            }

            //documentos pendientes
            for (int i = 0; i < pendingDocs.size(); i++) {
                Document doc = pendingDocs.get(i);
                addPendingDocumentItem(doc);
            }

            //subir incidencia
            addUploadIncidentItem();

            //pending bookings
            JSONArray pendingBookings = data.optJSONArray("pending_bookings");
            // The section is shown only for a non-empty array, and the if/else below sets the same
            // visibility again for each case.
            getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility((pendingBookings != null && pendingBookings.length() > 0) ? View.VISIBLE : View.GONE);

            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_pending_bookings_container)).removeAllViews();

            if (pendingBookings != null && pendingBookings.length() != 0) {
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.VISIBLE);
                for (int i = 0; i < pendingBookings.length(); i++) {
                    final JSONObject jBooking = pendingBookings.getJSONObject(i);
                    final Booking booking = JSONParser.parseBooking(jBooking);

                    // Category and service are rebuilt from the booking JSON so the click handler
                    // can open the hours screen for that exact product.
                    final BookingCategory category = JSONParser.parseBookingCategory(jBooking.optJSONObject("booking_category"));

                    final BookingCategory.Service service = new BookingCategory.Service();
                    service.name = jBooking.optJSONObject("product").optString("name");
                    service.id = jBooking.optJSONObject("product").optLong("id");
                    service.booking_product_type = jBooking.optJSONObject("product").optLong("booking_product_type");

                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_pending_booking, null, false);
                    ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_pending_booking_title)).setText(booking.title);
                    ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_pending_booking_duration)).setText("");
                    ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_pending_booking_subtitle)).setText(booking.businessName);


                    // Color.parseColor throws on a missing or malformed booking color, which ends
                    // the bind at this booking.
                    view.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setBackgroundColor(Color.parseColor(booking.color));


                    ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_pending_bookings_container)).addView(view);

                    // The lambda captures this iteration's final category and service, so each row
                    // opens its own booking.
                    view.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setOnClickListener(view2 -> {

                        EmployeeBookingCategoryServiceHoursFragment fr = EmployeeBookingCategoryServiceHoursFragment.newInstance(category, service);
                        ((MainActivity) getActivity()).setFragment("booking_service", fr, true);

                    });

                }
            } else {
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.GONE);
            }

            //INCIDENTS
            JSONArray incs = data.optJSONArray("incidents");
            List<Incident> incidents = new ArrayList<>();

            // A missing "incidents" array ends the loop immediately because of the null check in
            // the loop condition, leaving the list empty and the section hidden.
            for (int i = 0; incs != null && i < incs.length(); i++) {
                JSONObject incidentJson = incs.optJSONObject(i);
                Incident incident = JSONParser.parseIncident(incidentJson);
                incidents.add(incident);
            }

            getView().findViewById(R.id.la_customer_dashboard_incidents_incidents).setVisibility(incidents.size() > 0 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.tv_customer_dashboard_incidents_incidents_title).setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_incidents_container)).removeAllViews();

            for (Incident inc : incidents) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_incidents_incident, null, false);

                // The status code indexes INCIDENT_STATUS directly, so it must lie from 0 to 3;
                // any other value throws and stops the bind at this incident.
                String text = String.format("%s: %s", INCIDENT_STATUS[inc.status.intValue()], inc.space.name);

                Spannable spannable = new SpannableString(text.toUpperCase());

                // Colors only the label and its colon: for "Pending: Room A" the span covers
                // offsets 0 to 8, which is "PENDING:" in the uppercased copy.
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor(INCIDENT_STATUS_COLORS[inc.status.intValue()])), 0, text.indexOf(":") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_incident_title)).setText(spannable);

                // Shows when the current status was reached: the loop keeps the last state whose
                // status equals the incident's status, and falls back to the creation date when
                // none matches.
                Date d = inc.created_at;

                for (Incident.State state : inc.states) {
                    if (state.status == inc.status.intValue()) d = state.created_at;
                }

                text = String.format("%s · %s %s", inc.subject, INCIDENT_STATUS[inc.status.intValue()], new SimpleDateFormat("dd/MM/yy HH:mm'h'").format(d));

                // Everything after the middle dot, that is the status and timestamp, is passed as
                // the part to highlight, while the subject stays plain.
                final SpannableString ss = ContextResourceHelper.getSpannableString(getContext(), text, text.substring(text.indexOf("·") + 1));
                ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_incident_subtitle1)).setText(ss);

                String description = "";

                // The description wins when present; otherwise the opening comment is shown, and a
                // null result becomes an empty string.
                if (TextUtils.isEmpty(inc.description)) {
                    description = inc.open_comment;
                } else {
                    description = inc.description;
                }

                ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_incident_subtitle2)).setText(description != null ? description : "");


                ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_incidents_container)).addView(view);

                // Every incident row opens the same incident history page, not the single
                // incident.
                view.setOnClickListener(view1 -> {
                    ((MainActivity) getActivity()).setFragmentFromMenu(WebFragment.class.getName(), true, null, "history_incidents" );
                });

            }


            //PENDING BUSINESS REQUESTS
            JSONArray pbr = data.getJSONArray("pending_customer_business_requests");
            getView().findViewById(R.id.la_dashboard_pending_business_requests).setVisibility(pbr.length() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup container = ((ViewGroup) getView().findViewById(R.id.la_dashboard_pending_business_requests_container));

            container.removeAllViews();

            for (int i = 0; i < pbr.length(); i++) {

                JSONObject br = pbr.getJSONObject(i);

                // A missing id becomes 0 rather than throwing, while a missing name or acceptance
                // token throws.
                final long idReq = br.optLong("id", 0l);
                final String name = br.getString("business_name");
                final String at = br.getString("acceptance_token");

                String ago = TimeAgo.toRelative(new Date(), JSONParser.parseDate(br.optString("created_at")));
                // Keeps only the first unit of the relative time: "2 days, 3 hours" becomes "2
                // days".
                ago = ago.replaceAll("\\,.+", ""); //eliminar todo a partir de ,

                // The default applies only when the key is absent; a present but invalid color is
                // handled by the catch just below, which falls back to the same value.
                String color = br.optString("business_color", "#4f636b");

                View item = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_business_requests, null, false);

                ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setText(name);

                try {
                    ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor(color));
                } catch (Exception e) {
                    ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor("#4f636b"));
                }

                ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_business_request_ago)).setText(ago);


                // Captured id, name and token are passed to a confirmation dialog first; the
                // network call happens only after the user confirms.
                item.findViewById(R.id.bt_item_dashboard_pending_business_request_business_accept).setOnClickListener(view -> {
                    showAcceptBusinessRequest(idReq, name, at);
                });

                item.findViewById(R.id.bt_item_dashboard_pending_business_request_business_reject).setOnClickListener(view -> {
                    showRejectBusinessRequest(idReq, name, at);
                });


                container.addView(item);

            }


            //AGENDA


            List<Object> agendaItems = new ArrayList<>();


            List<Meeting> meetings = new ArrayList<>();

            // Meetings and call visits are parsed into separate lists and then merged into one
            // list of Object so the agenda can be sorted by time across both types.
            JSONArray jMeetings = data.optJSONArray("meetings");

            for (int i = 0; jMeetings != null && i < jMeetings.length(); i++) {
                JSONObject jMeeting = jMeetings.optJSONObject(i);
                Meeting meeting = JSONParser.parseMeeting(jMeeting);
                meetings.add(meeting);
            }


            List<CallVisit> callVisits = new ArrayList<>();

            JSONArray jCallVisits = data.optJSONArray("call_visits");

            for (int i = 0; jCallVisits != null && i < jCallVisits.length(); i++) {
                JSONObject jCallVisit = jCallVisits.optJSONObject(i);
                CallVisit visit = JSONParser.parseCallVisit(jCallVisit);
                callVisits.add(visit);
            }


            agendaItems.addAll(meetings);
            agendaItems.addAll(callVisits);

            // Sorts ascending by meeting start time or call-visit date; when either date is null
            // the pair compares as equal, so those items keep their relative position from the
            // stable sort.
            Collections.sort(agendaItems, (o1, o2) -> {

                Date d1 = null;
                Date d2 = null;

                if (o1 instanceof Meeting) d1 = ((Meeting) o1).startTime;
                else if (o1 instanceof CallVisit) {
                    d1 = ((CallVisit) o1).date;
                }
                if (o2 instanceof Meeting) d2 = ((Meeting) o2).startTime;
                else if (o2 instanceof CallVisit) {
                    d2 = ((CallVisit) o2).date;
                }

                boolean valid = (d1 != null && d2 != null);
                if (!valid) return 0;

                return d1.compareTo(d2);
            });


            getView().findViewById(R.id.la_dashboard_agenda).setVisibility(agendaItems.size() > 0 ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_dashboard_agenda_container)).removeAllViews();


            for (Object item : agendaItems) {
                // The principal color is the default; a deleted meeting is always drawn in slate
                // even if it has its own color, otherwise a non-empty item color replaces the
                // default.
                int color = ContextResourceHelper.getPrincipalColor(getContext());
                String day = "", date = "", l1 = "", l2 = "", l3 = "";
                if (item instanceof Meeting) {
                    Meeting meeting = (Meeting) item;
                    l1 = meeting.name.toUpperCase();
                    // Line two joins the trimmed duration and the localized meeting type, as in
                    // "45 min · Group" when the tipology key is "group".
                    l2 = String.format("%s · %s", meeting.duration.trim(), MEETING_TYPES.get(meeting.tipology));
                    l3 = meeting.description;
                    day = meeting.weekDay;
                    date = (new SimpleDateFormat("HH:mm")).format(meeting.startTime);
                    if (meeting.deleted) {
                        color = getResources().getColor(R.color.slate);
                    } else if (!TextUtils.isEmpty(meeting.color)) {
                        color = Color.parseColor(meeting.color);
                    }
                } else if (item instanceof CallVisit) {
                    CallVisit callVisit = (CallVisit) item;
                    // Each missing name part becomes an empty string, so the three parts are
                    // always joined with two spaces even when some are blank.
                    l1 = String.format("%s %s %s", TextUtils.isEmpty(callVisit.name) ? "" : callVisit.name,
                            TextUtils.isEmpty(callVisit.surname) ? "" : callVisit.surname,
                            TextUtils.isEmpty(callVisit.surname2) ? "" : callVisit.surname2);

                    l2 = CALL_VISIT_TYPES.get(callVisit.callVisitsType);
                    // A call shows the phone number; any other type shows the address.
                    l3 = "call".equals(callVisit.callVisitsType) ? callVisit.phone : callVisit.address;
                    day = callVisit.weekDay;
                    date = (new SimpleDateFormat("HH:mm")).format(callVisit.date);

                    if (!TextUtils.isEmpty(callVisit.color)) {
                        color = Color.parseColor(callVisit.color);
                    }
                }

                View view = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_agenda, null, false);

                ((TextView) view.findViewById(R.id.tv_item_dashboard_agenda_day)).setText(day);
                ((TextView) view.findViewById(R.id.tv_item_dashboard_agenda_date)).setText(date);

                ((TextView) view.findViewById(R.id.tv_item_dashboard_agenda_line1)).setText(l1);
                ((TextView) view.findViewById(R.id.tv_item_dashboard_agenda_line2)).setText(l2);
                ((TextView) view.findViewById(R.id.tv_item_dashboard_agenda_line3)).setText(l3);


                view.findViewById(R.id.la_dashboard_agendas_container).setBackgroundColor(color);
                ((ViewGroup) getView().findViewById(R.id.la_dashboard_agenda_container)).addView(view);

                view.findViewById(R.id.la_dashboard_agendas_container).setOnClickListener(v -> {
                });
            }

            //PENDING EVENTS
            List<Meeting> pendingEvents = new ArrayList<>();

            // Pending agenda events use the same Meeting parser as the agenda but get their own
            // accept and reject rows.
            JSONArray jPendingEvents = data.optJSONArray("pending_agenda_events");

            for (int i = 0; jPendingEvents != null && i < jPendingEvents.length(); i++) {
                JSONObject jMeeting = jPendingEvents.optJSONObject(i);
                Meeting meeting = JSONParser.parseMeeting(jMeeting);
                pendingEvents.add(meeting);
            }

            getView().findViewById(R.id.la_dashboard_pending_agenda_events).setVisibility(pendingEvents.size() > 0 ? View.VISIBLE : View.GONE);

            ViewGroup cAgenda = ((ViewGroup) getView().findViewById(R.id.la_dashboard_pending_agenda_events_container));

            cAgenda.removeAllViews();

            for (Meeting meeting : pendingEvents) {

                View item = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_agenda_item, null, false);

                ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setText(meeting.name);

                // A null or malformed event color makes parseColor throw, so the catch applies the
                // fixed fallback color instead.
                try {
                    ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setTextColor(Color.parseColor(meeting.color));
                } catch (Exception e) {
                    ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setTextColor(Color.parseColor("#4f636b"));
                }

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String eventDate = simpleDateFormat.format(meeting.startTime);
                ((TextView) item.findViewById(R.id.tv_item_dashboard_pending_agenda_event_date)).setText(eventDate);

                // Accept and reject each open a confirmation dialog that sends attendance value 1
                // or 2 for this meeting.
                item.findViewById(R.id.bt_item_dashboard_pending_agenda_event_accept).setOnClickListener(view -> {
                    showAcceptMeeting(meeting);
                });

                item.findViewById(R.id.bt_item_dashboard_pending_agenda_event_reject).setOnClickListener(view -> {
                    showRejectMeeting(meeting);
                });

                cAgenda.addView(item);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates a counter row into the unread container and returns it; three or more characters,
     * such as "120", select the wider second layout, while "7" or "42" use the first.
     */
    private View addUnreadItem(String number, int icon, int title, int subtitle) {

        View view = getActivity().getLayoutInflater().inflate(number.length() <= 2 ? R.layout.item_customer_dashboard_incidents_unread : R.layout.item_customer_dashboard_incidents_unread2, null, false);

        int color = ContextResourceHelper.getPrincipalColor(getContext());
        // A single empty state set matches every view state, so the tint is the principal color in
        // all states.
        ColorStateList stateList = new ColorStateList(new int[][] { new int[] {} }, new int[] { color });

        view.findViewById(R.id.iv_item_customer_dashboard_incidents_unread_bg).setBackgroundTintList(stateList);
        TextView icon_tv = ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_unread_icon));
        icon_tv.setText(Html.fromHtml(getString(icon)));
        TextView number_tv = ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_unread_number));
        number_tv.setText(number);
        // The number badge is visible only above one, so a count of "1" relies on the title and
        // subtitle alone.
        view.findViewById(R.id.tv_item_customer_dashboard_incidents_unread_number).setVisibility(Integer.valueOf(number) > 1 ? View.VISIBLE : View.GONE);
        TextView title_tv = ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_unread_title));
        title_tv.setText(title);
        TextView subtitle_tv = ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_unread_subtitle));
        subtitle_tv.setText(subtitle);

        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_unread_items)).addView(view);

        // White text is used on a dark principal color so that the labels stay readable on the
        // tinted background.
        if (!ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            number_tv.setTextColor(Color.WHITE);
            icon_tv.setTextColor(Color.WHITE);
            title_tv.setTextColor(Color.WHITE);
            subtitle_tv.setTextColor(Color.WHITE);
        }

        return view;

    }


    /**
     * Adds the signature row: when pending it is tinted with the principal color and opens
     * SignatureActivity on tap, otherwise it is tinted greenish teal, labeled as registered and
     * made non-clickable.
     */
    private View addPendingSignatureItem(boolean pendingSignature) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_incidents_pending_signature, null, false);

        ColorStateList stateList = pendingSignature ? ContextResourceHelper.getPrincipalColorStateList(getContext()) : ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal);

        view.findViewById(R.id.iv_item_customer_dashboard_incidents_pending_signature_bg).setBackgroundTintList(stateList);
        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_unread_items)).addView(view);

        view.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("action", "https://manager.service.example/api/v1/users/upload_signature");
            // The result comes back through mSignatureAction, which forwards it as request code
            // 3000.
            mSignatureAction.launch(intent);
        });

        if (!pendingSignature) ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle)).setText(R.string.registered);
        // Must come after setOnClickListener, because setting a click listener makes the view
        // clickable again; reversing the order would leave the registered variant tappable.
        view.setClickable(pendingSignature);

        // White text is applied only to the pending variant; the registered variant keeps its
        // default text colors on the teal tint.
        if (pendingSignature && !ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_title)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_icon)).setTextColor(Color.WHITE);
        }

        return view;

    }

    /**
     * Adds the row that opens the incident creation dialog, styled with the principal color like
     * the unread items.
     */
    private View addUploadIncidentItem() {

        View view = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_incidents_add_incident, null, false);

        ColorStateList stateList = ContextResourceHelper.getPrincipalColorStateList(getContext());
        view.findViewById(R.id.iv_item_customer_dashboard_incidents_add_incident_bg).setBackgroundTintList(stateList);
        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_unread_items)).addView(view);

        if (!ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_add_incident_title)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_add_incident_subtitle)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_add_incident_icon)).setTextColor(Color.WHITE);
        }

        view.setOnClickListener(v -> {
            // addMockFragment is called when the dialog is shown and removeMockFragment when it
            // closes through onClosed, so the two calls stay paired.
            CreateIncidentFragment.newInstance(new CreateIncidentFragment.CreateIncidentFragmentListener() {
                @Override
                public void onClosed(CreateIncidentFragment dialog) {
                    dialog.dismiss();
                    ((MainActivity)getActivity()).removeMockFragment();
                }
            }).show(getParentFragmentManager(), "add_incident");

            ((MainActivity)getActivity()).addMockFragment();
        });

        return view;

    }

    /**
     * Adds one row per unsigned document; tapping it opens DocumentSignFragment, and the signed
     * callback restyles the row in place without reloading the dashboard.
     */
    private View addPendingDocumentItem(final Document doc) {

        final View view = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_incidents_pending_document, null, false);

        ColorStateList stateList = ContextResourceHelper.getPrincipalColorStateList(getContext());
        view.findViewById(R.id.iv_item_customer_dashboard_incidents_pending_signature_document_bg).setBackgroundTintList(stateList);
        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_incidents_unread_items)).addView(view);
        ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_subtitle)).setText(doc.name);

        view.setTag(doc);

        view.setOnClickListener(v -> {

             // On signing, the row turns teal with slate text and a "signed" title, the dialog is
             // dismissed, and the click action is replaced by a no-op so the same document cannot
             // be opened again.
             mDocSignFragment = DocumentSignFragment.newInstance(doc, document -> {
                 view.findViewById(R.id.iv_item_customer_dashboard_incidents_pending_signature_document_bg).setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal));

                 ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_title)).setText(R.string.document_signed);
                 ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_title)).setTextColor(getContext().getColor(R.color.slate));
                 ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_subtitle)).setTextColor(getContext().getColor(R.color.slate));
                 ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_icon)).setTextColor(getContext().getColor(R.color.slate));
                 mDocSignFragment.dismiss();

                 view.setOnClickListener(view1 -> {});
            });

            mDocSignFragment.show(getParentFragmentManager(), "sign");
        });

        if (!ContextResourceHelper.isLightColor(ContextResourceHelper.getPrincipalColor(getContext()))) {
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_title)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_subtitle)).setTextColor(Color.WHITE);
            ((TextView) view.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_document_icon)).setTextColor(Color.WHITE);
        }

        return view;

    }

    /**
     * Only null, an empty string and "00" count as empty; any other value, numeric or not,
     * produces an unread item.
     */
    private boolean isEmptyCounter(String string) {
        return string == null || "00".equals(string) || "".equals(string);
    }


    /**
     * Indexed by the incident status code from 0 to 3; the strings are loaded through
     * App.getInstance() when the fragment is constructed, not on each bind.
     */
    private final String INCIDENT_STATUS[] = new String[]{
            App.getInstance().getString(R.string.incident_status_pending),
            App.getInstance().getString(R.string.incident_status_solved),
            App.getInstance().getString(R.string.incident_status_in_progress),
            App.getInstance().getString(R.string.incident_status_unsolved)};

    /**
     * Parallel to INCIDENT_STATUS by index; status 0 gets its own color and statuses 1 to 3 share
     * one.
     */
    private final String INCIDENT_STATUS_COLORS[] = new String[]{
            "#FF8568",
            "#4F636B",
            "#4F636B",
            "#4F636B"};


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a network response has been bound in this instance; a fragment that has
        // shown only the cached copy stores nothing.
        if (data != null) {
            outState.putString("dashboard_data", data.toString());
        }
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        // Code 3000 comes from the signature launcher; the branch repaints the stored signature
        // row in the same registered style that addPendingSignatureItem uses when the payload
        // already reports a signature.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 3000) {
            mPendingSignature.findViewById(R.id.iv_item_customer_dashboard_incidents_pending_signature_bg).setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_icon)).setTextColor(getContext().getColor(R.color.slate));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_title)).setTextColor(getContext().getColor(R.color.slate));
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle)).setTextColor(getContext().getColor(R.color.slate));
            showProgressDialog(false);
            // Disabling clicks stops the user from launching the signature screen a second time
            // after success.
            mPendingSignature.setClickable(false);
            ((TextView) mPendingSignature.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle)).setText(R.string.registered);

        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == 4000) {

            // The 4000 branch marks the first checkpoint in mCheckPointList as signed and relabels
            // its sign button as a rating action.
            final CheckPoint chp = mCheckPointList.get(0);

            chp.signed = true;

            ((Button) mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign)).setText(R.string.do_rating);

            // When a rating is required and none above zero exists, the sign button stays and
            // checkpoint creation stays disabled until onRatingDone; closing the rating dialog
            // leaves both as they are.
            if (chp.ratingRequired && chp.rating < 1) {
                CheckPointRatingFragment.newInstance(true, mCheckPointList.get(0), new CheckPointRatingFragment.CheckPointRatingListener() {
                    @Override
                    public void onClose(CheckPointRatingFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRatingDone(CheckPointRatingFragment dialog) {
                        dialog.dismiss();
                        mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign).setVisibility(View.GONE);
                        btCreate.setEnabled(true);
                    }
                }).show(getParentFragmentManager(), "rating");
            } else {
                mVgLastCheckPoint.findViewById(R.id.bt_item_check_point_sign).setVisibility(View.GONE);
                btCreate.setEnabled(true);
            }

        }

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A pull-to-refresh reloads the whole dashboard, the same as refreshData.
        requestData();
    }

    @Override
    public void updateLocationFailed(String error) {
        // A failed update is stored as a null location with a fresh timestamp, so an earlier fix
        // is not kept as the latest.
        updateLocation(null);
    }

    @Override
    public void updateLocation(Location location) {
        mLastLocation = location;
        mLastLocationTs = System.currentTimeMillis();

        if (location != null) {
            Bundle b = location.getExtras();
            // The "mockLocation" extra is read only for the debug log and does not change what is
            // stored.
            boolean mockLocation = b != null && b.getBoolean("mockLocation", false);
            Log.d("LOCATION ", location + " MOCK:" + mockLocation);
        }
    }

    @Override
    public void updateLastLocation(Location location) {

    }

    /**
     * Builds a confirmation dialog with the business name highlighted; only OK triggers
     * callAcceptBusinessRequest, and both buttons dismiss the dialog.
     */
    public void showAcceptBusinessRequest(long id, String name, String acceptanceToken) {

        String text = String.format(getString(R.string.accept_request_message), name);

        SpannableString message = ContextResourceHelper.getSpannableString(App.getInstance(), text, name);
        SpannableString highlight = new SpannableString(getString(R.string.accept_request_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callAcceptBusinessRequest(id, acceptanceToken);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.accept_request), message, highlight, getString(R.string.accept_request), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");

    }

    /**
     * Sends the acceptance with its token; success is either "success": true or "code": 200 in the
     * response body, and it triggers a full dashboard reload so the request row disappears.
     */
    private void callAcceptBusinessRequest(Long idBusinessRequest, String acceptanceToken) {

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject responseJSON = new JSONObject(response);

                    if (responseJSON.optBoolean("success") || responseJSON.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    // A body that is not JSON, or any other failure while handling the response,
                    // shows the same generic error toast as a rejected request.
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.acceptBusinessRequest(idBusinessRequest, acceptanceToken);
    }

    /**
     * Mirrors showAcceptBusinessRequest with the reject strings and callRejectBusinessRequest.
     */
    public void showRejectBusinessRequest(long id, String name, String acceptanceToken) {

        String text = String.format(getString(R.string.reject_request_message), name);

        SpannableString message = ContextResourceHelper.getSpannableString(App.getInstance(), text, name);
        SpannableString highlight = new SpannableString(getString(R.string.reject_request_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callRejectBusinessRequest(id, acceptanceToken);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.reject_request), message, highlight, getString(R.string.reject_request), getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");

    }

    /**
     * Same success test and reload as callAcceptBusinessRequest, calling the reject endpoint with
     * the same id and token pair.
     */
    private void callRejectBusinessRequest(Long id, String acceptanceToken) {

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject responseJSON = new JSONObject(response);

                    if (responseJSON.optBoolean("success") || responseJSON.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.rejectBusinessRequest(id, acceptanceToken);
    }

    @Override
    public void refreshData() {
        requestData();
    }

    /**
     * The message is formatted with the meeting name, its start as day/month/year hours:minutes
     * and its description, and only the name is highlighted.
     */
    public void showAcceptMeeting(Meeting meeting) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String eventDate = simpleDateFormat.format(meeting.startTime);
        String text = String.format(getString(R.string.accept_meeting_message), meeting.name, eventDate, meeting.description);

        SpannableString message = ContextResourceHelper.getSpannableString(App.getInstance(), text, meeting.name);
        SpannableString highlight = new SpannableString(getString(R.string.accept_meeting_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                // Attendance value 1 confirms the meeting; showRejectMeeting sends 2 through the
                // same method.
                callUpateMeetingAttendance(meeting.id, 1);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.confirm_attendance), message, highlight, getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");

    }

    /**
     * Posts the attendance value for one meeting; on a success body it reloads the dashboard so
     * the event leaves the pending list, otherwise it shows a generic error toast.
     */
    private void callUpateMeetingAttendance(long idMeeting, int confirmedAttendance) {

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject responseJSON = new JSONObject(response);

                    if (responseJSON.optBoolean("success") || responseJSON.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.updateMeetingConfirmedAttendance(idMeeting, confirmedAttendance);
    }


    /**
     * Same dialog layout as showAcceptMeeting, using the reject strings and attendance value 2.
     */
    public void showRejectMeeting(Meeting meeting) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String eventDate = simpleDateFormat.format(meeting.startTime);
        String text = String.format(getString(R.string.reject_meeting_message), meeting.name, eventDate, meeting.description);

        SpannableString message = ContextResourceHelper.getSpannableString(App.getInstance(), text, meeting.name);
        SpannableString highlight = new SpannableString(getString(R.string.reject_meeting_highlight2));

        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                callUpateMeetingAttendance(meeting.id, 2);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, getString(R.string.reject_attendance), message, highlight, getString(R.string.yes), getString(R.string.no), ContextResourceHelper.getPrincipalColor(App.getInstance()), ContextResourceHelper.getPrincipalColor(App.getInstance())).show(getParentFragmentManager(), "dialog");

    }

    /**
     * The override has an empty body, so nothing runs in this fragment when back is pressed.
     */
    @Override
    public void onBackPressed() {
    }
}
