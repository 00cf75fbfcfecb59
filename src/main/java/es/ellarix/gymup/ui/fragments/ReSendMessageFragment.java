/*
 * Builds and submits a message from a dialog in one of three modes: composing a new message,
 * replying to one, or forwarding an existing one to new recipients. Recipients come from
 * server-fetched roles, mailing lists, activities, a name search, an all-employees option or, in
 * replies, the original participants. Each pick becomes an entry in destinatariesWrapper plus a
 * removable chip view, capped by the selected business's messageMaxRecipients. The business
 * selector scopes most requests and decides which email templates load, and switching business
 * clears the role and activity caches and every chosen recipient. Picked files collect in
 * docsToAdd, and the send button posts title, content, recipients, documents, channel flags,
 * business id and template id through HttpClient; newInstance must set the message, listener and
 * action before onCreateView runs, and onViewCreated then starts the first requests.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DataStore;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Activity;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.EmailTemplate;
import es.ellarix.gymup.model.MailingList;
import es.ellarix.gymup.model.Message;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.model.UserRole;
import es.ellarix.gymup.ui.adapter.DestinataryUserAdapter;
import es.ellarix.gymup.ui.adapter.DestinataryUserAdapter.ItemWrapper;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomEditText;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.io.FileInputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose progress dialog, document picker, picker request code and camera file
 * fields (showProgressDialog, openDocumentOrCameraDialog, REQUEST_DOCUMENT_OR_CAMERA,
 * mDocumentUri, mCurrentDocumentFilePath) are inherited members, since this class uses them
 * without declaring them. Nearly all state lives in instance fields filled by the HTTP callbacks,
 * which touch views directly, so those callbacks expect the view to still exist when they arrive.
 */
public class ReSendMessageFragment extends BaseDialogFragment
{

    /**
     * SEND posts a new message to the recipients chosen here; FORWARD resends an existing message
     * by id with its title and content locked; REPLY posts a new message that references the
     * original message's id and is addressed to its sender.
     */
    public enum MessageAction {SEND, FORWARD, REPLY}

    /**
     * Documents to upload, keyed by Document.id. Files picked here get an id of minus the current
     * time in milliseconds, so a pick made 1000 ms after the epoch would get -1000; renaming a
     * document re-puts it under the same key instead of adding a duplicate.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    /**
     * Selected recipients in insertion order, which is also the order of the JSON array sent to
     * the server. The key is the User object, so whether two picks of the same person collapse
     * into one entry depends on User's equality, which this class does not define.
     */
    LinkedHashMap<User, DestinataryData> destinatariesWrapper = new LinkedHashMap<>();
    /**
     * Users of each activity, cached by the activity id narrowed to int, so only ids that fit in
     * an int map one-to-one onto keys.
     */
    SparseArray<List<User>> mUsersByActivity = new SparseArray<>();
    List<UserRole> mUserRoles = new ArrayList<>();
    List<MailingList> mMailingLists = new ArrayList<>();
    /**
     * Rows for the recipient list's root views (role list, mailing lists, or roles plus users);
     * the bind methods clear and refill this list before handing it to the adapter.
     */
    List<ItemWrapper> mRoleListItems = new ArrayList<>();
    /**
     * Activity rows shown when the instructor role is picked; requestActivities clears and refills
     * this same list object rather than replacing it.
     */
    List<ItemWrapper> mActivityListItems = new ArrayList<>();
    /**
     * Rows offered in REPLY mode when the recipient arrow is tapped, built from the original
     * message's participants.
     */
    List<ItemWrapper> mMessageUsersListItems = new ArrayList<>();
    /**
     * Users per role key, filled by requestUsersByRole. A present key means the role was fetched,
     * and the role rows use it to mark a role as selected when all its users are recipients.
     */
    HashMap<String, List<User>> mUserByRole = new HashMap<>();
    HashMap<Long, List<User>> mUserByMailingList = new HashMap<>();
    /**
     * Email templates and the default template per business id, so switching back to a business
     * reuses them instead of refetching.
     */
    HashMap<Long, List<EmailTemplate>> mEmailTemplatesByBusiness = new HashMap<>();
    HashMap<Long, EmailTemplate> mDefaultEmailTemplatesByBusiness = new HashMap<>();
    SendMessageListener mListener;
    private SharedPreferences sharedPreferences;
    private CustomButton btSendMessage;
    private View arrowView;
    private EmailTemplate mDefaultTemplate;
    private ViewGroup mVgBusinessSelector;
    private ViewGroup mVgBusinessSelectorOptions;
    private ViewGroup mVgEmailTemplateSelector;
    private ViewGroup mVgEmailTemplateSelectorOptions;
    private TextView mTvBusiness;
    private TextView mTvBusinessArrow;
    private TextView mTvEmailTemplateArrow;
    private Business mSelectedBusiness;
    private EmailTemplate mSelectedTemplate;
    private TextView mTvEmailTemplate;
    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private Message mMessage;
    private Button mBtLastSelectedBusiness;
    private Button mBtLastSelectedEmailTemplate;
    private RecyclerView mRvDestinataryUsers;
    private EditText mEtFilter;
    private CustomEditText mTvMessageTitle;
    private CustomEditText mTvMessageContent;
    private TextView mTvDestinataries;
    private NestedScrollView mNsvMessages;
    private DestinataryUserAdapter mAdapter;
    private List<Business> businesses;
    private List<Activity> mActivityList;
    /**
     * Chooses the search style: when true the filter searches as the user types, when false only
     * on the keyboard's search action. Nothing in this class changes it from true.
     */
    private boolean mFilterOnWritting = true;
    private ViewGroup mCurrentDocumentItem;
    private ViewGroup mVgEmailTemplates;
    private Button mBtEmailOn;
    private Button mBtEmailOff;
    private Button mBtPushOn;
    private Button mBtPushOff;
    /**
     * When true, an "all the centers" option is added to the business selector and an extra user
     * request without a business id is made. Nothing in this class sets it to true, so the first
     * business is preselected.
     */
    private boolean showAllTheBusiness = false;
    /**
     * Three views of the all-users data: the list across businesses, the lists per business id,
     * and allUsers, the list for the business currently selected, which feeds the show-employees
     * view.
     */
    private List<User> allUsersAllBusinesses = new ArrayList<>();
    private HashMap<Long, List<User>> allUsersByBusiness = new HashMap<>();
    private List<User> allUsers = new ArrayList<>();
    /**
     * True while the all-employees chip is shown; the send button then sends a null user array and
     * relies on this flag instead of individual recipients.
     */
    private boolean mAllTheUsers = false;
    /**
     * Delivery channels; push starts on and email off. The toggle handlers below refuse to switch
     * off the last channel that is on.
     */
    private boolean mSendPush = true;
    private boolean mSendEmail = false;
    private List<EmailTemplate> mTemplates = new ArrayList<>();
    private TextView mTvIconSearch;
    private MessageAction mAction;
    private ViewGroup mVgPushEmail;

    /**
     * The message, listener and action are assigned straight to fields rather than put in an
     * arguments bundle, so a fragment built any other way reaches onCreateView with these null.
     */
    public static ReSendMessageFragment newInstance(SendMessageListener listener, MessageAction action, Message message)
    {
        ReSendMessageFragment fragment = new ReSendMessageFragment();
        fragment.mMessage = message;
        fragment.mListener = listener;
        fragment.mAction = action;
        return fragment;
    }

    /**
     * Lowercased text with diacritics removed: NFD normalization splits an accented letter into
     * its base letter and a combining mark, and the regex deletes the marks, so "Ángel" becomes
     * "angel".
     */
    public static String stripAccents(String s)
    {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        s = s.replace("\\b+", " ");
        return s.toLowerCase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When the inherited check on the message returns true, no view is created and none of the
        // setup below runs, so every view field stays null.
        if (closedAfterProcessEnd(mMessage))
            return null;
        View view = inflater.inflate(R.layout.fragment_messages_resend, container, false);

        mTvIconSearch = view.findViewById(R.id.tv_messages_resend_icon_search);
        mTvIconSearch.setTextColor(getContext().getColor(R.color.slate));

        // The big cancel icon only reports the close to the listener; closing the dialog is left
        // to that listener.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> mListener.onCloseClick(ReSendMessageFragment.this));

        mVgEmailTemplates = view.findViewById(R.id.la_messages_resend_message_email_templates);

        btSendMessage = view.findViewById(R.id.bt_messages_resend_messages_resend);
        btSendMessage.setOnClickListener(v ->
        {
            // In all-users mode jsonUsers stays null and the server receives only the flag.
            // Otherwise each recipient becomes an object with user_id, the activity_id and
            // role_key recorded when it was added (null for a single pick), and all_activities
            // false. A JSONException stops the loop, leaving the array with the entries already
            // written.
            JSONArray jsonUsers = null;
            if (!mAllTheUsers)
            {
                try
                {
                    jsonUsers = new JSONArray();
                    for (DestinataryData c : destinatariesWrapper.values())
                    {
                        JSONObject item = new JSONObject();
                        item.put("user_id", c.user.id);

                        item.put("activity_id", c.activityId);
                        item.put("role_key", c.roleKey);
                        item.put("all_activities", false);
                        jsonUsers.put(item);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // FORWARD posts no text or documents, only the id of the message to resend and the new
            // recipient array built above.
            if (mAction == MessageAction.FORWARD)
            {
                // Shared listener shape for all three sends: the progress dialog is shown while
                // the request runs, onMessageSent fires only when the response JSON has success
                // true, a false flag or unparsable body leaves the dialog open with no message,
                // and a failed request only hides the progress.
                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
                {
                    @Override
                    public void requestDidStart()
                    {
                        showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String response)
                    {
                        showProgressDialog(false);
                        try
                        {
                            JSONObject json = new JSONObject(response);
                            if (json.optBoolean("success"))
                            {
                                mListener.onMessageSent(ReSendMessageFragment.this);
                            }
                        } catch (Exception e)
                        {
                        }
                    }

                    @Override
                    public void requestDidFailed(String response)
                    {
                        showProgressDialog(false);
                    }

                    @Override
                    public boolean shouldAbort()
                    {
                        return false;
                    }
                });
                // A message that carries a forwardId is resent by that id, so forwarding a
                // forwarded message points the server at the id in forwardId and not at the copy's
                // own id.
                Long messageId = mMessage.forwardId != null ? mMessage.forwardId : mMessage.id;
                httpClient.resendMessage(messageId, jsonUsers);
            }
            else
            {
                String titleS = mTvMessageTitle.getText().toString();
                // A reply goes only to the original sender: the recipient array is built from
                // mMessage.userId alone, and the recipients chosen in destinatariesWrapper are not
                // sent.
                if (mAction == MessageAction.REPLY)
                {
                    JSONArray jsonArrayUsers = new JSONArray();
                    JSONObject item = new JSONObject();
                    try
                    {
                        item.put("user_id", mMessage.userId);
                        jsonArrayUsers.put(item);
                    } catch (Exception e)
                    {
                    }
                    // Each document becomes a map with the file Uri, its display name and the
                    // status "add"; the documents have no defined order, since docsToAdd is a
                    // HashMap.
                    List<Object> aDocuments = new ArrayList<>();
                    for (Document d : docsToAdd.values())
                    {
                        Map<String, Object> document = new HashMap<>();
                        document.put("file", Uri.parse(d.url));
                        document.put("file_name", d.name);
                        document.put("file_status", "add");
                        aDocuments.add(document);
                    }
                    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
                    {
                        @Override
                        public void requestDidStart()
                        {
                            showProgressDialog(true);
                        }

                        @Override
                        public void requestDidFinishOK(String response)
                        {
                            showProgressDialog(false);
                            try
                            {
                                JSONObject json = new JSONObject(response);
                                if (json.optBoolean("success"))
                                {
                                    mListener.onMessageSent(ReSendMessageFragment.this);
                                }
                            } catch (Exception e)
                            {
                            }
                        }

                        @Override
                        public void requestDidFailed(String response)
                        {
                            showProgressDialog(false);
                        }

                        @Override
                        public boolean shouldAbort()
                        {
                            return false;
                        }
                    });
                    String title = titleS;
                    // An empty title falls back to the original subject prefixed with "RE: ", so
                    // replying to "Schedule" without typing a title sends "RE: Schedule".
                    if (TextUtils.isEmpty(title))
                    {
                        title = "RE: " + mMessage.contentTitle;
                    }
                    String message = mTvMessageContent.getText().toString();
                    // The original message id links the reply to its thread. The business id is
                    // sent only when a business with an id above zero is selected, and the
                    // template id only when email is on and a template with an id above zero is
                    // selected; otherwise both are null.
                    httpClient.sendMessage(title, message, mMessage.id, mAllTheUsers, jsonArrayUsers, aDocuments, mSendPush, mSendEmail,
                            mSelectedBusiness != null && mSelectedBusiness.id > 0 ? mSelectedBusiness.id : null,
                            mSendEmail && mSelectedTemplate != null && mSelectedTemplate.id > 0 ? mSelectedTemplate.id : null);
                }
                else if (mAction == MessageAction.SEND)
                {
                    List<Object> aDocuments = new ArrayList<>();
                    for (Document d : docsToAdd.values())
                    {
                        Map<String, Object> document = new HashMap<>();
                        document.put("file", Uri.parse(d.url));
                        document.put("file_name", d.name);
                        document.put("file_status", "add");
                        aDocuments.add(document);
                    }
                    HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
                    {
                        @Override
                        public void requestDidStart()
                        {
                            showProgressDialog(true);
                        }

                        @Override
                        public void requestDidFinishOK(String response)
                        {
                            showProgressDialog(false);
                            try
                            {
                                JSONObject json = new JSONObject(response);
                                if (json.optBoolean("success"))
                                {
                                    mListener.onMessageSent(ReSendMessageFragment.this);
                                }
                            } catch (Exception e)
                            {
                            }
                        }

                        @Override
                        public void requestDidFailed(String response)
                        {
                            showProgressDialog(false);
                        }

                        @Override
                        public boolean shouldAbort()
                        {
                            return false;
                        }
                    });
                    String message = mTvMessageContent.getText().toString();
                    // SEND passes null as the reply id and the recipient array built at the top,
                    // which is null in all-users mode.
                    httpClient.sendMessage(titleS, message, null, mAllTheUsers, jsonUsers, aDocuments, mSendPush, mSendEmail,
                            mSelectedBusiness != null && mSelectedBusiness.id > 0 ? mSelectedBusiness.id : null,
                            mSendEmail && mSelectedTemplate != null && mSelectedTemplate.id > 0 ? mSelectedTemplate.id : null);
                }
            }
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btSendMessage);

        mTvTitle = view.findViewById(R.id.tv_messages_resend_title);
        mTvSubtitle = view.findViewById(R.id.tv_messages_resend_subtitle);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvMessageTitle = view.findViewById(R.id.tv_messages_resend_message_title);
        mTvMessageContent = view.findViewById(R.id.tv_messages_resend_message_content);
        mTvDestinataries = view.findViewById(R.id.tv_messages_resend_destinataries_label);
        mNsvMessages = view.findViewById(R.id.nsv_messages);

        mRvDestinataryUsers = view.findViewById(R.id.rv_messages_resend_destinataries_search);
        // Two-column grid. The span lookup widens only positions 0 and 1, and only when their row
        // is one of the header types listed. Example: the role view starts with SHOW_MAILING_LISTS
        // and ALL_USERS, so both take the full width and each role after them takes one column; in
        // the show-employees view position 1 is a role, so it gets one column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                if (position <= 1 && mAdapter.getItemCount() > 0)
                {
                    List<ItemWrapper.ItemWrapperType> typesList = Arrays.asList(
                            ItemWrapper.ItemWrapperType.SHOW_USERS,
                            ItemWrapper.ItemWrapperType.ALL_USERS,
                            ItemWrapper.ItemWrapperType.SHOW_MAILING_LISTS,
                            ItemWrapper.ItemWrapperType.SHOW_ROLES
                    );
                    if (typesList.contains(mAdapter.getItem(position).type))
                    {
                        return 2;
                    }
                }
                return 1;
            }
        });
        mRvDestinataryUsers.setLayoutManager(layoutManager);
        mRvDestinataryUsers.setVisibility(View.GONE);
        // The adapter starts with mRoleListItems, and the callback branches on the row's selected
        // flag as the adapter hands it over. Every path ends in checkSendMessageButton, so the
        // send button tracks each change to the recipients.
        mAdapter = new DestinataryUserAdapter(mRoleListItems, itemWrapper ->
        {
            // Rows that add or remove recipients close the list and clear the filter; the four
            // navigation rows keep the list open so the user can keep browsing.
            if (!Arrays.asList(ItemWrapper.ItemWrapperType.SHOW_USERS, ItemWrapper.ItemWrapperType.HIDE_USERS,
                    ItemWrapper.ItemWrapperType.SHOW_MAILING_LISTS, ItemWrapper.ItemWrapperType.SHOW_ROLES).contains(itemWrapper.type))
            {
                mRvDestinataryUsers.setVisibility(View.GONE);
                mEtFilter.setText("");
                arrowView.setRotation(0);
            }

            ViewGroup vgDestinataries = getView().findViewById(R.id.la_messages_resend_destinataries);
            // Any pick other than the instructor role ends all-users mode by removing the
            // all-employees chip and clearing the flag. The instructor role is exempt because it
            // only opens the activity list and adds nobody.
            if (mAllTheUsers && !(itemWrapper.type == ItemWrapper.ItemWrapperType.ROLE &&
                    ((UserRole) itemWrapper.wrappedObject).key.equals("instructor")))
            {
                vgDestinataries.removeAllViews();
                mAllTheUsers = false;
            }

            if (itemWrapper.selected)
            {
                // Picking an activity adds its users with the activity id recorded, fetching them
                // first when they are not cached.
                if (itemWrapper.type == ItemWrapper.ItemWrapperType.ACTIVITY)
                {
                    requestUsersByActivity(((Activity) itemWrapper.wrappedObject).id);
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.USER)
                {
                    addDestinatary((User) itemWrapper.wrappedObject, null, null);
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS)
                {
                    if (mMessage.allUsers)
                    {
                        destinatariesWrapper.clear();
                        vgDestinataries.removeAllViews();
                        addAllUsers();
                    }
                    else
                    {
                        User user = new User();
                        user.id = mMessage.userId;
                        user.fullname = mMessage.userFullname;
                        user.full_avatar_url = mMessage.userAvatar;
                        addDestinatary(user, null, null);
                        for (Message.MessageUser u : mMessage.users)
                        {
                            user = new User();
                            user.id = u.userId;
                            user.fullname = u.fullname;
                            user.full_avatar_url = u.url;
                            addDestinatary(user, null, null);
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ROLE)
                {
                    String roleKey = ((UserRole) itemWrapper.wrappedObject).key;
                    // The instructor role is a gateway: instead of adding users it swaps the list
                    // to the activity rows and shows it from the top.
                    if ("instructor".equals(roleKey))
                    {
                        mAdapter.setList(mActivityListItems);
                        mNsvMessages.scrollTo(0, 0);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // A cached role is added all-or-nothing: if its new users would exceed the
                        // cap, userListCanBeAdded shows an error and nobody is added. An uncached
                        // role is fetched and added when the response arrives.
                        List<User> userList = mUserByRole.get(roleKey);
                        if (userList != null)
                        {
                            if (userListCanBeAdded(userList))
                            {
                                for (User user : userList)
                                {
                                    addDestinatary(user, roleKey, null);
                                }
                            }
                        }
                        else
                        {
                            requestUsersByRole(roleKey, true);
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.MAILING_LIST)
                {
                    // The mailing list id travels in the role key slot as text, so users added
                    // from list 42 are sent with role_key "42".
                    Long mailingListId = ((MailingList) itemWrapper.wrappedObject).id;
                    String mailingListKey = String.valueOf(mailingListId);
                    List<User> userList = mUserByMailingList.get(mailingListId);
                    if (userList != null)
                    {
                        if (userListCanBeAdded(userList))
                        {
                            for (User user : userList)
                            {
                                addDestinatary(user, mailingListKey, null);
                            }
                        }
                    }
                    else
                    {
                        requestUsersByMailingList(mailingListId, true);
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ALL_USERS)
                {
                    // Choosing all employees discards every individual recipient and their chips
                    // before showing the single all-employees chip.
                    destinatariesWrapper.clear();
                    vgDestinataries.removeAllViews();
                    addAllUsers();
                    mAllTheUsers = true;
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ALL_ACTIVITIES)
                {
                    // "All the activities" is served by the instructor role's user list, cached or
                    // fetched, with the same all-or-nothing cap check as any other role.
                    String roleKey = "instructor";
                    List<User> userList = mUserByRole.get(roleKey);
                    if (userList != null)
                    {
                        if (userListCanBeAdded(userList))
                        {
                            for (User user : userList)
                            {
                                addDestinatary(user, roleKey, null);
                            }
                        }
                    }
                    else
                    {
                        requestUsersByRole(roleKey, true);
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.SHOW_MAILING_LISTS)
                {
                    bindUserMailingLists();
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.SHOW_ROLES)
                {
                    bindUserRoles();
                }
            }
            else
            {
                // This branch handles rows whose flag came back unselected. For SHOW_USERS and
                // HIDE_USERS it is the only branch that acts, since the selected branch has no
                // case for them.
                if (itemWrapper.type == ItemWrapper.ItemWrapperType.ACTIVITY)
                {
                    // Deselection removes the activity's users when they are cached.
                    List<User> userList = mUsersByActivity.get(((Activity) itemWrapper.wrappedObject).id.intValue());
                    if (userList != null)
                    {
                        for (User user : userList)
                        {
                            removeDestinatary(user);
                        }
                    }

                    // Check if any activity is selected
                    boolean showIntructor = false;
                    for (ItemWrapper iw : mActivityListItems)
                    {
                        if (iw.selected)
                        {
                            showIntructor = true;
                            break;
                        }
                    }
                    // Mark the instructor role as selected while any activity is
                    for (ItemWrapper r : mRoleListItems)
                    {
                        if (r.wrappedObject != null && ((UserRole) r.wrappedObject).key.equals("instructor"))
                        {
                            r.selected = showIntructor;
                            break;
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.USER)
                {
                    removeDestinatary((User) itemWrapper.wrappedObject);
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ROLE)
                {
                    String roleKey = ((UserRole) itemWrapper.wrappedObject).key;
                    // Deselecting the instructor role behaves like selecting it: the activity list
                    // opens again and no users are removed.
                    if ("instructor".equals(roleKey))
                    {
                        mAdapter.setList(mActivityListItems);
                        mNsvMessages.scrollTo(0, 0);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        List<User> userList = mUserByRole.get(roleKey);
                        if (userList != null)
                        {
                            for (User user : userList)
                            {
                                removeDestinatary(user);
                            }
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.MAILING_LIST)
                {
                    long mailingListId = ((MailingList) itemWrapper.wrappedObject).id;
                    List<User> userList = mUserByMailingList.get(mailingListId);
                    if (userList != null)
                    {
                        for (User user : userList)
                        {
                            removeDestinatary(user);
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ALL_ACTIVITIES)
                {
                    String roleKey = "instructor";
                    List<User> userList = mUserByRole.get(roleKey);
                    if (userList != null)
                    {
                        for (User user : userList)
                        {
                            removeDestinatary(user);
                        }
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS)
                {
                    // Deselecting all participants clears every recipient, including ones added
                    // from other rows, and removes every chip.
                    vgDestinataries.removeAllViews();
                    destinatariesWrapper.clear();
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.SHOW_USERS)
                {
                    // Uses the users already loaded for the current business; if none are, they
                    // are fetched for the selected business and the combined role and user view is
                    // shown when they arrive.
                    if (allUsers.size() > 0)
                    {
                        showUserRolesAndUsers();
                    }
                    else
                    {
                        requestAllBusinessUser(mSelectedBusiness, true);
                    }
                }
                else if (itemWrapper.type == ItemWrapper.ItemWrapperType.HIDE_USERS)
                {
                    bindUserRoles();
                }
            }

            checkSendMessageButton();
        });
        mRvDestinataryUsers.setAdapter(mAdapter);

        arrowView = view.findViewById(R.id.tv_messages_resend_search_user_arrow);
        arrowView.setOnClickListener(v ->
        {
            // In type-ahead mode setText runs the filter watcher at once, and an empty field makes
            // it hide the list before the visibility test below reads it.
            if (mEtFilter.getText().length() > 0)
            {
                mEtFilter.setText("");
            }
            if (mRvDestinataryUsers.getVisibility() == View.VISIBLE)
            {
                mRvDestinataryUsers.setVisibility(View.GONE);
            }
            else
            {
                mNsvMessages.scrollTo(0, 0);
                mRvDestinataryUsers.setVisibility(View.VISIBLE);
            }
            // The arrow turns 180 degrees while the list is open. Whichever way it toggles, the
            // list contents are reset below to the reply participants or to the role root view.
            arrowView.setRotation(mRvDestinataryUsers.getVisibility() == View.VISIBLE ? 180 : 0);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mEtFilter.getWindowToken(), 0);


            if (mAction == MessageAction.REPLY)
            {
                mAdapter.setList(mMessageUsersListItems);
            }
            else
            {
                bindUserRoles();
            }
        });

        mEtFilter = view.findViewById(R.id.et_messages_resend_filter);
        if (mFilterOnWritting)
        {
            mEtFilter.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // At three or more characters the field is locked and a progress dialog shown.
                    // afterTextChanged then starts the search, and the response, successful or
                    // not, re-enables the field. Below three characters the field is unlocked, and an
                    // empty field also hides the result list.
                    if (s.length() >= 3)
                    {
                        // Disabling the field while a search runs means each query of three or
                        // more characters sends one request; typing "ann" starts a search and
                        // blocks the fourth letter until the response re-enables the field.
                        mEtFilter.setEnabled(false);
                        hideKeyboard();
                        showProgressDialog(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s.length() >= 3)
                    {
                        requestUsersByName(s.toString());
                    }
                    else
                    {
                        mEtFilter.setEnabled(true);
                        showProgressDialog(false);
                        if (s.length() == 0)
                        {
                            mAdapter.setList(new ArrayList<>());
                            mRvDestinataryUsers.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        else
        {
            // Keyboard search mode. Queries shorter than three characters clear and hide the list,
            // and returning false lets the keyboard's default handling run too.
            mEtFilter.setOnEditorActionListener((v, actionId, event) ->
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (mEtFilter.getText().length() >= 3)
                    {
                        hideKeyboard();
                        requestUsersByName(mEtFilter.getText().toString());
                    }
                    else
                    {
                        mAdapter.setList(new ArrayList<>());
                        mRvDestinataryUsers.setVisibility(View.GONE);
                    }
                }
                return false;
            });
        }


        // Forward mode shows the original message read-only and hides document slots, since only
        // recipients can change.
        if (mAction == MessageAction.FORWARD)
        {
            mTvMessageTitle.setHint(R.string.message_title_hint);
            view.findViewById(R.id.la_messages_resend_search).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_messages_resend_message_documents).setVisibility(View.GONE);
            view.findViewById(R.id.la_messages_resend_destinataries).setVisibility(View.VISIBLE);
            mTvDestinataries.setVisibility(View.VISIBLE);
            mTvMessageContent.setEnabled(false);
            mTvMessageTitle.setEnabled(false);
            mTvTitle.setText(R.string.resend_message);
            mTvSubtitle.setText(R.string.resend_message_subtitle);
            mTvMessageTitle.setText(mMessage.contentTitle);
            mTvMessageContent.setText(mMessage.contentText);
            btSendMessage.setText(R.string.resend_message);
        }
        else if (mAction == MessageAction.REPLY)
        {
            // A reply starts with an empty title and the "RE:" subject as hint; the send handler
            // uses the hint text when the title is left empty.
            mTvMessageTitle.setHint("RE: " + mMessage.contentTitle);
            view.findViewById(R.id.la_messages_resend_message_documents).setVisibility(View.VISIBLE);
            mTvMessageTitle.setText("");
            // The recipient search is shown only when the original message had more than one
            // participant or went to everyone. A one-to-one reply hides it and prefills the title
            // with the "RE:" subject instead. The subtitle set in either branch is overwritten by
            // the reply subtitle further down.
            if (mMessage.users.size() > 1 || mMessage.allUsers)
            {
                view.findViewById(R.id.la_messages_resend_search).setVisibility(View.VISIBLE);
                view.findViewById(R.id.la_messages_resend_destinataries).setVisibility(View.VISIBLE);
                mTvDestinataries.setVisibility(View.VISIBLE);
                mTvSubtitle.setText(R.string.send_message_subtitle2);
            }
            else
            {
                mTvMessageTitle.setHint("RE: " + mMessage.contentTitle);
                mTvMessageTitle.setText("RE: " + mMessage.contentTitle);
                mTvMessageTitle.setOnClickListener(v ->
                {

                });
                view.findViewById(R.id.la_messages_resend_search).setVisibility(View.GONE);
                view.findViewById(R.id.la_messages_resend_destinataries).setVisibility(View.GONE);
                mTvDestinataries.setVisibility(View.GONE);
                mTvSubtitle.setText(R.string.send_message_subtitle2);
            }
            mTvMessageContent.setEnabled(true);
            mTvMessageTitle.setEnabled(true);
            mTvTitle.setText(R.string.reply);
            mTvSubtitle.setText(R.string.reply_message_subtitle);
            mTvMessageContent.setText("");
            btSendMessage.setText(R.string.reply);
        }
        else if (mAction == MessageAction.SEND)
        {
            view.findViewById(R.id.la_messages_resend_search).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_messages_resend_message_documents).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_messages_resend_destinataries).setVisibility(View.VISIBLE);
            mTvDestinataries.setVisibility(View.VISIBLE);
            mTvMessageContent.setEnabled(true);
            mTvMessageTitle.setEnabled(true);
            mTvTitle.setText(R.string.send_message);
            mTvSubtitle.setText(R.string.send_message_subtitle);
            mTvMessageTitle.setText("");
            mTvMessageContent.setText("");
            btSendMessage.setText(R.string.send_message);
        }

        // Adds the first empty document slot. Each call of addDocumentItem also attaches another
        // content watcher, which is harmless because they all just re-run checkSendMessageButton.
        addDocumentItem(view);

        mTvMessageTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                checkSendMessageButton();
            }
        });
        // Stays disabled until a title or content watcher or a recipient change finds the current
        // mode's requirements met.
        btSendMessage.setEnabled(false);

        mVgBusinessSelector = view.findViewById(R.id.la_messages_resend_business_selector_header);
        mVgBusinessSelectorOptions = view.findViewById(R.id.la_messages_resend_business_selector_options);
        mTvBusiness = view.findViewById(R.id.tv_messages_resend_selected_business);
        mTvBusinessArrow = view.findViewById(R.id.tv_messages_resend_selected_business_arrow);

        mVgEmailTemplateSelector = view.findViewById(R.id.la_messages_resend_email_template_selector_header);
        mVgEmailTemplateSelectorOptions = view.findViewById(R.id.la_messages_resend_email_template_selector_options);
        mTvEmailTemplate = view.findViewById(R.id.tv_messages_resend_selected_email_template);
        mTvEmailTemplateArrow = view.findViewById(R.id.tv_messages_resend_selected_email_template_arrow);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        mVgBusinessSelector.setOnClickListener(v ->
        {
            if (mVgBusinessSelectorOptions.getVisibility() == View.GONE)
            {
                unCollapseBusinessSelector();
            }
            else
            {
                collapseBusinessSelector();
            }
        });
        mVgEmailTemplateSelector.setOnClickListener(v ->
        {
            // The template options open only when there is a choice, that is with two or more
            // templates.
            if (mTemplates.size() > 1)
            {
                if (mVgEmailTemplateSelectorOptions.getVisibility() == View.GONE)
                {
                    unCollapseEmailTemplateSelector();
                }
                else
                {
                    collapseEmailTemplateSelector();
                }
            }
        });

        // With the all-centers option off, the first supervised or working business is
        // preselected, so this list must hold at least one business.
        businesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
        if (showAllTheBusiness)
        {
            mSelectedBusiness = businesses.size() == 1 ? businesses.get(0) : null;
        }
        else
        {
            mSelectedBusiness = businesses.get(0);
            mTvBusiness.setText(mSelectedBusiness.name.toUpperCase());
        }

        // The business header shows only when there is more than one business to pick from.
        mVgBusinessSelector.setVisibility(businesses.size() > 1 ? View.VISIBLE : View.GONE);
        // The "all the centers" button is always built and starts as the selected button, but it
        // joins the options only when showAllTheBusiness is true. The business loop below moves
        // the selected marker to the preselected business's button.
        View item = inflater.inflate(R.layout.item_business_selector, null, true);
        Button btBusiness = item.findViewById(R.id.bt_item_business_selector);
        btBusiness.setText(R.string.all_the_centers);
        if (showAllTheBusiness)
        {
            mVgBusinessSelectorOptions.addView(item);
        }
        btBusiness.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
        btBusiness.setSelected(true);
        btBusiness.setOnClickListener(v ->
        {
            // No tag is ever set on this button, so picking it sets the selected business to null;
            // later requests then send a null business id, the recipient cap becomes 0 and the
            // push/email row hides.
            mSelectedBusiness = (Business) v.getTag();
            mVgBusinessSelectorOptions.setVisibility(View.GONE);
            mTvBusiness.setText(R.string.all_the_centers);
            mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
            mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            // Switching scope resets every recipient and the per-role and per-activity caches,
            // then reloads roles, mailing lists, activities and templates for the new scope.
            allUsers = allUsersAllBusinesses;
            mUserByRole.clear();
            mUsersByActivity.clear();
            removeAllDestinataries();
            requestUserRoles();
            requestActivities();
            checkPushEmailVisibility();

            if (mBtLastSelectedBusiness != null)
            {
                mBtLastSelectedBusiness.setSelected(false);
            }
            mBtLastSelectedBusiness = btBusiness;
            btBusiness.setSelected(true);
            requestTemplates();
        });
        mBtLastSelectedBusiness = btBusiness;
        btBusiness.setSelected(true);
        // One option button per business, tagged with its Business so the click handler can read
        // the selection back from the view.
        for (int i = 0; i < businesses.size(); i++)
        {
            Business b = businesses.get(i);
            item = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            Button button = item.findViewById(R.id.bt_item_business_selector);
            button.setText(b.name);
            button.setTag(b);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            button.setSelected(mSelectedBusiness != null && b.id == mSelectedBusiness.id);
            if (mSelectedBusiness != null && b.id == mSelectedBusiness.id)
            {
                mBtLastSelectedBusiness = button;
            }
            mVgBusinessSelectorOptions.addView(item);
            button.setOnClickListener(v ->
            {
                if (mBtLastSelectedBusiness != null)
                {
                    mBtLastSelectedBusiness.setSelected(false);
                }
                button.setSelected(true);
                mBtLastSelectedBusiness = button;

                mSelectedBusiness = (Business) v.getTag();
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(mSelectedBusiness.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));

                // Uses the users already downloaded for this business, or an empty list until they
                // arrive. Mailing list users are not cleared here, unlike the role and activity
                // caches.
                allUsers = allUsersByBusiness.get(mSelectedBusiness.id);
                if (allUsers == null)
                {
                    allUsers = new ArrayList<>();
                }
                mUserByRole.clear();
                mUsersByActivity.clear();
                removeAllDestinataries();

                requestUserRoles();
                requestActivities();
                checkPushEmailVisibility();
                requestTemplates();
            });
        }

        // Runs after the view is queued for layout. With a visible business header the recipient
        // list is pushed down by 75 dp, which is 150 px at a display density of 2.0.
        view.post(() ->
        {
            if (businesses.size() > 1)
            {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRvDestinataryUsers.getLayoutParams();
                lp.topMargin += 75 * getContext().getResources().getDisplayMetrics().density;
            }
        });

        mBtEmailOff = view.findViewById(R.id.bt_messages_resend_message_email_off);
        mBtEmailOn = view.findViewById(R.id.bt_messages_resend_message_email_on);
        mBtPushOff = view.findViewById(R.id.bt_messages_resend_message_push_off);
        mBtPushOn = view.findViewById(R.id.bt_messages_resend_message_push_on);
        mVgPushEmail = view.findViewById(R.id.la_messages_resend_message_push_email);

        checkPushEmailVisibility();

        mBtPushOn.setVisibility(View.VISIBLE);
        mBtPushOff.setVisibility(View.VISIBLE);

        // Turning email on also reveals the template selector. Only the "on" buttons can turn a
        // channel off, and only while the other channel is on, so at least one of push and email
        // stays selected.
        mBtEmailOff.setOnClickListener(v ->
        {
            mBtEmailOff.setVisibility(View.GONE);
            mBtEmailOn.setVisibility(View.VISIBLE);
            mSendEmail = true;
            mVgEmailTemplates.setVisibility(View.VISIBLE);
        });

        mBtPushOff.setOnClickListener(v ->
        {
            mBtPushOff.setVisibility(View.GONE);
            mBtPushOn.setVisibility(View.VISIBLE);
            mSendPush = true;
        });

        mBtEmailOn.setOnClickListener(v ->
        {
            // Email can be switched off only while push is on; otherwise the tap does nothing.
            if (mBtPushOn.getVisibility() == View.VISIBLE)
            {
                mBtEmailOn.setVisibility(View.GONE);
                mBtEmailOff.setVisibility(View.VISIBLE);
                mSendEmail = false;
                mVgEmailTemplates.setVisibility(View.GONE);
            }
        });

        mBtPushOn.setOnClickListener(v ->
        {
            // Push can be switched off only while email is on, so with email off a tap on push
            // does nothing.
            if (mBtEmailOn.getVisibility() == View.VISIBLE)
            {
                mBtPushOn.setVisibility(View.GONE);
                mBtPushOff.setVisibility(View.VISIBLE);
                mSendPush = false;
            }
        });

        return view;
    }

    public void checkPushEmailVisibility()
    {
        // The push/email choice is offered only for new messages, with a business selected whose
        // settings allow message emails; replies and forwards always send with the default flags.
        mVgPushEmail.setVisibility(mAction == MessageAction.SEND &&
                mSelectedBusiness != null &&
                SharedPreferencesHelper.allowMessageEmail(mSelectedBusiness.id) ? View.VISIBLE : View.GONE);
    }

    public void collapseBusinessSelector()
    {
        mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgBusinessSelectorOptions.setVisibility(View.GONE);
    }

    public void unCollapseBusinessSelector()
    {
        // Opening the business options first closes the recipient list and resets its arrow, so
        // the two panels are not open together.
        mNsvMessages.scrollTo(0, 0);
        mRvDestinataryUsers.setVisibility(View.GONE);
        arrowView.setRotation(0);
        mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
    }

    public void collapseEmailTemplateSelector()
    {
        mTvEmailTemplateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgEmailTemplateSelectorOptions.setVisibility(View.GONE);
    }

    public void unCollapseEmailTemplateSelector()
    {
        mTvEmailTemplateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgEmailTemplateSelectorOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one recipient chip unless the cap is already reached, in which case the call returns
     * silently without refreshing the label. With no business selected the cap is 0, so nothing
     * can be added. A user already present keeps its chip, and only the role key and activity id
     * are overwritten, so the last source that added a user wins.
     */
    public void addDestinatary(User user, String roleKey, Long activityId)
    {
        if (destinatariesWrapper.keySet().size() >= (mSelectedBusiness != null ? mSelectedBusiness.messageMaxRecipients : 0))
        {
            return;
        }
        if (!destinatariesWrapper.containsKey(user))
        {
            final ViewGroup vgDestinataries = getView().findViewById(R.id.la_messages_resend_destinataries);
            final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.item_message_selected_destinatary_user, null, false);
            view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_message_search_user_selected));
            TextView tvUserName = view.findViewById(R.id.tv_item_message_destinatary_name);
            tvUserName.setText(user.fullname);
            // The overlay marks chips in forward mode only; the chip's click handler removes it in
            // every mode.
            view.findViewById(R.id.iv_item_message_destinatary_overlay).setVisibility(mAction == MessageAction.FORWARD ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.iv_item_message_destinatary_overlay_icon).setVisibility(mAction == MessageAction.FORWARD ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.iv_item_message_destinatary_overlay).setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(view.getContext()));
            Picasso.get().load(user.full_avatar_url).into((ImageView) view.findViewById(R.id.iv_item_message_destinatary_avatar));
            view.setTag(user);
            vgDestinataries.addView(view);
            view.setOnClickListener(v ->
            {
                // Tapping a chip removes the entry stored under its tag, which is the same User
                // object used as the map key, and then refreshes the button and label. Rows
                // already shown in the list keep their selected state.
                destinatariesWrapper.remove(view.getTag());
                vgDestinataries.removeView(view);
                checkSendMessageButton();
                refreshDestinatariesLabel();
            });
            DestinataryData dt = new DestinataryData(user, view, roleKey, activityId);
            destinatariesWrapper.put(user, dt);
        }
        else
        {
            DestinataryData dt = destinatariesWrapper.get(user);
            dt.activityId = activityId;
            dt.roleKey = roleKey;
        }
        checkSendMessageButton();
        refreshDestinatariesLabel();
    }

    private void refreshDestinatariesLabel()
    {
        // Shows "count of max" recipients, or a plain label in all-users mode. Reaching the cap
        // disables the filter and dims the search icon to 30%: with 10 recipients and a cap of 10
        // the filter locks, and with no business both values are 0, so it locks too.
        int size = destinatariesWrapper.keySet().size();
        int maxSize = mSelectedBusiness != null ? mSelectedBusiness.messageMaxRecipients : 0;
        mTvDestinataries.setText(mAllTheUsers ?
                getString(R.string.destinataries) :
                String.format(getString(R.string.destinataries_numbers), size, maxSize));
        mEtFilter.setEnabled(size < maxSize);
        mTvIconSearch.setAlpha(size < maxSize ? 1 : .3f);
    }

    /**
     * Adds a single avatar-less chip for all employees without any map entry; tapping it clears
     * the flag and every recipient. The send button is refreshed by the adapter callback that
     * calls this, not here.
     */
    public void addAllUsers()
    {
        final ViewGroup vgDestinataries = getView().findViewById(R.id.la_messages_resend_destinataries);
        final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.item_message_selected_destinatary_user, null, false);
        view.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_message_search_user_selected));
        TextView tvUserName = view.findViewById(R.id.tv_item_message_destinatary_name);
        tvUserName.setText(R.string.all_the_employees);
        view.findViewById(R.id.iv_item_message_destinatary_avatar).setVisibility(View.GONE);
        vgDestinataries.addView(view);
        view.setOnClickListener(v ->
        {
            mAllTheUsers = false;
            removeAllDestinataries();
        });
        mAllTheUsers = true;
        refreshDestinatariesLabel();
    }

    /**
     * Removing a user who is not a recipient changes nothing, but the button and label are still
     * refreshed.
     */
    public void removeDestinatary(User user)
    {
        final ViewGroup vgDestinataries = getView().findViewById(R.id.la_messages_resend_destinataries);
        DestinataryData dt = destinatariesWrapper.remove(user);
        if (dt != null)
        {
            vgDestinataries.removeView(dt.view);
        }
        checkSendMessageButton();
        refreshDestinatariesLabel();
    }

    /**
     * Clears the map and every chip in the recipient area, including the all-employees chip, which
     * has no map entry; mAllTheUsers is left as it is.
     */
    public void removeAllDestinataries()
    {
        destinatariesWrapper.clear();
        final ViewGroup vgDestinataries = getView().findViewById(R.id.la_messages_resend_destinataries);
        vgDestinataries.removeAllViews();
        checkSendMessageButton();
        refreshDestinatariesLabel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Starts from users already cached in DataStore, with allUsers and allUsersAllBusinesses
        // both pointing at the same list until a response replaces allUsers.
        allUsers = DataStore.getInstance().allMessageUsers;
        allUsersByBusiness = DataStore.getInstance().allMessageUsersByBusiness;
        allUsersAllBusinesses = DataStore.getInstance().allMessageUsers;
        // Replies build their participant rows from the message alone and request no roles or
        // activities. Other modes load the role list, activities and the users of each business.
        if (mAction == MessageAction.REPLY)
        {
            if (mMessage.allUsers)
            {
                bindAllUsers();
            }
            else if (mMessage.users.size() > 0)
            {
                List<User> users = new ArrayList<>();
                for (Message.MessageUser u : mMessage.users)
                {
                    User user = new User();
                    user.id = u.userId;
                    user.fullname = u.fullname;
                    user.full_avatar_url = u.url;
                    users.add(user);
                }
                bindUsers(users);
            }
        }
        else
        {
            requestUserRoles();
            requestActivities();
            requestAllUsers(false);
        }
        requestTemplates();
        refreshDestinatariesLabel();
    }

    /**
     * Does nothing without a selected business or when that business does not allow message
     * emails. A cached business reuses its templates and resets the selection to its default;
     * otherwise the templates are fetched, and a failed request or false success flag leaves the
     * previous templates in place.
     */
    public void requestTemplates()
    {
        if (mSelectedBusiness == null)
        {
            return;
        }
        if (!SharedPreferencesHelper.allowMessageEmail(mSelectedBusiness.id))
        {
            return;
        }

        if (mEmailTemplatesByBusiness.get(mSelectedBusiness != null ? mSelectedBusiness.id : 0L) != null)
        {
            mTemplates = mEmailTemplatesByBusiness.get(mSelectedBusiness != null ? mSelectedBusiness.id : 0L);
            mDefaultTemplate = mDefaultEmailTemplatesByBusiness.get(mSelectedBusiness != null ? mSelectedBusiness.id : 0L);
            mSelectedTemplate = mDefaultTemplate;
            bindTemplates();
        }
        else
        {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {

                }

                @Override
                public void requestDidFinishOK(String response)
                {
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("success"))
                        {
                            // The response must hold a templates array; if it is missing, the loop
                            // throws inside the try and nothing is stored or bound. The default
                            // template is replaced only when the response carries one.
                            JSONArray jsonArray = json.optJSONArray("templates");
                            mTemplates = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                mTemplates.add(JSONParser.parseEmailTemplate(jsonObject));
                            }
                            JSONObject jsonDefault = json.optJSONObject("default_template");
                            if (jsonDefault != null)
                            {
                                mDefaultTemplate = JSONParser.parseEmailTemplate(jsonDefault);
                            }
                            mEmailTemplatesByBusiness.put(mSelectedBusiness != null ? mSelectedBusiness.id : 0L, mTemplates);
                            mDefaultEmailTemplatesByBusiness.put(mSelectedBusiness != null ? mSelectedBusiness.id : 0L, mDefaultTemplate);
                            bindTemplates();
                        }
                    } catch (Exception e)
                    {

                    }
                }

                @Override
                public void requestDidFailed(String response)
                {

                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.templatesForEmailNotification(mSelectedBusiness != null ? mSelectedBusiness.id : null);
        }
    }

    /**
     * Falls back to the default template only when nothing is selected yet, then rebuilds one
     * option button per template, reusing the business option layout. The arrow shows only with
     * two or more templates, matching the click guard on the header.
     */
    private void bindTemplates()
    {
        if (mSelectedTemplate == null)
        {
            mSelectedTemplate = mDefaultTemplate;
        }
        mTvEmailTemplateArrow.setVisibility(mTemplates.size() > 1 ? View.VISIBLE : View.GONE);
        if (mSelectedTemplate != null)
        {
            mTvEmailTemplate.setText(mSelectedTemplate.name);
        }
        mVgEmailTemplateSelectorOptions.removeAllViews();
        for (int i = 0; i < mTemplates.size(); i++)
        {
            EmailTemplate t = mTemplates.get(i);
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_business_selector, null, true);
            Button button = item.findViewById(R.id.bt_item_business_selector);
            button.setText(t.name);
            button.setTag(t);
            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // The button whose id matches the current template starts selected and becomes the one
            // to unselect on the next pick.
            button.setSelected(mSelectedTemplate != null && t.id == mSelectedTemplate.id);
            if (mSelectedTemplate != null && t.id == mSelectedTemplate.id)
            {
                mBtLastSelectedEmailTemplate = button;
            }
            mVgEmailTemplateSelectorOptions.addView(item);
            button.setOnClickListener(v ->
            {
                if (mBtLastSelectedEmailTemplate != null)
                {
                    mBtLastSelectedEmailTemplate.setSelected(false);
                }
                button.setSelected(true);
                mBtLastSelectedEmailTemplate = button;

                mSelectedTemplate = (EmailTemplate) v.getTag();
                mVgEmailTemplateSelectorOptions.setVisibility(View.GONE);
                mTvEmailTemplate.setText(mSelectedTemplate.name);
                mTvEmailTemplate.setTextColor(getResources().getColor(R.color.slate, null));
                mTvEmailTemplateArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            });
        }
    }

    /**
     * REPLY participant rows: an all-participants row first, then one USER row per user, rebuilt
     * into a new list each call.
     */
    public void bindUsers(List<User> users)
    {
        mMessageUsersListItems = new ArrayList<>();
        ItemWrapper allParticipants = new ItemWrapper();
        allParticipants.type = ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS;
        allParticipants.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(allParticipants);
        for (User u : users)
        {
            ItemWrapper iw = new ItemWrapper();
            iw.name = u.fullname;
            iw.avatar = u.full_avatar_url;
            iw.type = ItemWrapper.ItemWrapperType.USER;
            iw.wrappedObject = u;
            mMessageUsersListItems.add(iw);
        }
    }

    /**
     * After this runs, the participant rows are a new list holding a single ALL_USERS row labelled
     * as all participants.
     */
    public void bindAllUsers()
    {
        mMessageUsersListItems = new ArrayList<>();
        ItemWrapper allParticipants = new ItemWrapper();
        allParticipants.type = ItemWrapper.ItemWrapperType.ALL_PARTICIPANTS;
        allParticipants.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(allParticipants);

        mMessageUsersListItems = new ArrayList<>();
        ItemWrapper iwAllUsers = new ItemWrapper();
        iwAllUsers.type = ItemWrapper.ItemWrapperType.ALL_USERS;
        iwAllUsers.name = getString(R.string.all_the_participants);
        mMessageUsersListItems.add(iwAllUsers);
    }

    public void requestUserRoles()
    {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
        {
            @Override
            public void requestDidStart()
            {

            }

            @Override
            public void requestDidFinishOK(String response)
            {
                try
                {
                    // Both roles and mailing_lists arrays are required: if either is missing, the
                    // loop throws inside the try and the list is not rebound. Role and list
                    // objects are replaced, but cached users per role or list are kept.
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success"))
                    {
                        mUserRoles = new ArrayList<>();
                        mRoleListItems = new ArrayList<>();
                        JSONArray jsonArray = json.optJSONArray("roles");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            UserRole r = JSONParser.parseUserRole(jsonArray.getJSONObject(i));
                            mUserRoles.add(r);
                        }
                        mMailingLists = new ArrayList<>();
                        jsonArray = json.optJSONArray("mailing_lists");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            MailingList m = JSONParser.parseMailingList(jsonArray.getJSONObject(i));
                            mMailingLists.add(m);
                        }

                        bindUserRoles();
                    }
                } catch (Exception e)
                {

                }
            }

            @Override
            public void requestDidFailed(String response)
            {

            }

            @Override
            public boolean shouldAbort()
            {
                return false;
            }
        });
        httpClient.recipientGroups(mSelectedBusiness != null ? mSelectedBusiness.id : null);
    }

    /**
     * Root view: mailing lists link, all employees, one row per role, then show employees. A role
     * counts as selected only when its cached users are non-empty and all of them are recipients.
     * At the cap, every unselected row except the mailing lists link is disabled while selected
     * rows stay enabled so they can be removed; with a cap of 20 and 20 recipients, unselected
     * roles cannot be picked.
     */
    private void bindUserRoles()
    {
        mRoleListItems.clear();
        int size = destinatariesWrapper.keySet().size();
        int maxSize = mSelectedBusiness != null ? mSelectedBusiness.messageMaxRecipients : 0;
        ItemWrapper iwMailingLists = new ItemWrapper();
        iwMailingLists.type = ItemWrapper.ItemWrapperType.SHOW_MAILING_LISTS;
        iwMailingLists.name = getString(R.string.mailing_lists);
        iwMailingLists.disabled = false;
        mRoleListItems.add(iwMailingLists);
        ItemWrapper iwAllUsers = new ItemWrapper();
        iwAllUsers.type = ItemWrapper.ItemWrapperType.ALL_USERS;
        iwAllUsers.name = getString(R.string.all_the_employees);
        iwAllUsers.selected = mAllTheUsers;
        iwAllUsers.disabled = !iwAllUsers.selected && (size >= maxSize);
        mRoleListItems.add(iwAllUsers);
        for (UserRole r : mUserRoles)
        {
            ItemWrapper iw = new ItemWrapper();
            iw.name = r.name;
            iw.avatar = r.avatar;
            iw.type = ItemWrapper.ItemWrapperType.ROLE;
            iw.wrappedObject = r;
            List<User> users = mUserByRole.get(r.key);
            iw.selected = false;

            if (users != null && users.size() > 0)
            {
                boolean isSelected = true;
                for (User u : users)
                {
                    if (!destinatariesWrapper.containsKey(u))
                    {
                        isSelected = false;
                        break;
                    }
                }
                iw.selected = isSelected;
            }

            iw.disabled = !iw.selected && (size >= maxSize);
            mRoleListItems.add(iw);
        }
        iwMailingLists = new ItemWrapper();
        iwMailingLists.type = ItemWrapper.ItemWrapperType.SHOW_USERS;
        iwMailingLists.name = getString(R.string.show_employees);
        iwMailingLists.disabled = !iwMailingLists.selected && (size >= maxSize);
        mRoleListItems.add(iwMailingLists);
        mAdapter.setList(mRoleListItems);
    }

    /**
     * Mailing list view: a link back to the roles, then one row per list, using the same selected
     * rule and cap-based disabling as the role view.
     */
    private void bindUserMailingLists()
    {
        mRoleListItems.clear();
        int size = destinatariesWrapper.keySet().size();
        int maxSize = mSelectedBusiness != null ? mSelectedBusiness.messageMaxRecipients : 0;
        ItemWrapper iwRoles = new ItemWrapper();
        iwRoles.type = ItemWrapper.ItemWrapperType.SHOW_ROLES;
        iwRoles.name = getString(R.string.user_roles);
        iwRoles.disabled = false;
        mRoleListItems.add(iwRoles);

        for (MailingList m : mMailingLists)
        {
            ItemWrapper iw = new ItemWrapper();
            iw.name = m.name;
            iw.avatar = null;
            iw.type = ItemWrapper.ItemWrapperType.MAILING_LIST;
            iw.wrappedObject = m;
            List<User> users = mUserByMailingList.get(m.id);
            iw.selected = false;

            if (users != null && users.size() > 0)
            {
                boolean isSelected = true;
                for (User u : users)
                {
                    if (!destinatariesWrapper.containsKey(u))
                    {
                        isSelected = false;
                        break;
                    }
                }
                iw.selected = isSelected;
            }

            iw.disabled = !iw.selected && (size >= maxSize);
            mRoleListItems.add(iw);
        }
        mAdapter.setList(mRoleListItems);
    }


    /**
     * Combined view: all employees, every role, every user of the current business marked selected
     * when already a recipient, then a hide row. Unlike the root view, a role whose cached user
     * list is empty counts as selected here, and no rows are disabled.
     */
    private void showUserRolesAndUsers()
    {
        mRoleListItems.clear();
        ItemWrapper iwAllUsers = new ItemWrapper();
        iwAllUsers.type = ItemWrapper.ItemWrapperType.ALL_USERS;
        iwAllUsers.name = getString(R.string.all_the_employees);
        mRoleListItems.add(iwAllUsers);
        for (UserRole r : mUserRoles)
        {
            ItemWrapper iw = new ItemWrapper();
            iw.name = r.name;
            iw.avatar = r.avatar;
            iw.type = ItemWrapper.ItemWrapperType.ROLE;
            iw.wrappedObject = r;
            List<User> users = mUserByRole.get(r.key);
            iw.selected = false;

            if (users != null)
            {
                boolean isSelected = true;
                for (User u : users)
                {
                    if (!destinatariesWrapper.containsKey(u))
                    {
                        isSelected = false;
                        break;
                    }
                }
                iw.selected = isSelected;
            }
            mRoleListItems.add(iw);
        }
        for (User u : allUsers)
        {
            ItemWrapper itemWrapper = new ItemWrapper();
            itemWrapper.name = u.fullname;
            itemWrapper.avatar = u.full_avatar_url;
            itemWrapper.type = ItemWrapper.ItemWrapperType.USER;
            itemWrapper.wrappedObject = u;
            itemWrapper.selected = destinatariesWrapper.containsKey(u);
            mRoleListItems.add(itemWrapper);
        }

        ItemWrapper iwHideUsers = new ItemWrapper();
        iwHideUsers.type = ItemWrapper.ItemWrapperType.HIDE_USERS;
        iwHideUsers.name = getString(R.string.hide_users);
        mRoleListItems.add(iwHideUsers);

        mAdapter.setList(mRoleListItems);
    }

    /**
     * Fires one request per business, plus one without a business when the all-centers option is
     * on and there are several businesses. Only the response for the selected business refills
     * allUsers.
     */
    public void requestAllUsers(boolean bindToView)
    {
        if (businesses.size() > 1 && showAllTheBusiness)
        {
            requestAllBusinessUser(null, bindToView);
        }

        for (Business b : businesses)
        {
            requestAllBusinessUser(b, bindToView);
        }
    }

    /**
     * The progress dialog appears only for requests bound to the view, but any finish hides it.
     * Whether the response belongs to the current business is decided when it arrives, using the
     * selection at that time.
     */
    public void requestAllBusinessUser(Business business, boolean bindToView)
    {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
        {
            @Override
            public void requestDidStart()
            {
                if (bindToView)
                {
                    showProgressDialog(true);
                }
            }

            @Override
            public void requestDidFinishOK(String response)
            {
                try
                {
                    showProgressDialog(false);
                    JSONObject json = new JSONObject(response);
                    DataStore dataStore = DataStore.getInstance();
                    boolean isCurrentBusiness = (business == null ||
                            (mSelectedBusiness != null && mSelectedBusiness.id.longValue() == business.id.longValue()));
                    if (json.optBoolean("success"))
                    {
                        if (isCurrentBusiness)
                        {
                            // The current business's users go into a fresh list, so the list
                            // previously assigned to allUsers from DataStore is left untouched.
                            allUsers = new ArrayList<>();
                        }
                        JSONArray jsonArray = json.optJSONArray("users");
                        // The DataStore entry for the business is replaced with the new response,
                        // so repeated requests do not duplicate users.
                        dataStore.allMessageUsersByBusiness.put(business.id, new ArrayList<>());
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            User u = JSONParser.parseUser(jsonArray.getJSONObject(i));
                            dataStore.allMessageUsersByBusiness.get(business.id).add(u);
                            if (isCurrentBusiness)
                            {
                                allUsers.add(u);
                            }
                        }
                        // Only a request made for the view and answering for the current business
                        // rebuilds the participant rows and shows the combined view.
                        if (bindToView && isCurrentBusiness)
                        {
                            bindUsers(allUsers);
                            showUserRolesAndUsers();
                        }
                    }
                } catch (Exception e)
                {

                }
            }

            @Override
            public void requestDidFailed(String response)
            {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort()
            {
                return false;
            }
        });
        httpClient.messagesAllUsers(business != null ? business.id : null);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Any dismissal reports a close to the listener, so onCloseClick is called on dismissal as
        // well as from the cancel icon.
        if (getParentFragmentManager() != null && mListener != null)
        {
            mListener.onCloseClick(ReSendMessageFragment.this);
        }
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // For a retained instance the dialog's dismiss message is cleared, so tearing the view
        // down does not post a dismiss and so does not reach onDismiss above.
        if (dialog != null && getRetainInstance())
        {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    void requestUsersByRole(String roleKey, final boolean bindToView)
    {
        // Fetches only roles not yet cached; for a cached role this does nothing, so callers add
        // cached users themselves. The fetched list is cached even when the cap check then refuses
        // to add it.
        if (!mUserByRole.containsKey(roleKey))
        {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response)
                {
                    try
                    {
                        showProgressDialog(false);
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("success"))
                        {
                            List<User> users = new ArrayList<>();
                            JSONArray jsonArray = json.optJSONArray("users");
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                User u = JSONParser.parseUser(jsonArray.getJSONObject(i));
                                users.add(u);
                            }
                            mUserByRole.put(roleKey, users);
                            // The cap check applies only to requests made for the view; otherwise
                            // the users are just cached.
                            if (bindToView && userListCanBeAdded(users))
                            {
                                for (User u : users)
                                {
                                    addDestinatary(u, roleKey, null);
                                }
                            }
                        }
                    } catch (Exception e)
                    {

                    }
                }

                @Override
                public void requestDidFailed(String response)
                {
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.usersByRole(roleKey, mSelectedBusiness != null ? mSelectedBusiness.id : null);
        }
    }

    void requestUsersByMailingList(long mailingListId, final boolean bindToView)
    {
        // Same flow as the role request but keyed by mailing list id, with no business id sent;
        // added users carry the list id as their role key.
        if (!mUserByMailingList.containsKey(mailingListId))
        {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response)
                {
                    try
                    {
                        showProgressDialog(false);
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("success"))
                        {
                            List<User> users = new ArrayList<>();
                            JSONArray jsonArray = json.optJSONArray("users");
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                User u = JSONParser.parseUser(jsonArray.getJSONObject(i));
                                users.add(u);
                            }
                            mUserByMailingList.put(mailingListId, users);
                            if (bindToView && userListCanBeAdded(users))
                            {
                                for (User u : users)
                                {
                                    addDestinatary(u, String.valueOf(mailingListId), null);
                                }
                            }
                        }
                    } catch (Exception e)
                    {

                    }
                }

                @Override
                public void requestDidFailed(String response)
                {
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.usersByMailingList(mailingListId);
        }
    }

    /**
     * Results replace the adapter list and open the list, scrolled to the top. Any response,
     * successful or failed, also re-enables the filter field locked while typing.
     */
    void requestUsersByName(final String name)
    {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
        {
            @Override
            public void requestDidStart()
            {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response)
            {
                showProgressDialog(false);
                // The filter was disabled when the query was typed; it is re-enabled before
                // parsing, so a malformed response still leaves it usable.
                mEtFilter.setEnabled(true);
                try
                {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success"))
                    {
                        List<User> users = new ArrayList<>();
                        JSONArray jsonArray = json.optJSONArray("users");
                        List<ItemWrapper> listItems = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            // Search rows start unselected even for users who are already
                            // recipients, and no cap is checked here; addDestinatary enforces the
                            // cap when a row is picked.
                            ItemWrapper itemWrapper = new ItemWrapper();
                            User u = JSONParser.parseUser(jsonArray.getJSONObject(i));
                            itemWrapper.name = u.fullname;
                            itemWrapper.avatar = u.full_avatar_url;
                            itemWrapper.type = ItemWrapper.ItemWrapperType.USER;
                            itemWrapper.wrappedObject = u;
                            listItems.add(itemWrapper);
                            users.add(u);
                        }
                        mAdapter.setList(listItems);
                        mNsvMessages.scrollTo(0, 0);
                        mRvDestinataryUsers.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e)
                {

                }
            }

            @Override
            public void requestDidFailed(String response)
            {
                showProgressDialog(false);
                mEtFilter.setEnabled(true);
            }

            @Override
            public boolean shouldAbort()
            {
                return false;
            }
        });
        httpClient.usersByName(mSelectedBusiness != null ? mSelectedBusiness.id : null, name, true);
    }

    /**
     * This refills mActivityListItems with an ALL_ACTIVITIES row and then one ACTIVITY row per
     * activity.
     */
    void requestActivities()
    {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
        {
            @Override
            public void requestDidStart()
            {
            }

            @Override
            public void requestDidFinishOK(String response)
            {
                // Runs without a progress dialog, and a failed request or false success flag
                // leaves the previous activity rows as they are.
                try
                {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success"))
                    {
                        mActivityList = new ArrayList<>();
                        // Cleared in place so any adapter already holding this list sees the new
                        // rows, with ALL_ACTIVITIES first.
                        mActivityListItems.clear();
                        JSONArray jsonArray = json.optJSONArray("activities");

                        ItemWrapper itemWrapper = new ItemWrapper();
                        itemWrapper.name = getString(R.string.all_the_activities);
                        itemWrapper.avatar = null;
                        itemWrapper.type = ItemWrapper.ItemWrapperType.ALL_ACTIVITIES;
                        mActivityListItems.add(itemWrapper);

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            Activity a = JSONParser.parseActivity(jsonArray.getJSONObject(i));
                            itemWrapper = new ItemWrapper();
                            itemWrapper.name = a.name;
                            itemWrapper.avatar = null;
                            itemWrapper.type = ItemWrapper.ItemWrapperType.ACTIVITY;
                            itemWrapper.wrappedObject = a;
                            mActivityListItems.add(itemWrapper);
                            mActivityList.add(a);
                        }
                    }
                } catch (Exception e)
                {

                }
            }

            @Override
            public void requestDidFailed(String response)
            {

            }

            @Override
            public boolean shouldAbort()
            {
                return false;
            }
        });
        httpClient.activitiesByName("", mSelectedBusiness != null ? mSelectedBusiness.id : null);
    }

    void requestUsersByActivity(final long activityId)
    {
        // Cached users are added directly after the all-or-nothing cap check; otherwise they are
        // fetched, cached and then added the same way.
        List<User> users = mUsersByActivity.get(Long.valueOf(activityId).intValue());
        if (users == null)
        {
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response)
                {
                    showProgressDialog(false);
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("success"))
                        {
                            List<User> users = new ArrayList<>();
                            JSONArray jsonArray = json.optJSONArray("users");
                            List<ItemWrapper> listItems = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                User u = JSONParser.parseUser(jsonArray.getJSONObject(i));
                                users.add(u);
                            }
                            // SparseArray.append is fastest when the key is larger than every key
                            // present, and otherwise stores the value like put.
                            mUsersByActivity.append(Long.valueOf(activityId).intValue(), users);
                            if (userListCanBeAdded(users))
                            {
                                for (User u : users)
                                {
                                    addDestinatary(u, null, activityId);
                                }
                            }
                        }
                    } catch (Exception e)
                    {

                    }
                }

                @Override
                public void requestDidFailed(String response)
                {
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.usersByActivity(activityId, mSelectedBusiness != null ? mSelectedBusiness.id : null);
        }
        else
        {
            if (userListCanBeAdded(users))
            {
                for (User u : users)
                {
                    addDestinatary(u, null, activityId);
                }
            }
        }
    }

    void addDocumentItem(View view)
    {
        // Each slot is an empty placeholder until a file is picked, after which its R.id.document
        // tag holds the Document.
        final ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.item_message_document, null, false);
        ViewGroup vgDocuments = view.findViewById(R.id.la_messages_resend_message_documents);
        // Delete removes the slot's document from the upload set, if it has one, and drops the
        // slot view.
        vg.findViewById(R.id.bt_item_message_document_delete).setOnClickListener(v ->
        {
            Document d = (Document) vg.getTag(R.id.document);
            if (d != null)
            {
                docsToAdd.remove(d.id);
            }
            vgDocuments.removeView(vg);
        });
        vg.setOnClickListener(v ->
        {
            // Only an empty slot opens the picker for images, PDFs and videos; the slot is
            // remembered in mCurrentDocumentItem so the result can fill it.
            if (vg.getTag(R.id.document) == null)
            {
                mCurrentDocumentItem = vg;
                openDocumentOrCameraDialog(true, new String[]{"image/*", "application/pdf", "video/*"});
            }
        });
        TextView tvTitle = vg.findViewById(R.id.tv_item_message_document_title);
        tvTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Editing a slot title before a file is chosen is ignored; afterwards each edit
                // renames the document and re-puts it under the same id.
                Document d = (Document) vg.getTag(R.id.document);
                if (d == null)
                {
                    return;
                }
                d.name = s.toString();
                docsToAdd.put(d.id, d);
            }
        });

        mTvMessageContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                checkSendMessageButton();
            }
        });

        vgDocuments.addView(vg);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super._onActivityResult(requestCode, resultCode, data);
        // Result of the document or camera picker
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA)
        {
            if (resultCode == android.app.Activity.RESULT_OK)
            {
                // A picker returns the file in the intent data, while a camera capture returns no
                // data and the URI prepared for it in mDocumentUri is used.
                Uri uri;
                if (data != null && data.getData() != null)
                {
                    uri = data.getData();
                }
                else
                {
                    uri = mDocumentUri;
                }
                ContentResolver contentResolver = getContext().getContentResolver();
                Document d = (Document) mCurrentDocumentItem.getTag(R.id.document);
                // A slot without a document gets a new one with a negative, time-based id before
                // being stored in docsToAdd and tagged on the slot.
                if (d == null)
                {
                    d = new Document();
                    d.id = -System.currentTimeMillis();
                }
                d.url = uri.toString();
                docsToAdd.put(d.id, d);
                mCurrentDocumentItem.setTag(R.id.document, d);
                Log.i("ResendMessage", "Uri: " + uri.toString());
                d.type = contentResolver.getType(uri);

                String filename = UriHelper.composeFileNameFromUri(getContext(), uri);
                try
                {
                    Bitmap bmp;
                    // A null MIME type throws here and is caught below. The document stays in
                    // docsToAdd without a thumbnail, and its slot is still finished below.
                    if (contentResolver.getType(uri).equals("application/pdf"))
                    {
                        // PDFs get a rendered thumbnail, videos a fixed placeholder image, and
                        // images a decoded bitmap, read from the URI for picks and from the
                        // captured file for camera shots.
                        bmp = UriHelper.getPdfBitmapFromUri(getContext(), uri);
                        ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_message_document_thb);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bmp);
                    }
                    else
                    {
                        if (contentResolver.getType(uri).indexOf("video") >= 0)
                        {
                            ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_message_document_thb);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageResource(R.drawable.defaul_file_thumbnail);
                        }
                        else
                        {
                            if (data != null && data.getData() != null)
                            {
                                bmp = UriHelper.getBitmapFromUri(getContext(), uri);
                            }
                            else
                            {
                                try (FileInputStream fis = new FileInputStream(mCurrentDocumentFilePath))
                                {
                                    bmp = BitmapFactory.decodeStream(fis);
                                }
                            }
                            ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_message_document_thb);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bmp);
                        }
                    }
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }
                // The slot switches to its filled state: delete button visible, note in the
                // principal color and the file name as title, whether or not the thumbnail
                // succeeded.
                mCurrentDocumentItem.findViewById(R.id.bt_item_message_document_delete).setVisibility(View.VISIBLE);
                TextView tvNote = mCurrentDocumentItem.findViewById(R.id.tv_item_message_document_note);
                tvNote.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
                TextView tv = mCurrentDocumentItem.findViewById(R.id.tv_item_message_document_title);
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                tv.setText(filename);

                // A fresh empty slot is appended after each successful pick, so another file can
                // be added.
                addDocumentItem(getView());
            }
        }
    }


    private void checkSendMessageButton()
    {
        // Rules per mode: a reply needs content; a new message needs a title and either all-users
        // mode or at least one recipient; a forward needs only recipients or all-users mode. For
        // example, SEND with the title "Hi" and no recipients stays disabled.
        boolean replyAllowed = mAction == MessageAction.REPLY && mTvMessageContent.getText().length() > 0;
        boolean sendAllowed = mAction == MessageAction.SEND && mTvMessageTitle.getText().length() > 0 && (mAllTheUsers || destinatariesWrapper.size() > 0);
        boolean forwardAllowed = mAction == MessageAction.FORWARD && (mAllTheUsers || destinatariesWrapper.size() > 0);
        btSendMessage.setEnabled(replyAllowed || sendAllowed || forwardAllowed);
    }

    /**
     * Counts only the users not yet selected, so a list partly chosen already needs fewer free
     * places. With 45 recipients and a cap of 50, a role of 8 with 2 already present adds 6,
     * giving 51 and the error alert; with 3 already present it adds 5, giving exactly 50, which is
     * allowed.
     */
    private boolean userListCanBeAdded(List<User> userList)
    {
        int size = destinatariesWrapper.keySet().size();
        int maxSize = mSelectedBusiness != null ? mSelectedBusiness.messageMaxRecipients : 0;
        int remaining = 0;
        for (User user : userList)
        {
            if (!destinatariesWrapper.containsKey(user))
            {
                remaining++;
            }
        }
        if ((size + remaining) <= maxSize)
        {
            return true;
        }
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(R.string.max_destinantaries_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
        return false;
    }

    /**
     * onCloseClick comes from the cancel icon and from every dismissal, and onMessageSent only
     * after a response with success true.
     */
    public interface SendMessageListener
    {
        void onCloseClick(ReSendMessageFragment fragment);

        void onMessageSent(ReSendMessageFragment fragment);
    }

    /**
     * One selected recipient: the chip view lets it be removed from the layout, and the role key
     * and activity id fill role_key and activity_id in the send request.
     */
    private static class DestinataryData
    {
        public User user;
        public View view;
        public Long activityId;
        public String roleKey;

        public DestinataryData()
        {
        }

        public DestinataryData(User user, View view, String roleKey, Long activityId)
        {
            this.user = user;
            this.view = view;
            this.activityId = activityId;
            this.roleKey = roleKey;
        }
    }
}
