/*
 * Shows a customer's dashboard. It fetches the dashboard JSON through HttpClient, keeps the raw
 * reply in SharedPreferences and rebuilds every section from it: unread counters and documents to
 * sign, next group sessions, summons, sessions, bookings, pending bookings, business requests,
 * pending orders, the agenda and pending agenda events. Each section's container is cleared and
 * refilled on every successful reply, and the section is hidden when its list is empty. Item
 * buttons open confirmation or payment dialogs that call one HttpClient action. On success that
 * action calls requestData again, so the whole dashboard is redrawn from the server. mUser, read
 * from preferences, keeps the current customer out of participant lists, and mHideView chooses how
 * loading is shown.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.MyLocationListener;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Booking;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.CallVisit;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.Meeting;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.activities.BaseActivity;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a MyLocationListener so the hosting BaseActivity can report location results after
 * startLocation is called from onViewCreated.
 */
public class CustomerDashboardFragment extends BaseFragment implements  MyLocationListener {

    /**
     * Read from the "hideView" argument in onCreate. When true, requestData hides the whole view
     * and the toolbar while loading instead of showing the progress dialog. callCancelBooking sets
     * it to false, so later reloads use the dialog.
     */
    private boolean mHideView;
    /**
     * Holds the signing dialog opened from a pending-document item, so the signature callback
     * created in the same click can dismiss it. Each click on an unsigned document overwrites it
     * with a new dialog.
     */
    private DocumentSignFragment mDocSignFragment;
    /**
     * Rebuilt from "pending_signature_documents" on every bind, so it only holds the documents of
     * the latest reply.
     */
    private List<Document> pendingDocs = new ArrayList<>();

    private SharedPreferences sharedPreferences;
    /**
     * Last parsed dashboard reply, assigned before the success flag is checked.
     * onSaveInstanceState writes it back out as a string.
     */
    private JSONObject data;

    /**
     * Parsed from the "user" preference in onViewCreated. bindDashboardData compares participant
     * ids against its id, so it must be set before a successful reply is bound.
     */
    private User mUser;
    /**
     * Parsed from the "employee" preference. Only its canAddCheckPoints flag is read here, to
     * decide whether location updates start.
     */
    private Employee mEmployee;
    private boolean mCreatingCheckPoint;

    /**
     * Maps a meeting's tipology value to its localized label for the agenda's second line. It is
     * filled in onViewCreated before requestData runs, so binding always finds the map built.
     */
    private HashMap<String, String> MEETING_TYPES;
    /**
     * Maps a call/visit type ("call" or "visit") to its localized label for the agenda's second
     * line.
     */
    private HashMap<String, String> CALL_VISIT_TYPES;

    /**
     * Builds the fragment with its arguments. The key is only written when hideView is true.
     * onCreate reads it with a false default, so a missing key and false behave the same.
     */
    public static CustomerDashboardFragment newInstance(boolean hideView) {
        Bundle args = new Bundle();
        if(hideView){
            args.putBoolean("hideView", hideView);
        }
        CustomerDashboardFragment fragment = new CustomerDashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always set by newInstance. The null check covers a fragment created
        // without newInstance, which keeps mHideView false.
        if (getArguments() != null) {
            mHideView = getArguments().getBoolean("hideView", false);
        }
    }

    @Override
    public void updateLocation(Location location) {

    }

    @Override
    public void updateLastLocation(Location location) {

    }


    @Override
    public void updateLocationFailed(String message) {
        this.updateLocation(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_customer_dashboard, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Labels come from the application context's resources rather than the fragment's, so they
        // are ready even before any reply arrives.
        MEETING_TYPES = new HashMap<>();
        MEETING_TYPES.put("group", App.getInstance().getString(R.string.meeting_type_group));
        MEETING_TYPES.put("appointment", App.getInstance().getString(R.string.meeting_type_appointment));
        MEETING_TYPES.put("personal", App.getInstance().getString(R.string.meeting_type_personal));

        CALL_VISIT_TYPES = new HashMap<>();
        CALL_VISIT_TYPES.put("call", App.getInstance().getString(R.string.call_visit_type_call));
        CALL_VISIT_TYPES.put("visit", App.getInstance().getString(R.string.call_visit_type_visit));


        // The default preferences hold the cached user, the employee, the user name, the
        // geolocation flag and the dashboard reply written back by requestData.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // These sections start hidden so nothing empty shows before the first reply.
        // bindDashboardData makes each one visible only when its list has entries.
        getView().findViewById(R.id.la_customer_dashboard_next_group_sessions).setVisibility(View.GONE);
        getView().findViewById(R.id.la_customer_dashboard_next_summons).setVisibility(View.GONE);
        getView().findViewById(R.id.la_dashboard_pending_business_requests).setVisibility(View.GONE);
        getView().findViewById(R.id.la_dashboard_pending_orders).setVisibility(View.GONE);
        getView().findViewById(R.id.la_dashboard_agenda).setVisibility(View.GONE);

        // The request starts before mUser and mEmployee are read below. bindDashboardData needs
        // mUser only once a successful reply is bound.
        requestData();

        try {
            // A missing "user" preference falls back to "{}", so the parser always receives a JSON
            // object. A JSONException is only printed, which leaves mUser as it was.
            mUser = JSONParser.parseUser(new JSONObject(sharedPreferences.getString("user", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Same fallback for the employee. mEmployee is null-checked before use below.
            mEmployee = JSONParser.parseEmployee(new JSONObject(sharedPreferences.getString("employee", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // && binds tighter than ||, so location starts when the employee can add check points, or
        // when the "geolocation_check_in" preference is true, whatever the employee is.
        if (mEmployee != null && mEmployee.canAddCheckPoints || sharedPreferences.getBoolean("geolocation_check_in",false)) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            // Only coarse location is checked, and the permission is never requested here. Without
            // it already granted, startLocation is simply not called.
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                ((BaseActivity) getActivity()).startLocation(false);
            }
        }

        ((MainActivity)getActivity()).checkMobileAppVersion();

    }

    /**
     * Fetches the customer dashboard and binds it. The view, toolbar and progress state are
     * restored in the success and failure callbacks.
     */
    private void requestData() {

        // The listener holds the result handling. The loading state itself is set after this call,
        // in the branch on mHideView below.
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    // commit writes synchronously, and the reply is cached even when its "success"
                    // flag is false or binding later fails.
                    sharedPreferences.edit().putString("dashboard_data", response).commit();

                    // The view, toolbar and progress are restored before parsing, so a reply that
                    // cannot be parsed still leaves a usable screen.
                    getView().setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).showProgress(false);
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showToolbar(true);
                    ((MainActivity)getActivity()).showProgress(false);
                    // Keeps the parsed reply in the field that onSaveInstanceState saves, even
                    // when success is false.
                    data = new JSONObject(response);
                    // A reply without "success": true binds nothing and skips dashboardUpdated,
                    // but the loading state has already been undone above.
                    if(!data.optBoolean("success")){
                        return;
                    }
                    // Fills every section from the reply. Its own try/catch keeps a bad section
                    // from reaching the catch below.
                    bindDashboardData(data);

                } catch (Exception e) {
                    // Any exception here, including a non-JSON reply, also returns before
                    // dashboardUpdated is called.
                    e.printStackTrace();
                    return;
                }
                try {
                    // The activity is checked because the reply may arrive after the fragment has
                    // been detached.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).dashboardUpdated();
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void requestDidFailed(String errors) {
                // Only the loading state is undone on failure. Old section content stays as it was
                // and no message is shown.
                try {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                        showProgressDialog(false);
                        ((MainActivity) getActivity()).showToolbar(true);
                        getView().setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).customersDashboard();
        // This sets the loading state that requestDidFinishOK undoes. With mHideView, the whole
        // view stays INVISIBLE and the toolbar stays hidden until the request finishes or fails.
        // requestDidFailed switches progress off and restores the view and the toolbar.
        if(mHideView){
            getView().setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).showToolbar(false);
            ((MainActivity) getActivity()).showProgress(true);
        } else {
            ((MainActivity) getActivity()).showProgress(true);
            // In this branch the view stays visible with its previous content while the progress
            // dialog is shown.
            showProgressDialog(true);
        }
    }

    /**
     * Fills all sections from one reply in a fixed order inside a single try. A required key
     * missing (any getX call) or an unparsable color ends binding at that point, and every later
     * section keeps whatever it showed before. Each section clears its container before adding
     * items, so a reload never duplicates rows.
     */
    private void bindDashboardData(JSONObject data) {
        try {
            TextView tvDashboardWelcome = getView().findViewById(R.id.tv_customer_dashboard_welcome);
            // Reads "user_name" from preferences, not from the reply. The empty default yields the
            // welcome text with an empty name.
            String welcome = String.format(getString(R.string.welcome_user), sharedPreferences.getString("user_name", ""));
            tvDashboardWelcome.setText(welcome);
            TextView tvDate = getView().findViewById(R.id.tv_customer_dashboard_date);
            // SimpleDateFormat with only a pattern uses the device's default locale for the month
            // name, with the literal words kept as written in the pattern.
            String dateText = String.format(getString(R.string.dashboard_date), new SimpleDateFormat("dd 'de' MMMM 'de' yyyy").format(new Date()));
            tvDate.setText(dateText);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_unread_items)).removeAllViews();

            // "countersData" and its "unreadNotifications" are required, so a reply without them
            // stops binding here, before the documents and every later section.
            JSONObject countersData = data.getJSONObject("countersData");
            String unreadNotifications = countersData.getString("unreadNotifications");
            // The counter arrives as text. Only null, an empty string or exactly "00" are skipped.
            if (!isEmptyCounter(unreadNotifications)) {
                View item = addUnreadItem(unreadNotifications, R.string.bar_icon_notification, R.string.dashboard_unread_notifications_title, R.string.dashboard_unread_notifications_subtitle);
                // Tapping the notification counter hands over to MainActivity's
                // onCheckAllSelected.
                item.setOnClickListener(view1 -> ((MainActivity) getActivity()).onCheckAllSelected());
            }

            // Replaced rather than cleared, so the list from an earlier reply is not changed.
            pendingDocs = new ArrayList<>();
            if (data.has("pending_signature_documents")) {
                JSONArray pendingDocuments = data.getJSONArray("pending_signature_documents");
                for (int i = 0; i < pendingDocuments.length(); i++) {
                    // The cast requires every entry to be a JSON object. Any other value throws
                    // and stops binding here.
                    JSONObject signatureDoc = (JSONObject) pendingDocuments.get(i);
                    pendingDocs.add(JSONParser.parseDocument(signatureDoc));
                }
            }
            // Document items go into the same unread container as the notification counter, after
            // it.
            for (Document pendingDoc : pendingDocs) {
                addPendingDocumentItem(pendingDoc);
            }

            //next_group_sessions_participants
            JSONObject nextGroupSessionParticipantsData = data.getJSONObject("nextGroupSessionParticipantsData");
            // The title and the "group_session_participants" array are required, even when the
            // array is empty.
            String ngsTitle = nextGroupSessionParticipantsData.getString("title");
            ((TextView) getView().findViewById(R.id.tv_customer_dashboard_next_group_sessions_title)).setText(ngsTitle);
            JSONArray nextGroupSessionParticipantsList = nextGroupSessionParticipantsData.getJSONArray("group_session_participants");
            // Visibility follows the array length, so an empty list hides the whole section while
            // still showing its title text.
            getView().findViewById(R.id.la_customer_dashboard_next_group_sessions).setVisibility(nextGroupSessionParticipantsList.length() > 0 ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_group_sessions_container)).removeAllViews();
            for (int i = 0; i < nextGroupSessionParticipantsList.length(); i++) {
                JSONObject nextGroupSessionParticipant = nextGroupSessionParticipantsList.getJSONObject(i);
                String initialDate = nextGroupSessionParticipant.getString("initialDate");
                String endDate = nextGroupSessionParticipant.getString("endDate");
                String startTime = nextGroupSessionParticipant.getString("startTime");
                String weekDay = nextGroupSessionParticipant.getString("weekDay");
                String title = nextGroupSessionParticipant.getString("title");
                String subtitle = nextGroupSessionParticipant.getString("subtitle");
                String duration = nextGroupSessionParticipant.getString("duration");
                String icon = nextGroupSessionParticipant.getString("icon");
                // Read through JSONParser.optString, which the null check further down treats as
                // able to return null when "color" is absent.
                String color = JSONParser.optString(nextGroupSessionParticipant, "color");
                // Duration is appended after a middle dot, e.g. subtitle "Yoga" and duration "60
                // min" give "Yoga · 60 min".
                subtitle = subtitle + " · " + duration;
                List<String> nameParticipants = new ArrayList<>();

                JSONArray participants = nextGroupSessionParticipant.getJSONArray("participants");
                for (int j = 0; j < participants.length(); j++) {
                    JSONObject participant = participants.getJSONObject(j);
                    // getLong is compared with mUser.id so the current customer never appears
                    // among the other participants.
                    if (participant.getLong("id") != mUser.id) {
                        nameParticipants.add(participant.getString("fullname"));
                    }
                }
                //responsibles
                String responsibleAvatarUrl ="";
                // Only the first responsible employee's "full_avatar_url" is used. A missing or
                // empty array, or a missing key, leaves the URL empty and the layout's own avatar
                // image is kept.
                try {
                    JSONArray responsibles = nextGroupSessionParticipant.getJSONArray("responsible_employees");
                    JSONObject responsible = responsibles.getJSONObject(0);
                    responsibleAvatarUrl = responsible.getString("full_avatar_url");
                } catch (Exception ignored) {}

                // Arrays.toString gives "[Ana, Luis]", and removing both brackets leaves "Ana,
                // Luis". An empty list gives "". Brackets inside a name are removed as well.
                String participantNames = Arrays.toString(nameParticipants.toArray()).replace("[", "").replace("]", "");
                // Inflated without a parent and added to the section container further down. A
                // view inflated with a null root does not apply its root's layout_ attributes.
                View ngsItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_next_group_session, null, false);
                ((TextView) ngsItem.findViewById(R.id.tv_item_customer_dashboard_next_group_session_day)).setText(weekDay);
                ((TextView) ngsItem.findViewById(R.id.tv_item_customer_dashboard_next_group_session_date)).setText(startTime);
                ((TextView) ngsItem.findViewById(R.id.tv_item_customer_dashboard_next_group_session_title)).setText(title);
                ((TextView) ngsItem.findViewById(R.id.tv_item_customer_dashboard_next_group_session_subtitle)).setText(subtitle);
                ((TextView) ngsItem.findViewById(R.id.tv_item_customer_dashboard_next_group_session_participants)).setText(participantNames);
                //ImageView
                ImageView responsibleImage = ngsItem.findViewById(R.id.iv_item_customer_dashboard_next_group_session_responsable_avatar);
                // Picasso shows the placeholder while loading and the same image if the download
                // fails.
                if(!TextUtils.isEmpty(responsibleAvatarUrl)){
                    Picasso.get()
                            .load(responsibleAvatarUrl)
                            .placeholder(R.drawable.staff_default_user)
                            .error(R.drawable.staff_default_user)
                            .into(responsibleImage);
                }
                //Background Color
                try {
                    // The lookup runs inside the item view, so it finds the item's own view with
                    // this id, not the section container that shares it.
                    View staus = ngsItem.findViewById(R.id.la_customer_dashboard_next_group_sessions_container);
                    // A missing color falls back to the principal color in hex form, so parseColor
                    // always gets a string.
                    if(color == null){
                        color  = ContextResourceHelper.getPrincipalColorHex(getContext());
                    }
                    staus.setBackgroundColor(Color.parseColor(color));
                } catch (Exception e) {
                    // parseColor throws on a string it cannot read. The item then gets the
                    // principal color as an int instead of failing the whole section.
                    View staus = ngsItem.findViewById(R.id.la_customer_dashboard_next_group_sessions_container);
                    staus.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
                }
                ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_group_sessions_container)).addView(ngsItem);
                // Every group session item leads to the same MainActivity screen. No item data is
                // passed.
                ngsItem.findViewById(R.id.la_customer_dashboard_next_group_sessions_container).setOnClickListener(view -> {
                    ((MainActivity) getActivity()).onNextSessionsClick();
                });
            }

            //Summon Next
            JSONObject nextSummonesData = data.getJSONObject("nextSummonedGroupSessionParticipantsData");
            // The summon data is parsed into a Summon model. Its title fills the header even when
            // there are no summoned sessions.
            Summon summon = JSONParser.parseSummon(nextSummonesData);
            String nsTitle = summon.title;
            ((TextView) getView().findViewById(R.id.tv_customer_dashboard_next_summons_title)).setText(nsTitle);
            // Visibility depends on the parsed list size. An empty list hides the section.
            getView().findViewById(R.id.la_customer_dashboard_next_summons).setVisibility((summon.summonedGroupSessionParticipants.size() > 0) ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_summons_container)).removeAllViews();
            for (Summon.SummonedGroupSessionParticipant summonedGroupSessionParticipant : summon.summonedGroupSessionParticipants){
                List<String> nameParticipants = new ArrayList<>();
                for(Summon.SummonedGroupSessionParticipant.Participant participant1 : summonedGroupSessionParticipant.participants){
                    // Ids are compared with equals here, unlike the group sessions above.
                    if(!participant1.id.equals(mUser.id)) {
                        nameParticipants.add(participant1.fullname);
                    }
                }
                // Same joining as for group sessions, e.g. ["Ana", "Luis"] becomes "Ana, Luis".
                String participantNames = Arrays.toString(nameParticipants.toArray()).replace("[", "").replace("]", "");
                String responsibleAvatarUrl ="";
                for(Summon.SummonedGroupSessionParticipant.ResponsibleEmployee responsibleEmployee : summonedGroupSessionParticipant.responsibleEmployees){
                    //only the first responsible's avatar is shown
                    responsibleAvatarUrl = responsibleEmployee.full_avatar_url;
                    break;
                }
                // Each summon row repeats the group session layout steps with summon fields.
                // Subtitle and duration are joined with " · ".
                View nsItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_next_summon, null, false);
                ((TextView) nsItem.findViewById(R.id.tv_item_customer_dashboard_next_summon_day)).setText(summonedGroupSessionParticipant.weekDay);
                ((TextView) nsItem.findViewById(R.id.tv_item_customer_dashboard_next_summon_date)).setText(summonedGroupSessionParticipant.startTime);
                ((TextView) nsItem.findViewById(R.id.tv_item_customer_dashboard_next_summon_title)).setText(summonedGroupSessionParticipant.title);
                ((TextView) nsItem.findViewById(R.id.tv_item_customer_dashboard_next_summon_subtitle)).setText(summonedGroupSessionParticipant.subtitle+" · "+summonedGroupSessionParticipant.duration);
                ((TextView) nsItem.findViewById(R.id.tv_item_customer_dashboard_next_summon_participants)).setText(participantNames);
                //ImageView
                ImageView responsibleImage = nsItem.findViewById(R.id.iv_item_customer_dashboard_next_summon_responsable_avatar);
                if(!TextUtils.isEmpty(responsibleAvatarUrl)){
                    Picasso.get()
                            .load(responsibleAvatarUrl)
                            .placeholder(R.drawable.staff_default_user)
                            .error(R.drawable.staff_default_user)
                            .into(responsibleImage);
                }
                //Background Color
                View staus = nsItem.findViewById(R.id.la_customer_dashboard_next_summons_container);
                // There is no try/catch here, so a color string that parseColor cannot read stops
                // binding, and sessions, bookings and every later section are left as they were.
                staus.setBackgroundColor(Color.parseColor(summonedGroupSessionParticipant.color != null ? summonedGroupSessionParticipant.color : ContextResourceHelper.getPrincipalColorHex(getContext())));
                ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_summons_container)).addView(nsItem);
                nsItem.findViewById(R.id.la_customer_dashboard_next_summons_container).setOnClickListener(view -> {
                    // The clicked summon is handed to a dialog. Closing only dismisses it.
                    SummonDetailFragment fragment = SummonDetailFragment.newInstance(summonedGroupSessionParticipant, new SummonDetailFragment.SummonDetailListener() {
                        @Override
                        public void onCloseClick(SummonDetailFragment f) {
                            f.dismiss();
                        }

                        @Override
                        public void onNoAttendanceNotified(SummonDetailFragment f) {
                            f.dismiss();
                            // Reporting non-attendance reloads the whole dashboard through
                            // refreshData, which calls requestData.
                            CustomerDashboardFragment.this.refreshData();
                        }
                    });
                    fragment.show(getParentFragmentManager(), "dialog");
                });
            }

            //New Section Sesion
            JSONObject nextSessionData = data.getJSONObject("nextSessionsData");
            // The "nextSessionsData" object, its title and its "sessions" array are required.
            String title = nextSessionData.getString("title");
            ((TextView)getView().findViewById(R.id.tv_customer_dashboard_next_sessions_title)).setText(title);
            JSONArray sessionsList = nextSessionData.getJSONArray("sessions");
            getView().findViewById(R.id.la_customer_dashboard_next_sessions).setVisibility(sessionsList.length() > 0 ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_sessions_container)).removeAllViews();
            // The visibility set just above is set again here with the same result. Only the else
            // branch builds items.
            if(sessionsList.length()  == 0) {
                getView().findViewById(R.id.la_customer_dashboard_next_sessions).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.la_customer_dashboard_next_sessions).setVisibility(View.VISIBLE);
                for (int i = 0; i < sessionsList.length(); i++) {
                    JSONObject sessionParticipant = sessionsList.getJSONObject(i);
                    // Every one of these keys is required. A session missing any of them stops
                    // binding.
                    String startTime = sessionParticipant.getString("startTime");
                    String weekDay = sessionParticipant.getString("weekDay");
                    String titleItem = sessionParticipant.getString("title");
                    String subtitle = sessionParticipant.getString("subtitle");
                    String duration = sessionParticipant.getString("duration");
                    String icon = sessionParticipant.getString("icon");
                    String type = sessionParticipant.getString("type");
                    String color = sessionParticipant.getString("color");

                    View sesionItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_next_session, null, false);
                    ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_day)).setText(weekDay);
                    ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_date)).setText(startTime);
                    ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_title)).setText(titleItem);
                    ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_subtitle)).setText(subtitle);
                    ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_duration)).setText(duration);

                    // "icon" is a string resource name. getIdentifier returns 0 when no resource
                    // has that name, and getString(0) then throws, which the catch below turns
                    // into the personal trainer icon. Html.fromHtml renders the resource text.
                    try {
                        //Icon
                        String descIcon = getString(getResources().getIdentifier(icon, "string", getActivity().getPackageName()));
                        ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_icon)).setText(Html.fromHtml(descIcon));
                    } catch (Exception e) {
                        ((TextView) sesionItem.findViewById(R.id.tv_item_customer_dashboard_next_session_icon)).setText(Html.fromHtml(getString(R.string.staff_icon_personaltrainer)));
                    }

                    View staus = sesionItem.findViewById(R.id.la_customer_dashboard_next_sessions_container);
                    // The session color is required and parsed without a fallback, so an
                    // unreadable value stops binding.
                    staus.setBackgroundColor(Color.parseColor(color));

                    ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_sessions_container)).addView(sesionItem);
                    sesionItem.findViewById(R.id.la_customer_dashboard_next_sessions_container).setOnClickListener(view -> {
                        ((MainActivity) getActivity()).onNextSessionsClick();
                    });
                }
            }

            //New Section bookins
            JSONObject nextBookingsData = data.getJSONObject("nextBookingsData");
            // Bookings follow the same header, visibility and clear steps as sessions.
            String titleBooking = nextBookingsData.getString("title");
            ((TextView)getView().findViewById(R.id.tv_customer_dashboard_next_bookings_title)).setText(titleBooking);
            JSONArray bookingsList = nextBookingsData.getJSONArray("bookings");
            getView().findViewById(R.id.la_customer_dashboard_next_bookings).setVisibility(bookingsList.length() > 0 ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_bookings_container)).removeAllViews();
            if(bookingsList.length() == 0){
                getView().findViewById(R.id.la_customer_dashboard_next_bookings).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.la_customer_dashboard_next_bookings).setVisibility(View.VISIBLE);
                for (int i = 0; i < bookingsList.length(); i++) {
                    // Each entry goes through JSONParser.parseBooking. The row's duration field
                    // shows the business name.
                    Booking booking = JSONParser.parseBooking(bookingsList.getJSONObject(i));
                    View bookingItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_next_booking, null, false);
                    ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_next_booking_day)).setText(booking.weekDay);
                    ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_next_booking_date)).setText(booking.startTime);
                    ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_next_booking_title)).setText(booking.title);
                    ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_next_booking_subtitle)).setText(booking.subtitle);
                    ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_next_booking_duration)).setText(booking.businessName);
                    //Color
                    bookingItem.findViewById(R.id.la_customer_dashboard_next_bookings_container).setBackgroundColor(Color.parseColor(booking.color));
                    ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_next_bookings_container)).addView(bookingItem);
                    // The row opens the bookings list in MainActivity, while the cancel button on
                    // the same row only opens the cancel dialog for this booking.
                    bookingItem.findViewById(R.id.la_customer_dashboard_next_bookings_container).setOnClickListener(view -> {
                        ((MainActivity)getActivity()).goToMyBookings();
                    });
                    bookingItem.findViewById(R.id.ibt_item_customer_dashboard_next_booking_cancel).setOnClickListener(view -> {
                        // The lambda keeps this row's Booking, so the dialog and the later cancel
                        // call use its id and token.
                        showCancelBookingDialog(booking);
                    });
                }}

            //Booking pending display
            JSONArray pendingbookingsList = data.optJSONArray("pending_bookings");
            // optJSONArray returns null when "pending_bookings" is missing, and null is treated
            // like an empty list.
            View bookingPendingss = getView().findViewById(R.id.la_customer_dashboard_pending_bookings);
            bookingPendingss.setVisibility((pendingbookingsList != null && pendingbookingsList.length() > 0) ? View.VISIBLE : View.GONE);
            ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_pending_bookings_container)).removeAllViews();
            if(pendingbookingsList == null || pendingbookingsList.length() == 0){
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.la_customer_dashboard_pending_bookings).setVisibility(View.VISIBLE);
                for (int i = 0; i < pendingbookingsList.length(); i++) {
                    JSONObject jsonBooking = pendingbookingsList.getJSONObject(i);
                    Booking booking = JSONParser.parseBooking(jsonBooking);
                            // optJSONObject gives null when "booking_category" is missing, and
                            // that null is passed to the parser.
                            BookingCategory bookingCategory = JSONParser.parseBookingCategory(jsonBooking.optJSONObject("booking_category"));
                            BookingCategory.Service service = new BookingCategory.Service();
                            // A "product" object must be present. Its name, id and
                            // booking_product_type fill a Service that, with the category, opens
                            // the service-hours screen on click.
                            service.name = jsonBooking.optJSONObject("product").optString("name");
                            service.id = jsonBooking.optJSONObject("product").optLong("id");
                            service.booking_product_type = jsonBooking.optJSONObject("product").optLong("booking_product_type");
                    // Pending bookings have no day or time. The duration text is cleared and the
                    // subtitle shows the business name.
                    View bookingItem = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_pending_booking, null, false);
                        ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_title)).setText(booking.title);
                        ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_duration)).setText("");
                        ((TextView) bookingItem.findViewById(R.id.tv_item_customer_dashboard_pending_booking_subtitle)).setText(booking.businessName);
                        //Color
                        bookingItem.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setBackgroundColor(Color.parseColor(booking.color));
                        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_pending_bookings_container)).addView(bookingItem);
                        bookingItem.findViewById(R.id.la_customer_dashboard_pending_bookings_container).setOnClickListener(view -> {
                            // The category and service captured for this row choose the screen.
                            // setFragment registers it under the "booking_service" tag.
                            EmployeeBookingCategoryServiceHoursFragment fragment = EmployeeBookingCategoryServiceHoursFragment.newInstance(bookingCategory, service);
                            ((MainActivity)getActivity()).setFragment("booking_service",fragment , true);
                        });

                }}

            //End New Section bookings

            //pending_customer_business_requests
            JSONArray businessRequestsList = data.getJSONArray("pending_customer_business_requests");
            // "pending_customer_business_requests" is required, unlike the pending bookings and
            // orders, which use optJSONArray.
            getView().findViewById(R.id.la_dashboard_pending_business_requests).setVisibility(businessRequestsList.length() > 0 ? View.VISIBLE : View.GONE);
            ViewGroup vPendingBusinessRequests = (ViewGroup) getView().findViewById(R.id.la_dashboard_pending_business_requests_container);
            vPendingBusinessRequests.removeAllViews();

            for (int i = 0; i < businessRequestsList.length(); i++) {
                JSONObject businessRequestJO = businessRequestsList.getJSONObject(i);
                // A missing id becomes 0 and is still passed to the accept and reject calls.
                long id = businessRequestJO.optLong("id", 0);
                String businessName = businessRequestJO.getString("business_name");
                String acceptanceToken = businessRequestJO.getString("acceptance_token");
                // The age text is measured from the current time to "created_at".
                Date createdAt = JSONParser.parseDate(businessRequestJO.optString("created_at"));
                String ago = TimeAgo.toRelative(new Date(), createdAt);
                ago = ago.replaceAll("\\,.+", ""); // to remove twice time like "20 months ago, 1 month ago"

                // The default is used when "business_color" is missing. The catch below applies
                // the same fixed color when the value cannot be parsed.
                String businessColor = businessRequestJO.optString("business_color", "#4f636b");

                View businessRequestItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_business_requests, null, false);

                ((TextView) businessRequestItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setText(businessName);

                try {
                    ((TextView) businessRequestItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor(businessColor));
                } catch (Exception e) {
                    ((TextView) businessRequestItem.findViewById(R.id.tv_item_dashboard_pending_business_request_business_name)).setTextColor(Color.parseColor("#4f636b"));
                }


                ((TextView) businessRequestItem.findViewById(R.id.tv_item_dashboard_pending_business_request_ago)).setText(ago);

                View businessRequestAccept = businessRequestItem.findViewById(R.id.bt_item_dashboard_pending_business_request_business_accept);
                // The id, business name and acceptance token are captured per row, so each button
                // acts on its own request.
                businessRequestAccept.setOnClickListener(v -> {
                    showAcceptBusinessRequest(id, businessName, acceptanceToken);
                });

                View businessRequestReject = businessRequestItem.findViewById(R.id.bt_item_dashboard_pending_business_request_business_reject);
                businessRequestReject.setOnClickListener(v -> {
                    showRejectBusinessRequest(id, businessName, acceptanceToken);
                });

                vPendingBusinessRequests.addView(businessRequestItem);
            }

            // pending orders
            JSONArray pOrdersList = data.optJSONArray("orders");
            // A missing "orders" array becomes an empty one, so the code below always has an array
            // and the section is hidden.
            if (pOrdersList == null) pOrdersList = new JSONArray();
            getView().findViewById(R.id.la_dashboard_pending_orders).setVisibility(pOrdersList.length() > 0 ? View.VISIBLE : View.GONE);
            ViewGroup vPendingOrders = (ViewGroup) getView().findViewById(R.id.la_dashboard_pending_orders_container);
            vPendingOrders.removeAllViews();

            for (int i = 0; i < pOrdersList.length(); i++) {
                // One PaymentInfo is built per order and captured by the accept button. It carries
                // the concept, id, price, card URLs and payment options.
                PaymentInfo info = new PaymentInfo();
                info.payment_options = new ArrayList<>();


                JSONObject orderJO = pOrdersList.getJSONObject(i);
                long id = orderJO.optLong("id", 0);
                String concept = orderJO.getString("concept");
                long customer_id = orderJO.optLong("customer_id", 0);
                // org.json's optDouble returns NaN when "price" is missing or not a number.
                double price = orderJO.optDouble("price");

                info.concept = concept;
                info.order_id = id;
                info.price = price;

                info.pay_with_card_and_save_url = JSONParser.optString(orderJO, "pay_with_card_and_save_url");
                info.pay_with_card_url = JSONParser.optString(orderJO, "pay_with_card_url");

                // "payment_options" is required on each order. An empty array sends the accept
                // button to the no-payment-option dialog.
                JSONArray paymentOptionsJSON = orderJO.getJSONArray("payment_options");
                for (int j = 0; j < paymentOptionsJSON.length(); j++) {
                    PaymentInfo.PaymentOption option = new PaymentInfo.PaymentOption();
                    JSONObject optionJO = paymentOptionsJSON.optJSONObject(j);
                    // Each option needs "value", "label" and "type". optJSONObject gives null for
                    // a non-object entry, and the following call then throws.
                    option.value = optionJO.getString("value");
                    option.label = optionJO.getString("label");
                    option.type = optionJO.getString("type");
                    info.payment_options.add(option);
                }

                View orderItem = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_order, null, false);

                TextView tvConcept = ((TextView) orderItem.findViewById(R.id.tv_item_dashboard_pending_order_concept));
                tvConcept.setText(concept);

                // The principal color is the default. An order with a positive customer_id uses
                // that customer's business color when SharedPreferencesHelper has one whose
                // colorHex parses. Any failure keeps the default.
                int conceptColor = ContextResourceHelper.getPrincipalColor(getContext());
                if (customer_id > 0) {
                    try {
                        conceptColor = Color.parseColor(SharedPreferencesHelper.customerBusinessByCustomerId(customer_id).colorHex);
                    } catch (Exception ignored) { }
                }
                tvConcept.setTextColor(conceptColor);



                View orderAccept = orderItem.findViewById(R.id.bt_item_dashboard_pending_order_accept);
                // Accept pays: the dialog is chosen by whether info has payment options.
                orderAccept.setOnClickListener(v -> {
                    showPayOrderDialog(info);
                });

                // Reject asks for confirmation and then cancels the order through callCancelOrder.
                View orderReject = orderItem.findViewById(R.id.bt_item_dashboard_pending_order_reject);
                orderReject.setOnClickListener(v -> {
                    showRejectOrderRequest(id, customer_id, concept);
                });

                vPendingOrders.addView(orderItem);
            }

            //agenda (meetings & call&visits)
            List<Meeting> meetings = new ArrayList<>();
            JSONArray meetingsJA = data.optJSONArray("meetings");
            // The null check in the loop condition makes a missing array add nothing.
            for (int i = 0; meetingsJA != null && i < meetingsJA.length(); i++) {
                meetings.add(JSONParser.parseMeeting(meetingsJA.optJSONObject(i)));
            }

            List<CallVisit> callVisits = new ArrayList<>();
            JSONArray callVisitsJA = data.optJSONArray("call_visits");
            for (int i = 0; callVisitsJA != null && i < callVisitsJA.length(); i++) {
                callVisits.add(JSONParser.parseCallVisit(callVisitsJA.optJSONObject(i)));
            }

            // Meetings and call visits share one list typed Object, so the comparator and the row
            // builder test each entry with instanceof.
            List<Object> agendaObjects = new ArrayList<>();
            agendaObjects.addAll(meetings);
            agendaObjects.addAll(callVisits);

            // sort by start time (meetings) and date (call visits)
            Collections.sort(agendaObjects, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Meetings are keyed by startTime and call visits by date, e.g. a call at
                    // 09:30 sorts before a meeting at 10:00.
                    Date date1 = null;
                    Date date2 = null;
                    if (o1 instanceof Meeting) {
                        date1 = ((Meeting) o1).startTime;
                    } else if (o1 instanceof CallVisit) {
                        date1 = ((CallVisit) o1).date;
                    }
                    if (o2 instanceof Meeting) {
                        date2 = ((Meeting) o2).startTime;
                    } else if (o2 instanceof CallVisit) {
                        date2 = ((CallVisit) o2).date;
                    }
                    // A pair where either date is null compares as equal. Collections.sort is
                    // stable, so such entries keep their relative order from the list, meetings
                    // before call visits.
                    if (date1 != null && date2 != null) {
                        return date1.compareTo(date2);
                    } else {
                        return 0;
                    }
                }
            });

            // One combined section is shown when either list has entries.
            getView().findViewById(R.id.la_dashboard_agenda).setVisibility(agendaObjects.size() > 0 ? View.VISIBLE : View.GONE);
            ViewGroup vAgendaItemsContainer = (ViewGroup) getView().findViewById(R.id.la_dashboard_agenda_container);
            vAgendaItemsContainer.removeAllViews();
            for (int i = 0; i < agendaObjects.size(); i++) {
                Object agendaObject = agendaObjects.get(i);

                String line1 = "";
                String line2 = "";
                String line3 = "";
                String day = "";
                String date = "";
                // Every row starts with the principal color, and the branches below replace it.
                int colorId = ContextResourceHelper.getPrincipalColor(getContext());

                if (agendaObject instanceof Meeting) {
                    Meeting meeting = (Meeting) agendaObject;
                    // The meeting name is shown in capitals.
                    line1 = meeting.name.toUpperCase();
                    // Duration is trimmed and joined to the localized meeting type, e.g. "45 min ·
                    // " followed by the label mapped from tipology.
                    line2 = String.format("%s · %s", meeting.duration.trim(), MEETING_TYPES.get(meeting.tipology));
                    line3 = meeting.description;
                    day = meeting.weekDay;
                    date = new SimpleDateFormat("HH:mm").format(meeting.startTime);
                    // A deleted meeting is always shown in slate, even when it has its own color.
                    if (meeting.deleted) {
                        colorId = getResources().getColor(R.color.slate);
                    } else if (!TextUtils.isEmpty(meeting.color)) {
                        colorId = Color.parseColor(meeting.color);
                    }
                } else if (agendaObject instanceof CallVisit) {
                    CallVisit callVisit = (CallVisit) agendaObject;
                    // Missing name parts become empty strings, so a contact with only a name still
                    // gets its name, followed by the two spaces of the format.
                    line1 = String.format("%s %s %s",
                            TextUtils.isEmpty(callVisit.name) ? "" : callVisit.name,
                            TextUtils.isEmpty(callVisit.surname) ? "" : callVisit.surname,
                            TextUtils.isEmpty(callVisit.surname2) ? "" : callVisit.surname2);
                    line2 = CALL_VISIT_TYPES.get(callVisit.callVisitsType);
                    // Calls show the phone number. Any other type shows the address.
                    line3 = "call".equals(callVisit.callVisitsType) ? callVisit.phone : callVisit.address;
                    day = callVisit.weekDay;
                    // Meetings and call visits both show only hours and minutes here. The weekday
                    // comes from the model.
                    date = new SimpleDateFormat("HH:mm").format(callVisit.date);
                    if (!TextUtils.isEmpty(callVisit.color)) {
                        colorId = Color.parseColor(callVisit.color);
                    }
                }

                View agendaItemView = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_agenda, null, false);
                ((TextView) agendaItemView.findViewById(R.id.tv_item_dashboard_agenda_day)).setText(day);
                ((TextView) agendaItemView.findViewById(R.id.tv_item_dashboard_agenda_date)).setText(date);
                ((TextView) agendaItemView.findViewById(R.id.tv_item_dashboard_agenda_line1)).setText(line1);
                ((TextView) agendaItemView.findViewById(R.id.tv_item_dashboard_agenda_line2)).setText(line2);
                ((TextView) agendaItemView.findViewById(R.id.tv_item_dashboard_agenda_line3)).setText(line3);

                // The int already holds a color value, from the principal color, a resource or
                // parseColor.
                agendaItemView.findViewById(R.id.la_dashboard_agendas_container).setBackgroundColor(colorId);
                ((ViewGroup) getView().findViewById(R.id.la_dashboard_agenda_container)).addView(agendaItemView);
                // An empty listener makes the row clickable without doing anything.
                agendaItemView.findViewById(R.id.la_dashboard_agendas_container).setOnClickListener(view -> { });
            }

            // pending agenda meetings
            List<Meeting> pendingAgendaEvents = new ArrayList<>();
            // Pending agenda events are parsed as meetings, the same way as agenda meetings.
            JSONArray pendingAgendaEventsJA = data.optJSONArray("pending_agenda_events");
            for (int i = 0; pendingAgendaEventsJA != null && i < pendingAgendaEventsJA.length(); i++) {
                pendingAgendaEvents.add(JSONParser.parseMeeting(pendingAgendaEventsJA.optJSONObject(i)));
            }

            // The section is shown only when at least one pending event was parsed.
            getView().findViewById(R.id.la_dashboard_pending_agenda_events).setVisibility(pendingAgendaEvents.size() > 0 ? View.VISIBLE : View.GONE);
            ViewGroup vPendingAgendaItemsContainer = (ViewGroup) getView().findViewById(R.id.la_dashboard_pending_agenda_events_container);
            vPendingAgendaItemsContainer.removeAllViews();
            for (Meeting meeting : pendingAgendaEvents) {
                View agendaEventItemView = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_pending_agenda_item, null, false);
                ((TextView) agendaEventItemView.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name)).setText(meeting.name);

                // A missing or unreadable meeting color falls back to a fixed color inside the
                // catch.
                try {
                    TextView tvEventName = agendaEventItemView.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name);
                    tvEventName.setTextColor(Color.parseColor(meeting.color));
                } catch (Exception e) {
                    TextView tvEventName = agendaEventItemView.findViewById(R.id.tv_item_dashboard_pending_agenda_event_name);
                    tvEventName.setTextColor(Color.parseColor("#4f636b"));
                }

                ((TextView) agendaEventItemView.findViewById(R.id.tv_item_dashboard_pending_agenda_event_date)).setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(meeting.startTime));

                // Accepting and rejecting both lead to callUpateMeetingAttendance for this
                // meeting, with values 1 and 2.
                agendaEventItemView.findViewById(R.id.bt_item_dashboard_pending_agenda_event_accept).setOnClickListener(view -> showAcceptMeeting(meeting));


                agendaEventItemView.findViewById(R.id.bt_item_dashboard_pending_agenda_event_reject).setOnClickListener(view -> showRejectMeeting(meeting));
                vPendingAgendaItemsContainer.addView(agendaEventItemView);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the payment dialog by whether the order has options. Either dialog's onPaymentDone
     * dismisses it and reloads the dashboard.
     */
    private void showPayOrderDialog(PaymentInfo info) {
        // With at least one option the PayOrderFragment is shown. The null second argument is
        // passed unchanged.
        if (info.payment_options.size() > 0) {
            PayOrderFragment dialog = PayOrderFragment.newInstance(info, null, new PayOrderFragment.PayOrderFragmentListener() {
                @Override
                public void onClose(PayOrderFragment f) {
                    f.dismiss();
                }

                @Override
                public void onPaymentOptionSelected(PayOrderFragment f, PaymentInfo.PaymentOption selectedOption) {

                }

                @Override
                public void onPaymentDone(PayOrderFragment f) {
                    f.dismiss();
                    // A completed payment reloads every section, so the paid order disappears once
                    // the server no longer lists it.
                    requestData();
                }
            });
            dialog.show(getParentFragmentManager(), "dialog");
        } else {
            // With no options, NoPaymentOptionFragment still receives the same PaymentInfo and can
            // report a payment as done.
            NoPaymentOptionFragment noPaymentOptionFragment = NoPaymentOptionFragment.newInstance(info, null, new NoPaymentOptionFragment.NoPaymentOptionFragmentListener() {
                @Override
                public void onClose(NoPaymentOptionFragment f) {
                    f.dismiss();
                }

                @Override
                public void onPaymentDone(NoPaymentOptionFragment f) {
                    f.dismiss();
                    requestData();
                }
            });
            noPaymentOptionFragment.show(getParentFragmentManager(), "dialog");
        }
    }

    /**
     * Cancels one booking with its id and token. Success reloads the dashboard, and a failure
     * shows a message without a reload.
     */
    private void callCancelBooking(Booking booking) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // The progress dialog shown here stays open on success. It is hidden only in the
                // failure paths below or by the reload.
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    boolean success = data.getBoolean("success");
                    if (success) {
                        // Clearing the flag makes this reload and every later one show the
                        // progress dialog instead of hiding the whole view.
                        mHideView = false;
                        requestData();
                    } else {
                        showProgressDialog(false);
                        JSONArray errors = data.optJSONArray("errors");
                        String error = "";
                        try {
                            // A missing or empty "errors" array throws here and leaves the error
                            // text empty, so the toast shows only its fixed prefix.
                            error = errors.getString(0);
                        } catch (Exception ignored) { }
                        Toast.makeText(App.getInstance(), "Error inesperado: "+error, Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Also covers a reply that is not JSON or has no "success" key, since
                    // getBoolean throws for both.
                    showProgressDialog(false);
                    Toast.makeText(App.getInstance(), "Error inesperado: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errors) {
                // A failed request always hides the progress dialog and shows a generic message.
                showProgressDialog(false);
                Toast.makeText(App.getInstance(), "error inesperado", Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).cancelBooking(booking.id, booking.token);
    }

    /**
     * Builds the cancel confirmation for a booking and calls callCancelBooking only when the user
     * confirms.
     */
    public void showCancelBookingDialog(Booking booking){

        boolean penalize = booking.penalize;
        // A penalized booking is shown as not penalized while the current time is before
        // penalizeDateFull, e.g. a deadline tomorrow gives the not-penalized message today. A null
        // deadline keeps the booking's own flag.
        if(penalize && booking.penalizeDateFull != null && System.currentTimeMillis() < booking.penalizeDateFull.getTime()){
            penalize = false;
        }

        // Quoted parts are literal text. The month name follows the default locale.
        String timeText = "d 'de' MMMM 'a las' HH:mm'h'";
        // The chosen string resource receives the booking title and its initial date in that
        // order.
        String message = String.format(penalize?getString(R.string.cancel_booking_penalized):getString(R.string.cancel_booking_not_penalized),
                booking.title,
                new SimpleDateFormat(timeText).format(booking.initialDate));
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(),
                message,
                penalize?getString(R.string.cancel_booking_not_penalized_highlight):getString(R.string.cancel_booking_not_penalized_highlight));

        // The second text is the same resource whichever message was chosen.
        SpannableString text2 = new SpannableString(getString(R.string.cancel_booking_penalized_highlight2));

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                // The request starts before the dialog is dismissed, and the dialog is dismissed
                // whatever the request's result.
                callCancelBooking(booking);
                dialog.dismiss();
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        },
                getString(R.string.cancel_booking),
                text,
                text2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");

    }

    /**
     * Confirms accepting a business request. Only the id and the acceptance token reach the server
     * call.
     */
    public void showAcceptBusinessRequest(long id, String businessName, String acceptanceToken) {
        // The business name is used both in the message and as the text given to
        // getSpannableString.
        String message = String.format(getString(R.string.accept_request_message), businessName);
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(),
                message,
                businessName);

        SpannableString text2 = new SpannableString(getString(R.string.accept_request_highlight2));

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // Runs callAcceptBusinessRequest for the id and token captured from the
                        // row, then closes the dialog.
                        callAcceptBusinessRequest(id, acceptanceToken);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.accept_request),
                text,
                text2,
                getString(R.string.accept_request),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Sends the acceptance for one business request and reloads the dashboard when the server
     * reports success.
     */
    private void callAcceptBusinessRequest(Long requestId, String acceptanceToken) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    // Hidden before parsing, so an unreadable reply still clears the progress
                    // dialog.
                    showProgressDialog(false);
                    JSONObject jo = new JSONObject(response);
                    // Either a true "success" flag or a "code" of 200 counts as success, so
                    // replies of both shapes trigger the reload.
                    if (jo.optBoolean("success") || jo.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errors) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) { }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).acceptBusinessRequest(requestId, acceptanceToken);
    }

    /**
     * Confirms attendance of a pending meeting, showing its name, start and description in the
     * message.
     */
    public void showAcceptMeeting(Meeting meeting){
        // Start times are shown as day/month/year and 24-hour time, e.g. 05/03/2024 18:30.
        String eventDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(meeting.startTime);
        String message = String.format(getString(R.string.accept_meeting_message), meeting.name, eventDate, meeting.description);
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(), message, meeting.name);
        SpannableString text2 = new SpannableString(getString(R.string.accept_meeting_highlight2));

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // Accepting sends the value 1 for this meeting's id.
                        callUpateMeetingAttendance(meeting.id, 1);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.confirm_attendance),
                text,
                text2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Sends one attendance value for a meeting. The callers pass 1 from the accept dialog and 2
     * from the reject dialog. It treats the reply like callAcceptBusinessRequest.
     */
    private void callUpateMeetingAttendance(long meetingId, int confirmedAttendance) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success") || jo.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errors) {
                showProgressDialog(false);
                Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).updateMeetingConfirmedAttendance(meetingId, confirmedAttendance);
    }

    public void showRejectMeeting(Meeting meeting){
        String eventDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(meeting.startTime);
        String message = String.format(getString(R.string.reject_meeting_message), meeting.name, eventDate, meeting.description);
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(), message, meeting.name);
        SpannableString text2 = new SpannableString(getString(R.string.reject_meeting_highlight2));
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // Rejecting sends the value 2 for the same meeting id.
                        callUpateMeetingAttendance(meeting.id, 2);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.reject_attendance),
                text,
                text2,
                getString(R.string.yes),
                getString(R.string.no),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Mirrors showAcceptBusinessRequest with the reject texts and callRejectBusinessRequest.
     */
    public void showRejectBusinessRequest(long id, String businessName, String acceptanceToken) {
        String message = String.format(getString(R.string.reject_request_message), businessName);
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(),
                message,
                businessName);

        SpannableString text2 = new SpannableString(getString(R.string.reject_request_highlight2));

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        callRejectBusinessRequest(id, acceptanceToken);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.reject_request),
                text,
                text2,
                getString(R.string.reject_request),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Confirms rejecting an unpaid order. The concept fills the message, and the order id with its
     * customer id reach callCancelOrder.
     */
    public void showRejectOrderRequest(long id, long customer_id, String concept) {
        String message = String.format(getString(R.string.reject_order_message), concept);
        SpannableString text = ContextResourceHelper.getSpannableString(App.getInstance(),
                message,
                concept);

        SpannableString text2 = new SpannableString(getString(R.string.reject_order_highlight2));

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // Runs callCancelOrder with the order and customer ids captured from the
                        // row, then closes the dialog.
                        callCancelOrder(id, customer_id);
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.reject_payment),
                text,
                text2,
                getString(R.string.reject_payment),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(App.getInstance()),
                ContextResourceHelper.getPrincipalColor(App.getInstance()));

        confirmationDialog.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Cancels an order for a customer. The null middle argument is passed to cancelOrder
     * unchanged. Success reloads the dashboard.
     */
    private void callCancelOrder(Long id, long customerId) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success") || jo.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errors) {
                // A failed request only hides the progress dialog. No message is shown, unlike the
                // other actions.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).cancelOrder(id, null, customerId);
    }

    /**
     * Same flow as callAcceptBusinessRequest, calling rejectBusinessRequest instead.
     */
    private void callRejectBusinessRequest(Long requestId, String acceptanceToken) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject jo = new JSONObject(response);
                    if (jo.optBoolean("success") || jo.optInt("code", 0) == 200) {
                        requestData();
                    } else {
                        Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errors) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), "error inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) { }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).rejectBusinessRequest(requestId, acceptanceToken);
    }

    /**
     * Builds one counter item in the unread container and returns it so the caller can attach a
     * click action.
     */
    private View addUnreadItem(String value, int iconId, int titleId, int subtitleId) {
        // Counts of up to two characters use the first layout and longer ones the second, e.g. "7"
        // or "12" against "125".
        View item = getActivity().getLayoutInflater().inflate((value.length() <= 2) ? R.layout.item_customer_dashboard_unread : R.layout.item_customer_dashboard_unread2, null, false);

        // A state set with no states matches every state, so the single principal color applies
        // always.
        int[][] states = new int[][]{
                new int[]{} // any state
        };

        int[] colors = new int[]{
                ContextResourceHelper.getPrincipalColor(getContext())
        };

        ColorStateList stateList = new ColorStateList(states, colors);

        View ivBackgound = item.findViewById(R.id.iv_item_customer_dashboard_unread_bg);
        ivBackgound.setBackgroundTintList(stateList);

        TextView tvIcon =  ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_unread_icon));
        tvIcon.setText(Html.fromHtml(getString(iconId)));

        TextView tvNumber = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_unread_number));
        tvNumber.setText(value);
        // The number is shown only for counts above 1, e.g. "1" hides it and "3" shows it.
        // Integer.valueOf throws on non-numeric text, which ends bindDashboardData.
        item.findViewById(R.id.tv_item_customer_dashboard_unread_number).setVisibility(Integer.valueOf(value).intValue() > 1 ? View.VISIBLE : View.GONE);

        TextView tvTitle = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_unread_title));
        tvTitle.setText(titleId);

        TextView tvSubtitle = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_unread_subtitle));
        tvSubtitle.setText(subtitleId);

        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_unread_items)).addView(item);

        // Texts are switched to white only when the principal color is not light, so they stay
        // readable on the tinted background.
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        boolean isColorLight = ContextResourceHelper.isLightColor(color);
        if (!isColorLight) {
            tvNumber.setTextColor(Color.WHITE);
            tvIcon.setTextColor(Color.WHITE);
            tvTitle.setTextColor(Color.WHITE);
            tvSubtitle.setTextColor(Color.WHITE);
        }

        return item;
    }

    /**
     * Decides whether the counter item is added at all. Only these three values are skipped.
     */
    private boolean isEmptyCounter(String value) {
        return value == null || "00".equals(value) || "".equals(value);
    }

    /**
     * One-dimensional check with inclusive ends: true when either start lies within the other
     * span. E.g. A at 0 width 10 and B at 10 width 5 gives true, because 10 <= 0 + 10.
     */
    public boolean inside (int A_x, int A_w, int B_x, int B_w) {
        return (A_x >= B_x && A_x <= B_x + B_w) || (B_x >= A_x && B_x <= A_x + A_w);
    }

    /**
     * Rectangle intersection with strict comparisons, so shared edges do not count. E.g. x1 0 w1
     * 10 and x2 10 fail on 0 + 10 > 10.
     */
    public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2){
        return x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2;
    }

    @Override
    public void onActivityCreated() { }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last parsed reply as a string under "dashboard_data", the same key requestData
        // uses in SharedPreferences.
        if (data != null) {
            outState.putString("dashboard_data", data.toString());
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A pull to refresh reloads the whole dashboard. mHideView decides how loading is shown.
        requestData();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Also reached from the summon dialog after non-attendance is reported.
        requestData();
    }


    /**
     * Adds one document-to-sign item to the unread container and wires it to the signing dialog.
     * The item is marked signed in place, without reloading the dashboard.
     */
    private View addPendingDocumentItem(Document doc) {

        View item = getActivity().getLayoutInflater().inflate(R.layout.item_customer_dashboard_pending_document, null, false);

        // The item background is tinted with the principal color state list.
        ColorStateList stateList = ContextResourceHelper.getPrincipalColorStateList(getContext());

        View ivBackgound = item.findViewById(R.id.iv_item_customer_dashboard_pending_signature_document_bg);
        ivBackgound.setBackgroundTintList(stateList);

        ((ViewGroup) getView().findViewById(R.id.la_customer_dashboard_unread_items)).addView(item);

        TextView tvSubtitle = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_subtitle));
        tvSubtitle.setText(doc.name);

        // The tag lets other code find the Document behind this view.
        item.setTag(doc);

        item.setOnClickListener(view -> {
            // The callback runs when a signature is given. It recolors this item green with slate
            // texts, dismisses the dialog held in mDocSignFragment and replaces the click action.
            mDocSignFragment = DocumentSignFragment.newInstance(doc, signature -> {
                ColorStateList greenStateList = ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal);

                item.findViewById(R.id.iv_item_customer_dashboard_pending_signature_document_bg).setBackgroundTintList(greenStateList);
                TextView tvSign = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_title));
                tvSign.setText(R.string.document_signed);
                tvSign.setTextColor(getContext().getColor(R.color.slate));

                TextView tvSign2 = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_subtitle));
                tvSign2.setTextColor(getContext().getColor(R.color.slate));

                TextView tvIcon =   ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_icon));
                tvIcon.setTextColor(getContext().getColor(R.color.slate));

                mDocSignFragment.dismiss();
                // The empty listener stops a signed document from opening the signing dialog again
                // until the next reload rebuilds the item.
                item.setOnClickListener(v -> {});

            });

            mDocSignFragment.show(getParentFragmentManager(), "sign");
        });

        // White texts on a dark principal color are set only when the item is built. Signing later
        // replaces them with slate.
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        boolean isColorLight = ContextResourceHelper.isLightColor(color);
        if (!isColorLight) {
            TextView tvSign = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_title));
            tvSign.setTextColor(Color.WHITE);

            TextView tvSign2 = ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_subtitle));
            tvSign2.setTextColor(Color.WHITE);

            TextView tvIcon =   ((TextView) item.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_icon));
            tvIcon.setTextColor(Color.WHITE);
        }

        return item;
    }

}
