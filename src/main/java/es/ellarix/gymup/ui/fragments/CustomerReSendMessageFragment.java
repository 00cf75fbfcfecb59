/*
 * Runs a full-screen dialog for writing a message in one of three modes: a new message, a forward
 * of an existing message, or a reply to it. Picks from a searchable recipient list become chips in
 * a container, and destinatariesWrapper pairs each User with its chip and its role and activity
 * data. File attachments go into slots that the activity result fills, and the chosen files are
 * kept in docsToAdd. The send button turns that state into one HTTP request for the current mode,
 * and checkSendMessageButton enables the button after each change. Call newInstance first, because
 * onCreateView builds the views from the stored message and mode, and onActivityCreated then loads
 * the user lists.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Activity;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Message;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.model.UserRole;
import es.ellarix.gymup.ui.adapter.CustomerDestinataryUserAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomEditText;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.io.FileInputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown as a dialog whose window onActivityCreated stretches to full width and height; every view
 * lookup in the helper methods goes through getView(), so they run only after onCreateView has
 * returned a view.
 */
public class CustomerReSendMessageFragment extends BaseDialogFragment {
    /**
     * The mode decides which sections are visible and editable, which request the send button
     * makes, and which fields checkSendMessageButton requires.
     */
    public enum MessageAction{
        SEND,
        FORWARD,
        REPLY
    }
    /**
     * Keeps picks in the order they were added, so the JSON recipient array follows that order.
     * Lookups use User's own equals and hashCode, so two User objects built for the same id count
     * as one only if that class makes them equal.
     */
    LinkedHashMap<User, DestinataryData> destinatariesWrapper = new LinkedHashMap<>();
    /**
     * Set only through newInstance; it receives onMessageSent after a successful request and
     * onCloseClick from the close icon and from onDismiss.
     */
    SendMessageListener mListener;
    /**
     * Keyed by activity id narrowed to int; read when an activity item is deselected and cleared
     * whenever a business option is chosen.
     */
    SparseArray<List<User>> mUsersByActivity = new SparseArray<>();
    private Message mMessage;
    private View arrowView;
    private Business mSelectedBusiness;
    private RecyclerView mRvDestinataryUsers;
    private CustomTextView mTvTitle, mTvSubtitle;
    private CustomEditText mTvMessageTitle;
    private EditText mEtFilter;
    private CustomEditText mTvMessageContent;
    private CustomButton btSendMessage;
    private CustomerDestinataryUserAdapter mAdapter;
    /**
     * Reused by showUserRolesAndUsers for the plain user list, and scanned for the instructor role
     * when activity selections change.
     */
    List<CustomerDestinataryUserAdapter.ItemWrapper> mRoleListItems = new ArrayList<>();
    List<CustomerDestinataryUserAdapter.ItemWrapper> mActivityListItems = new ArrayList<>();
    /**
     * Items shown by the arrow in reply mode; bindUsers and bindAllUsers replace the list instead
     * of adding to it.
     */
    List<CustomerDestinataryUserAdapter.ItemWrapper> mMessageUsersListItems = new ArrayList<>();
    /**
     * Maps a role key to its users, so deselecting a role can remove all of them at once; cleared
     * on every business switch.
     */
    HashMap<String, List<User>> mUserByRole = new HashMap<>();
    private SharedPreferences sharedPreferences;
    private ViewGroup mVgBusinessSelector, mVgBusinessSelectorOptions;
    private TextView mTvBusiness, mTvBusinessArrow;
    private List<Business> businesses;
    private MessageAction mAction;
    private ViewGroup mCurrentDocumentItem;
    /**
     * Holds the chosen files by Document id; slots filled in this dialog get negative, time-based
     * ids, and deleting a slot removes its entry.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    /**
     * allUsersAllBusinesses keeps the full fetched list so the "all centers" option can restore it
     * after a business filter.
     */
    private List<User> allUsersAllBusinesses = new ArrayList<>();
    private HashMap<Long, List<User>> allUsersByBusiness = new HashMap<>();
    /**
     * The list that the local name filter and the recipient list read from; while it is empty,
     * typed filters go to the server instead.
     */
    private List<User> allUsers = new ArrayList<>();
    /**
     * When true, a single "all users" chip stands for every recipient, the map of picks is empty,
     * and the send request gets a null user array.
     */
    private boolean mAllTheUsers = false;
    /**
     * The message, listener and mode are assigned straight to fields, so onCreateView and the
     * click handlers read them without any Bundle parsing.
     */
    public static CustomerReSendMessageFragment newInstance(SendMessageListener listener, MessageAction action, Message message) {
        CustomerReSendMessageFragment fragment = new CustomerReSendMessageFragment();
        fragment.mMessage = message;
        fragment.mListener = listener;
        fragment.mAction = action;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the inherited check on the message returns true, no view is created and every
        // view-building step below is skipped.
        if (closedAfterProcessEnd(mMessage))
            return null;
        View rootView = inflater.inflate(R.layout.fragment_customer_messages_resend, container, false);
        // The close icon only reports to the listener; dismissing the dialog is left to the
        // listener.
        rootView.findViewById(R.id.iv_cancel_big).setOnClickListener((__) -> {
            mListener.onCloseClick(CustomerReSendMessageFragment.this);
        });

        btSendMessage = rootView.findViewById(R.id.bt_customer_messages_resend_messages_resend);
        // The send handler first builds the recipient array, then branches on mAction into a
        // forward, reply or new-message request, each with the same progress and success handling.
        btSendMessage.setOnClickListener(view -> {
            // Stays null in all-users mode. If an exception stops the loop, the array keeps the
            // entries put before it.
            JSONArray usersToSend = null;
            if (!mAllTheUsers) {
                try {
                    usersToSend = new JSONArray();
                    for (DestinataryData data : destinatariesWrapper.values()) {
                        JSONObject object = new JSONObject();
                        // org.json removes a key when its value is null, so users picked one by
                        // one, which addDestinatary stores with null role and activity, are sent
                        // with only user_id and all_activities.
                        object.put("user_id", data.user.id);
                        object.put("activity_id", data.activityId);
                        object.put("role_key", data.roleKey);
                        object.put("all_activities", false);
                        usersToSend.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Forwarding refers to the stored message: forwardId wins when present, otherwise the
            // message's own id is used.
            if (mAction == MessageAction.FORWARD) {
                new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        // The progress dialog is shown when the request starts and hidden on both
                        // success and failure, so it never stays on screen after a response.
                        showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        showProgressDialog(false);
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only a response with success true reaches onMessageSent; success
                            // false or unparseable text leaves the dialog open without any notice.
                            if (object.optBoolean("success"))
                                mListener.onMessageSent(CustomerReSendMessageFragment.this);
                        } catch (Exception ignored) {

                        }
                    }

                    @Override
                    public boolean shouldAbort() {
                        // Returning false means the request is never cancelled from this dialog.
                        return false;
                    }

                    @Override
                    public void requestDidFailed(String errorText) {
                        showProgressDialog(false);
                    }
                }).customerResendMessage(mMessage.forwardId != null ? mMessage.forwardId : mMessage.id, usersToSend);
            } else {
                // Read once at click time; the reply branch replaces an empty value with a derived
                // title below.
                String title = mTvMessageTitle.getText().toString();
                // The reply recipient array holds just the original sender's id, so chips picked
                // in the recipient list do not take part in this request.
                if (mAction == MessageAction.REPLY) {
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("user_id", mMessage.userId);
                        array.put(object);
                    } catch (Exception ignored) {

                    }
                    // Each attachment becomes a map of its Uri, its display name and an "add"
                    // status. The list follows HashMap iteration order, not the order of the slots
                    // on screen.
                    List<Map<String, Object>> documentFileToAdd = new ArrayList<>();
                    for (Document document : docsToAdd.values()) {
                        Map<String, Object> element = new HashMap<>();
                        element.put("file", Uri.parse(document.url));
                        element.put("file_name", document.name);
                        element.put("file_status", "add");
                        documentFileToAdd.add(element);
                    }
                    // The reply request passes the original message id as its parent and falls
                    // back to "RE: " plus the original title when the title field is empty; for
                    // example, an empty title on "Schedule" sends "RE: Schedule".
                    new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                            showProgressDialog(true);
                        }

                        @Override
                        public void requestDidFinishOK(String response) {
                            showProgressDialog(false);
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optBoolean("success"))
                                    mListener.onMessageSent(CustomerReSendMessageFragment.this);
                            } catch (Exception ignored) {

                            }
                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }

                        @Override
                        public void requestDidFailed(String errorText) {
                            showProgressDialog(false);
                        }
                    }).customerSendMessage(TextUtils.isEmpty(title) ? "RE: " + mMessage.contentTitle : title, mTvMessageContent.getText().toString(), mMessage.id, mAllTheUsers, array, documentFileToAdd);
                } else if (mAction == MessageAction.SEND) {
                    // Same attachment conversion as the reply branch; this new-message request
                    // passes no parent id and uses the recipient array built above.
                    List<Map<String, Object>> documentFileToAdd = new ArrayList<>();
                    for (Document document : docsToAdd.values()) {
                        Map<String, Object> element = new HashMap<>();
                        element.put("file", Uri.parse(document.url));
                        element.put("file_name", document.name);
                        element.put("file_status", "add");
                        documentFileToAdd.add(element);
                    }
                    new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {
                            showProgressDialog(true);
                        }

                        @Override
                        public void requestDidFinishOK(String response) {
                            showProgressDialog(false);
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optBoolean("success"))
                                    mListener.onMessageSent(CustomerReSendMessageFragment.this);
                            } catch (Exception ignored) {

                            }
                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }

                        @Override
                        public void requestDidFailed(String errorText) {
                            showProgressDialog(false);
                        }
                    }).customerSendMessage(title, mTvMessageContent.getText().toString(), null, mAllTheUsers, usersToSend, documentFileToAdd);
                }
            }
        });
        // Colours the send button with the app's principal colour before any state check runs.
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btSendMessage);
        mTvTitle = rootView.findViewById(R.id.tv_customer_messages_resend_title);
        mTvSubtitle = rootView.findViewById(R.id.tv_customer_messages_resend_subtitle);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvMessageTitle = rootView.findViewById(R.id.tv_customer_messages_resend_message_title);
        mTvMessageContent = rootView.findViewById(R.id.tv_customer_messages_resend_message_content);
        mRvDestinataryUsers = rootView.findViewById(R.id.rv_customer_messages_resend_destinataries_search);
        // Two columns: users sit two per row, and a header item can take the whole first row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only position 0 can span both columns, and only when it is not a USER. For
                // example, [ALL_PARTICIPANTS, Ann, Bob] gives spans 2, 1, 1, while [Ann, Bob]
                // gives 1, 1.
                if (position == 0 && mAdapter.getItemCount() > 0 && mAdapter.getItem(0).type != CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER) {
                    return 2;
                }
                return 1;
            }
        });
        mRvDestinataryUsers.setLayoutManager(layoutManager);
        mRvDestinataryUsers.setVisibility(View.GONE);
        // The click callback branches on wrapper.selected as the adapter hands it over: the
        // selected branch adds recipients and the unselected branch removes them. Both branches
        // end by re-checking the send button.
        mAdapter = new CustomerDestinataryUserAdapter(new ArrayList<>(), wrapper -> {
            // Any pick other than the show or hide items closes the list, clears the filter and
            // resets the arrow, so the next search starts from a closed list.
            if (wrapper.type != CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.SHOW_USERS && wrapper.type != CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.HIDE_USERS) {
                mRvDestinataryUsers.setVisibility(View.GONE);
                mEtFilter.setText("");
                arrowView.setRotation(0);
            }
            ViewGroup destinatariesContainer = getView().findViewById(R.id.la_customer_messages_resend_destinataries);
            // Any pick except the instructor role ends all-users mode by removing the single chip
            // and clearing the flag, so individual picks start from an empty container. The cast
            // to UserRole runs only for ROLE items because the check before it short-circuits.
            if (mAllTheUsers && (wrapper.type != CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ROLE || !((UserRole) wrapper.wrappedObject).key.equals("instructor"))) {
                destinatariesContainer.removeAllViews();
                mAllTheUsers = false;
            }
            if (wrapper.selected) {
                if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ACTIVITY) {

                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER) {
                    addDestinatary(((User) wrapper.wrappedObject), null, null);
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS) {
                    // A message sent to all users switches straight to all-users mode. Otherwise
                    // the sender and each listed participant become separate chips.
                    if (mMessage.allUsers) {
                        destinatariesWrapper.clear();
                        destinatariesContainer.removeAllViews();
                        addAllUsers();
                        mAllTheUsers = true;
                    } else {
                        // These User objects are built from the message's fields only, without
                        // business or category, so their chips show a name and avatar with an
                        // empty category line.
                        User u = new User();
                        u.id = mMessage.userId;

                        u.fullname = mMessage.userFullname;
                        u.full_avatar_url = mMessage.userAvatar;
                        addDestinatary(u, null, null);
                        for (Message.MessageUser mu : mMessage.users) {
                            u = new User();
                            u.id = mu.userId;
                            u.fullname = mu.fullname;
                            u.full_avatar_url = mu.url;
                            addDestinatary(u, null, null);
                        }
                    }
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ROLE) {

                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_USERS) {
                    // Clears the map and the chips before adding the single "all users" chip, so
                    // the two kinds never appear together.
                    destinatariesWrapper.clear();
                    destinatariesContainer.removeAllViews();
                    addAllUsers();
                    mAllTheUsers = true;
                }  else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.SHOW_USERS) {

                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.HIDE_USERS) {

                }
            } else {
                if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ACTIVITY) {
                    // Every user stored under this activity's id loses its chip.
                    List<User> users = mUsersByActivity.get(((Activity) wrapper.wrappedObject).id.intValue());
                    for (User user : users) {
                        removeDestinatary(user);
                    }
                    // Mark the instructor role as selected while any activity remains selected
                    boolean selected = false;
                    // The instructor role stays marked while any activity is still selected. With
                    // A and B selected, deselecting A leaves B, so the flag stays true;
                    // deselecting B too sets it false.
                    for (CustomerDestinataryUserAdapter.ItemWrapper item : mActivityListItems) {
                        if (item.selected) {
                            selected = true;
                            break;
                        }
                    }
                    for (CustomerDestinataryUserAdapter.ItemWrapper item : mRoleListItems) {
                        if (item.wrappedObject != null && ((UserRole) item.wrappedObject).key.equals("instructor")) {
                            item.selected = selected;
                            break;
                        }
                    }
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER) {
                    removeDestinatary(((User) wrapper.wrappedObject));
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ROLE) {
                    // Deselecting the instructor role opens the activity list instead of removing
                    // anyone. Other roles remove every user stored under that key, and a key with
                    // no list removes nothing.
                    String roleKey = ((UserRole) wrapper.wrappedObject).key;
                    if ("instructor".equals(roleKey)) {
                        mAdapter.setList(mActivityListItems);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    } else {
                        List<User> users = mUserByRole.get(roleKey);
                        if (users != null) {
                            for (User user : users) {
                                removeDestinatary(user);
                            }
                        }
                    }
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_ACTIVITIES) {
                    // Removes every user stored under the instructor role key.
                    List<User> users = mUserByRole.get("instructor");
                    if (users != null) {
                        for (User user : users) {
                            removeDestinatary(user);
                        }
                    }
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS) {
                    // Drops every chip and every stored recipient, but does not change
                    // mAllTheUsers.
                    destinatariesContainer.removeAllViews();
                    destinatariesWrapper.clear();
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.SHOW_USERS) {
                    // Rebuilds the plain user list, with each item marked by whether that user is
                    // already a recipient.
                    showUserRolesAndUsers();
                } else if (wrapper.type == CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.HIDE_USERS) {
                }
            }
            checkSendMessageButton();
        });
        mRvDestinataryUsers.setAdapter(mAdapter);
        arrowView = rootView.findViewById(R.id.tv_customer_messages_resend_search_user_arrow);
        // Clearing the filter first runs its watcher, which empties and hides the list. The toggle
        // below then reads that hidden state, so a tap made while the filter has text always ends
        // with the list shown.
        arrowView.setOnClickListener(view -> {
            if (mEtFilter.getText().length() > 0)
                mEtFilter.setText("");
            mRvDestinataryUsers.setVisibility(mRvDestinataryUsers.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The arrow points up (180 degrees) while the list is open and back to 0 when closed.
            arrowView.setRotation((mRvDestinataryUsers.getVisibility() == View.VISIBLE) ? 180 : 0);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEtFilter.getWindowToken(), 0);
            // Reply mode lists the message participants prepared in onActivityCreated; the other
            // modes list every loaded user with their selection marks.
            if (mAction == MessageAction.REPLY)
                mAdapter.setList(mMessageUsersListItems);
            else
                showUserRolesAndUsers();
        });
        mEtFilter = rootView.findViewById(R.id.et_customer_messages_resend_filter);
        mEtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filters of at least three characters search. Accents are removed and both sides
                // lowercased, so "Jos" becomes "jos" and matches "José Pérez" as "jose perez".
                // With no users loaded, the text goes to the server instead.
                if (editable.length() >= 3) {
                    if (allUsers.size() == 0) {
                        requestUsersByName(editable.toString());
                    } else {
                        List<User> filteredUsers = new ArrayList<>();
                        List<CustomerDestinataryUserAdapter.ItemWrapper> wrappedUsers = new ArrayList<>();
                        for (User user : allUsers) {
                            String filter = stripAccents(editable.toString());
                            if (stripAccents(user.fullname).contains(filter)) {
                                filteredUsers.add(user);
                                CustomerDestinataryUserAdapter.ItemWrapper wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
                                wrapper.name = user.fullname;
                                wrapper.businessName = user.businessName;
                                wrapper.category = user.category;
                                wrapper.groupName = user.groupName;
                                wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER;
                                wrapper.wrappedObject = user;
                                wrappedUsers.add(wrapper);
                                filteredUsers.add(user);
                            }
                        }
                        mAdapter.setList(wrappedUsers);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    }
                } else if (editable.length() == 0) {
                    mAdapter.setList(new ArrayList<>());
                    mRvDestinataryUsers.setVisibility(View.GONE);
                }
            }
        });
        // Forward mode locks the title and body to the original message and hides the attachment
        // section, so only recipients can change.
        if (mAction == MessageAction.FORWARD) {
            mTvMessageTitle.setHint(R.string.message_title_hint);
            rootView.findViewById(R.id.la_customer_messages_resend_search).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.la_customer_messages_resend_message_documents).setVisibility(View.GONE);
            rootView.findViewById(R.id.la_customer_messages_resend_destinataries).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv_customer_messages_resend_destinataries_label).setVisibility(View.VISIBLE);
            mTvMessageContent.setEnabled(false);
            mTvMessageTitle.setEnabled(false);
            mTvTitle.setText(R.string.resend_message);
            mTvSubtitle.setText(R.string.resend_message_subtitle);
            mTvMessageTitle.setText(mMessage.contentTitle);
            mTvMessageContent.setText(mMessage.contentText);
            btSendMessage.setText(R.string.resend_message);
        } else if (mAction == MessageAction.REPLY) {
            mTvMessageTitle.setHint("RE: " + mMessage.contentTitle);
            rootView.findViewById(R.id.la_customer_messages_resend_message_documents).setVisibility(View.VISIBLE);
            mTvMessageTitle.setText("");
            // A reply to a message with at most one listed user and not sent to all fills in the
            // title and hides the recipient section; otherwise the search and chip sections stay
            // visible.
            if (mMessage.users.size() <= 1 && !mMessage.allUsers) {
                mTvMessageTitle.setHint("RE: " + mMessage.contentTitle);
                mTvMessageTitle.setText("RE: " + mMessage.contentTitle);
                mTvMessageTitle.setOnClickListener(v -> {

                });
                rootView.findViewById(R.id.la_customer_messages_resend_search).setVisibility(View.GONE);
                rootView.findViewById(R.id.la_customer_messages_resend_destinataries).setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_customer_messages_resend_destinataries_label).setVisibility(View.GONE);
                mTvSubtitle.setText(R.string.send_message_subtitle2);
            } else {
                rootView.findViewById(R.id.la_customer_messages_resend_search).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.la_customer_messages_resend_destinataries).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tv_customer_messages_resend_destinataries_label).setVisibility(View.VISIBLE);
                mTvSubtitle.setText(R.string.send_message_subtitle2);
            }
            // In reply mode both fields are editable, the body starts empty, and the title field
            // is cleared or prefilled by the branch above.
            mTvMessageContent.setEnabled(true);
            mTvMessageTitle.setEnabled(true);
            mTvTitle.setText(R.string.reply);
            mTvSubtitle.setText(R.string.reply_message_subtitle);
            mTvMessageContent.setText("");
            btSendMessage.setText(R.string.reply);
        } else if (mAction == MessageAction.SEND) {
            rootView.findViewById(R.id.la_customer_messages_resend_search).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.la_customer_messages_resend_message_documents).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.la_customer_messages_resend_destinataries).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tv_customer_messages_resend_destinataries_label).setVisibility(View.VISIBLE);
            mTvMessageContent.setEnabled(true);
            mTvMessageTitle.setEnabled(true);
            mTvTitle.setText(R.string.send_message);
            mTvSubtitle.setText(R.string.send_message_subtitle);
            mTvMessageTitle.setText("");
            mTvMessageContent.setText("");
            btSendMessage.setText(R.string.send_message);
        }
        // Adds the first empty attachment slot; each slot filled later adds another empty one
        // after it.
        addDocumentItem(rootView);
        // Title edits re-check the button because the new-message mode requires a title.
        mTvMessageTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkSendMessageButton();
            }
        });
        // The button starts disabled and is enabled only through checkSendMessageButton, which the
        // title, body and recipient changes call.
        btSendMessage.setEnabled(false);

        mVgBusinessSelector = rootView.findViewById(R.id.la_customer_messages_resend_business_selector_header);
        mVgBusinessSelectorOptions = rootView.findViewById(R.id.la_customer_messages_resend_business_selector_options);
        mTvBusiness = rootView.findViewById(R.id.tv_customer_messages_resend_selected_business);
        mTvBusinessArrow = rootView.findViewById(R.id.tv_customer_messages_resend_selected_business_arrow);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        // The header toggles the option list and swaps the arrow glyph between up and down.
        mVgBusinessSelector.setOnClickListener(v -> {
            if (mVgBusinessSelectorOptions.getVisibility() == View.GONE) {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
            } else {
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
            }
        });
        // The business list comes from stored preferences; the selector header is hidden here, so
        // its options are reachable only if it is made visible.
        businesses = SharedPreferencesHelper.customerBusinesses();
        mVgBusinessSelector.setVisibility(View.GONE);
        // The "all centers" option has no tag, so its click sets mSelectedBusiness to null, and
        // server name searches then send a null business id.
        View itemSelectorView = inflater.inflate(R.layout.item_business_selector, null, true);
        Button btItem = itemSelectorView.findViewById(R.id.bt_item_business_selector);
        btItem.setText(R.string.all_the_centers);

        mVgBusinessSelectorOptions.addView(itemSelectorView);
        btItem.setOnClickListener(btView -> {
            mSelectedBusiness = (Business) btView.getTag();
            mVgBusinessSelectorOptions.setVisibility(View.GONE);
            mTvBusiness.setText(R.string.all_the_centers);
            mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            // Switching to all centers restores the full user list, empties the role and activity
            // maps and removes every recipient, so no pick from another scope remains.
            allUsers = allUsersAllBusinesses;
            mUserByRole.clear();
            mUsersByActivity.clear();
            removeAllDestinataries();
        });


        // Adds one option per stored business, tagged with its Business so the click handler can
        // read it back.
        for (int i = 0; i < businesses.size(); i ++) {
            Business business = businesses.get(i);
            itemSelectorView = inflater.inflate(R.layout.item_business_selector, null, true);
             btItem = itemSelectorView.findViewById(R.id.bt_item_business_selector);
            btItem.setText(business.name);
            btItem.setTag(business);

            mVgBusinessSelectorOptions.addView(itemSelectorView);
            btItem.setOnClickListener(btView -> {
                Business newSelection = (Business) btView.getTag();
                mSelectedBusiness = newSelection;
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(newSelection.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                // The business's list is looked up by its id in allUsersByBusiness and becomes the
                // list the filter searches.
                allUsers = allUsersByBusiness.get(newSelection.id);
                mUserByRole.clear();
                mUsersByActivity.clear();
                removeAllDestinataries();
            });
        }
        return rootView;
    }

    /**
     * NFD splits each accented letter into a base letter followed by combining marks, which the
     * regex then removes before lowercasing. For example, "Ángel" becomes "A" plus a combining
     * acute plus "ngel", and then "angel".
     */
    public static String stripAccents(String args) {
        String returnText = Normalizer.normalize(args, Normalizer.Form.NFD);
        returnText = returnText.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        returnText = returnText.replace("\\b+", " ");
        returnText = returnText.toLowerCase();
        return returnText;
    }

    /**
     * A user not yet in the map gets a new chip and a stored entry; a user already present keeps
     * the chip and only has its role and activity replaced. Both paths re-check the send button.
     */
    public void addDestinatary(User user, String roleKey, Long activityId) {
        if (!destinatariesWrapper.containsKey(user)) {
            ViewGroup destinatariesContainer = getView().findViewById(R.id.la_customer_messages_resend_destinataries);
            ViewGroup destinataryView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_message_selected_destinatary_user, null, false);
            destinataryView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_message_search_user_selected));
            ((TextView) destinataryView.findViewById(R.id.tv_item_customer_message_destinatary_name)).setText(user.fullname);
            // The business name is preferred and the group name used when it is empty. The
            // category line joins category and place and trims it, so category "Adult" with no
            // place shows "Adult".
            String place = TextUtils.isEmpty(user.businessName) ? user.groupName : user.businessName;
            String category = ((user.category != null ? user.category : "") + " " + (place != null ? place : "")).trim();
            ((TextView) destinataryView.findViewById(R.id.tv_item_customer_message_destinatary_category)).setText(category);
            // The overlay and its icon are shown only when forwarding.
            destinataryView.findViewById(R.id.iv_item_customer_message_destinatary_overlay).setVisibility(mAction == MessageAction.FORWARD ? View.VISIBLE : View.GONE);
            destinataryView.findViewById(R.id.iv_item_customer_message_destinatary_overlay_icon).setVisibility(mAction == MessageAction.FORWARD ? View.VISIBLE : View.GONE);
            destinataryView.findViewById(R.id.iv_item_customer_message_destinatary_overlay).setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(destinataryView.getContext()));
            String urlToLoad = user.full_avatar_url;
            if (urlToLoad != null && !urlToLoad.startsWith("http")) {
                // Relative avatar paths are resolved against the server host
                urlToLoad = "https://app.example" + urlToLoad;
            }
            Picasso.get().load(urlToLoad).into((ImageView) destinataryView.findViewById(R.id.iv_item_customer_message_destinatary_avatar));
            // The chip's tag holds the same User used as the map key, so its click handler can
            // remove the entry with it.
            destinataryView.setTag(user);
            destinatariesContainer.addView(destinataryView);
            // Tapping a chip removes the recipient and rebuilds the user list, so that user's item
            // shows as unselected again.
            destinataryView.setOnClickListener(v -> {
                destinatariesWrapper.remove(destinataryView.getTag());
                destinatariesContainer.removeView(destinataryView);
                showUserRolesAndUsers();
                checkSendMessageButton();
            });
            DestinataryData data = new DestinataryData(user, destinataryView, roleKey, activityId);
            destinatariesWrapper.put(user, data);
        } else {
            // Existing entries have both fields overwritten, nulls included; a user first stored
            // under role "instructor" and then picked by name ends with a null role.
            DestinataryData data = destinatariesWrapper.get(user);
            data.activityId = activityId;
            data.roleKey = roleKey;
        }
        checkSendMessageButton();
    }

    /**
     * Adds one chip labelled "all users" with no avatar, tag or click handler, and no map entry;
     * callers clear the map and set mAllTheUsers around it.
     */
    public void addAllUsers() {
        ViewGroup destinatariesContainer = getView().findViewById(R.id.la_customer_messages_resend_destinataries);
        ViewGroup destinataryView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_message_selected_destinatary_user, null, false);
        destinataryView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_message_search_user_selected));
        ((TextView) destinataryView.findViewById(R.id.tv_item_customer_message_destinatary_name)).setText(R.string.all_the_users);
        destinataryView.findViewById(R.id.iv_item_customer_message_destinatary_avatar).setVisibility(View.GONE);
        destinatariesContainer.addView(destinataryView);
    }

    /**
     * Removing a user that is not stored changes no views, but the button is still re-checked.
     */
    public void removeDestinatary(User user) {
        ViewGroup destinatariesContainer = getView().findViewById(R.id.la_customer_messages_resend_destinataries);
        DestinataryData data = destinatariesWrapper.remove(user);
        if (data != null) destinatariesContainer.removeView(data.view);
        checkSendMessageButton();
    }

    /**
     * Used on every business switch: empties the map and the container, so any all-users chip goes
     * as well.
     */
    public void removeAllDestinataries() {
        destinatariesWrapper.clear();
        ViewGroup destinatariesContainer = getView().findViewById(R.id.la_customer_messages_resend_destinataries);
        destinatariesContainer.removeAllViews();
        checkSendMessageButton();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        allUsers = new ArrayList<>();
        allUsersByBusiness = new HashMap<>();
        allUsersAllBusinesses = new ArrayList<>();
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        if (mAction == MessageAction.REPLY) {
            // A message sent to all users offers only the all-users item; otherwise each listed
            // participant becomes a User. A message with neither leaves the participant list as it
            // was.
            if (mMessage.allUsers) {
                bindAllUsers();
            } else if (mMessage.users.size() > 0) {
                List<User> users = new ArrayList<>();
                for (Message.MessageUser mUser : mMessage.users) {
                    User user = new User();
                    user.id = mUser.userId;
                    user.fullname = mUser.fullname;
                    user.full_avatar_url = mUser.url;
                    users.add(user);
                }
                bindUsers(users);
            }
        } else {
            // Passing false only fills the user lists; the list items are built later, when the
            // arrow or a filter asks for them.
            requestAllUsers(false);
        }
    }

    /**
     * Builds the reply participant list: an ALL_PARTICIPANTS item first, then one USER item per
     * user in the given order. For example, two users give three items, and the first takes a full
     * row.
     */
    public void bindUsers(List<User> users) {
        mMessageUsersListItems = new ArrayList<>();
        CustomerDestinataryUserAdapter.ItemWrapper wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
        wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS;
        wrapper.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(wrapper);
        for (User U : users) {
            wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
            wrapper.name = U.fullname;
            wrapper.businessName = U.businessName;
            wrapper.category = U.category;
            wrapper.groupName = U.groupName;
            wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER;
            wrapper.wrappedObject = U;
            mMessageUsersListItems.add(wrapper);
        }
    }

    /**
     * The list this method leaves holds a single ALL_USERS item labelled "all the participants";
     * picking it switches the dialog to all-users mode.
     */
    public void bindAllUsers() {
        mMessageUsersListItems = new ArrayList<>();
        CustomerDestinataryUserAdapter.ItemWrapper wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
        wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS;
        wrapper.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(wrapper);

        mMessageUsersListItems = new ArrayList<>();
        wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
        wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.ALL_USERS;
        wrapper.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(wrapper);
    }

    /**
     * Rebuilds mRoleListItems in place with one USER item per entry of allUsers, each marked
     * selected when that user is already a recipient, and shows it.
     */
    private void showUserRolesAndUsers() {
        mRoleListItems.clear();
        for (User U : allUsers) {
            CustomerDestinataryUserAdapter.ItemWrapper wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
            wrapper.name = U.fullname;
            wrapper.businessName = U.businessName;
            wrapper.category = U.category;
            wrapper.groupName = U.groupName;
            wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER;
            wrapper.wrappedObject = U;
            wrapper.selected = destinatariesWrapper.containsKey(U);
            mRoleListItems.add(wrapper);
        }
        mAdapter.setList(mRoleListItems);
    }

    /**
     * Fetches every user without a progress dialog. allUsers is replaced before the success check,
     * so a response with success false leaves it empty and later filters go to the server.
     */
    public void requestAllUsers(boolean bind) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    allUsers = new ArrayList<>();
                    if (object.optBoolean("success")) {
                        JSONArray usersArray = object.optJSONArray("users");
                        for (int u = 0; u < usersArray.length(); u++) {
                            User user = JSONParser.parseUser(usersArray.getJSONObject(u));
                            allUsers.add(user);
                        }
                        allUsersByBusiness = new HashMap<>();
                        allUsersAllBusinesses = new ArrayList<>();
                        allUsersAllBusinesses.addAll(allUsers);
                        // The whole list is stored under a null key, and allUsersAllBusinesses
                        // gets its own copy for the "all centers" option.
                        allUsersByBusiness.put(null, allUsers);
                        if (bind) {
                            bindUsers(allUsers);
                        }
                    }
                } catch (Exception exc) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String errorText) {

            }
        }).customerMessagesAllUsers();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && mListener != null)
            mListener.onCloseClick(this);
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Server search by name, limited to the selected business id or to none when it is null.
     * Results replace the list as unselected USER items and make it visible; a failure only hides
     * the progress dialog.
     */
    void requestUsersByName(String filter) {
        HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optBoolean("success")) {
                        List<User> users = new ArrayList<>();
                        JSONArray usersArray = object.optJSONArray("users");
                        List<CustomerDestinataryUserAdapter.ItemWrapper> wrappedUsers = new ArrayList<>();
                        for (int u = 0; u < usersArray.length(); u++) {
                            CustomerDestinataryUserAdapter.ItemWrapper wrapper = new CustomerDestinataryUserAdapter.ItemWrapper();
                            User user = JSONParser.parseUser(usersArray.getJSONObject(u));
                            wrapper.name = user.fullname;
                            wrapper.category = user.category;
                            wrapper.groupName = user.groupName;
                            wrapper.businessName = user.businessName;
                            wrapper.type = CustomerDestinataryUserAdapter.ItemWrapper.ItemWrapperType.USER;
                            wrapper.wrappedObject = user;
                            wrappedUsers.add(wrapper);
                            users.add(user);
                        }
                        mAdapter.setList(wrappedUsers);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exc) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidFailed(String errorText) {
                showProgressDialog(false);
            }
        });
        client.usersByName(mSelectedBusiness != null ? mSelectedBusiness.id : null, filter, false);
    }

    /**
     * Adds one attachment slot. Its document tag stays null until a file is chosen, and tapping an
     * empty slot remembers it in mCurrentDocumentItem and opens the picker, so the result fills
     * that slot. The delete button removes the slot and its stored document. Each call also adds
     * one more body watcher, and each of those only re-checks the button.
     */
    void addDocumentItem(View root) {
        ViewGroup itemDocument = (ViewGroup) getLayoutInflater().inflate(R.layout.item_customer_message_document, null, false);
        ViewGroup messageDocumentsContainer = root.findViewById(R.id.la_customer_messages_resend_message_documents);
        itemDocument.findViewById(R.id.bt_item_customer_message_document_delete).setOnClickListener(v -> {
            Document doc = (Document) itemDocument.getTag(R.id.document);
            if (doc != null) {
                docsToAdd.remove(doc.id);
            }
            messageDocumentsContainer.removeView(itemDocument);
        });
        itemDocument.setOnClickListener(v -> {
            if (itemDocument.getTag(R.id.document) == null) {
                mCurrentDocumentItem = itemDocument;
                // Images, PDFs and videos are the types offered by the picker.
                openDocumentOrCameraDialog(true, new String[]{"image/*", "application/pdf", "video/*"});
            }
        });
        ((EditText) itemDocument.findViewById(R.id.tv_item_customer_message_document_title)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Title edits made before a file is chosen are ignored; afterwards the document is
                // renamed and stored again under the same id.
                Document doc = (Document) itemDocument.getTag(R.id.document);
                if (doc == null) {
                    return;
                }
                doc.name = editable.toString();
                docsToAdd.put(doc.id, doc);
            }
        });
        mTvMessageContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkSendMessageButton();
            }
        });
        messageDocumentsContainer.addView(itemDocument);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA && resultCode == android.app.Activity.RESULT_OK) {
            Uri file = null;
            // A picked file arrives as the intent's data Uri; a camera capture returns none, so
            // the Uri saved before launching the camera is used instead.
            if (data != null && data.getData() != null) {
                file = data.getData();
            } else {
                file = mDocumentUri;
            }
            ContentResolver cR = getContext().getContentResolver();

            // Refilling a slot keeps its document and id and only replaces the url; a new document
            // gets the negated current time in ms, so a pick at 5000 ms gets id -5000.
            Document doc = (Document) mCurrentDocumentItem.getTag(R.id.document);
            if (doc == null) {
                doc = new Document();
                doc.id = -System.currentTimeMillis();
            }
            doc.url = file.toString();
            // The document is stored before the thumbnail is built. If the thumbnail fails, the
            // file is still sent, and its slot still gets its title, delete button and a new slot.
            docsToAdd.put(doc.id, doc);
            mCurrentDocumentItem.setTag(R.id.document, doc);
            Log.i("ResendMessage", "Uri: " + file.toString());
            // The MIME type comes from the content resolver and is stored on the document before
            // the thumbnail branch reads it again.
            doc.type = cR.getType(file);
            String displayName = UriHelper.composeFileNameFromUri(getContext(), file);


            try {
                // The thumbnail depends on the document type
                if (cR.getType(file).equals("application/pdf")) {
                    Bitmap bitmap = UriHelper.getPdfBitmapFromUri(getContext(), file);
                    ImageView img = mCurrentDocumentItem.findViewById(R.id.iv_item_customer_message_document_thb);
                    img.setVisibility(View.VISIBLE);
                    img.setImageBitmap(bitmap);
                } else if (cR.getType(file).indexOf("video") >= 0) {
                    ImageView img = mCurrentDocumentItem.findViewById(R.id.iv_item_customer_message_document_thb);
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.defaul_file_thumbnail);
                } else {
                    Bitmap myBitmap = null;
                    if (data != null && data.getData() != null) {
                        myBitmap = UriHelper.getBitmapFromUri(getContext(), file);
                    } else {
                        try (FileInputStream in = new FileInputStream(mCurrentDocumentFilePath)) {
                            myBitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                    ImageView img = mCurrentDocumentItem.findViewById(R.id.iv_item_customer_message_document_thb);
                    img.setVisibility(View.VISIBLE);
                    img.setImageBitmap(myBitmap);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Setting the title text below runs the slot's title watcher, which finds the tag
            // already set and stores the display name as the document name.
            mCurrentDocumentItem.findViewById(R.id.bt_item_customer_message_document_delete).setVisibility(View.VISIBLE);
            ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_customer_message_document_note)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
            ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_customer_message_document_title)).setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
            ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_customer_message_document_title)).setText(displayName);
            // Each filled slot adds a new empty slot after it, even when the thumbnail fails.
            addDocumentItem(getView());
        }
    }

    /**
     * Implemented by the caller; it decides what happens after a successful send or a close
     * request.
     */
    public interface SendMessageListener {
        void onMessageSent(CustomerReSendMessageFragment resendMessageFragment);

        void onCloseClick(CustomerReSendMessageFragment resendMessageFragment);
    }

    /**
     * Pairs a recipient with its chip, so the chip can be removed with the entry, and keeps the
     * role key and activity id that go into the send JSON.
     */
    private static class DestinataryData {
        public User user;
        public View view;
        public Long activityId;
        public String roleKey;

        public DestinataryData() {
        }

        public DestinataryData(User user, View view, String roleKey, Long activityId) {
            this.user = user;
            this.view = view;
            this.activityId = activityId;
            this.roleKey = roleKey;
        }
    }

    /**
     * Reply needs only body text. A new message needs a title and at least one recipient or
     * all-users mode, but no body. Forward needs only recipients. For example, a new message
     * titled "Hi" with no recipients keeps the button disabled.
     */
    private void checkSendMessageButton() {
        boolean validReply = mAction == MessageAction.REPLY && mTvMessageContent.getText().length() > 0;
        boolean validSend = mAction == MessageAction.SEND && mTvMessageTitle.getText().length() > 0 && (mAllTheUsers || destinatariesWrapper.size() > 0);
        boolean validForward = mAction == MessageAction.FORWARD && (mAllTheUsers || destinatariesWrapper.size() > 0);
        btSendMessage.setEnabled(validReply || validSend || validForward);
    }
}
