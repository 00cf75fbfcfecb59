/*
 * Shows a paginated list of a customer's received or sent messages, flattens each server thread
 * into list rows, and opens dialogs to send, reply to or forward messages. onCreateView builds the
 * two filter buttons and the empty-state panel. onActivityCreated then creates the adapter and
 * loads the first page, so the buttons rely on the adapter existing before they are tapped.
 * requestMessagesFirstPage resets the paging state and lists and bumps a generation counter.
 * requestMessagess fetches one page at the current offset, and its success callback appends that
 * page to the shared lists and hands mMessages to the adapter. Reaching the end of the list
 * fetches further pages until the server returns an empty one.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Message;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.CustomerMessageAdapter;
import es.ellarix.gymup.ui.adapter.MessageAdapter;
import es.ellarix.gymup.ui.adapter.OnMessageFragmentInteractionListener;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerMessagesFragment extends BaseFragment implements OnDateSelectedListener {


    /**
     * Number of messages asked for per request, and also the step by which mLastItemLoaded grows
     * after each successful page, so requests start at offsets 0, 10, 20 and so on.
     */
    public static final int PAGE_LENGTH = 10;


    private ProgressBar mPaginationProgress;

    private RecyclerView mRecyclerView;
    private CustomerMessageAdapter mAdapter;
    /**
     * Rows handed to the adapter: one per top-level thread, in load order, reset on every
     * first-page request.
     */
    private List<Message> mMessages;
    /**
     * Top-level messages exactly as parsed, appended page after page; onExpandMessage checks
     * membership here to decide whether a thread root is marked original.
     */
    private List<Message> mOriginalList;
    /**
     * Last list built by onExpandMessage, stored even when the message is not in the expanded
     * state.
     */
    List<Message> expandedList = null;
    /**
     * Every message of every loaded thread, each subtree in post-order with its root after its
     * children; searched when expanding to find a message's parent.
     */
    private ArrayList<Message> mOriginalListFull;
    /**
     * Offset sent with the next request; it moves only on a successful response, so after a
     * failure the next onLastItemReached asks for the same offset again.
     */
    private int mLastItemLoaded = 0;
    private String mMessageType = Message.TYPE_RECEIVED;
    /**
     * The key is the message id narrowed to int, so it matches the id only while the id fits in an
     * int.
     */
    private SparseArray<Message> mOriginalListFullIndexed = new SparseArray<>();
    /**
     * Cleared when a page comes back with no messages, which stops onLastItemReached from
     * requesting more; a short but non-empty page leaves it true.
     */
    private boolean moreData = true;
    private Button mBtNoMessagesSendMessage;
    private ViewTreeObserver.OnGlobalLayoutListener mNoMessageLayoutListener;
    /**
     * Bumped by requestMessagesFirstPage; each request captures the value when sent, and a success
     * callback carrying an older value is dropped, so a response for the previous filter or from
     * before a refresh cannot append to the freshly reset lists.
     */
    private int mRequestGeneration = 0;

    /**
     * The argument bundle is empty, and this class reads no arguments.
     */
    public static CustomerMessagesFragment newInstance() {
        CustomerMessagesFragment fragment = new CustomerMessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_customer_messages, container, false);
        mRecyclerView = fragmentView.findViewById(R.id.rv_customer_messages);

        mPaginationProgress = fragmentView.findViewById(R.id.pb_customer_messages_ip);
        mPaginationProgress.setVisibility(View.GONE);

        final View optionsLayout = fragmentView.findViewById(R.id.la_customer_messages_options);
        CustomButton btReceived = fragmentView.findViewById(R.id.bt_customer_messages_received);
        CustomButton btSent = fragmentView.findViewById(R.id.bt_customer_messages_sent);

        // The first matching state wins: a selected or pressed button gets the principal color,
        // and any other state falls through to white; the selected flag set in the click handlers
        // therefore highlights the active filter.
        ColorStateList bgColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[0],
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        Color.parseColor("#ffffff"),
                }
        );
        // Text is white on the colored selected or pressed background and light grey on the white
        // default.
        ColorStateList bgTextStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[0],
                },
                new int[]{
                        Color.parseColor("#ffffff"),
                        Color.parseColor("#ffffff"),
                        Color.parseColor("#cbcbcb"),
                }
        );
        btReceived.setTextColor(bgTextStateList);
        btReceived.setBackgroundTintList(bgColorStateList);
        btSent.setBackgroundTintList(bgColorStateList);
        btSent.setTextColor(bgTextStateList);

        // Received is the initial filter, matching the default mMessageType and the header title
        // set in onActivityCreated.
        btReceived.setSelected(true);

        // The header row at adapter position 0 takes the button text and collapses, then paging
        // restarts. mMessageType must change before requestMessagesFirstPage, because both the
        // request and the type stamped on parsed messages read it.
        btReceived.setOnClickListener(view -> {
            btSent.setSelected(false);
            btReceived.setSelected(true);
            optionsLayout.setVisibility(View.GONE);
            mAdapter.getHeaderInfo().title = ((Button)view).getText().toString();
            mAdapter.getHeaderInfo().collapsed = true;
            mAdapter.notifyItemChanged(0);
            mMessageType = Message.TYPE_RECEIVED;
            requestMessagesFirstPage();

        });
        // Mirrors the received handler for sent messages.
        btSent.setOnClickListener(view -> {
            btReceived.setSelected(false);
            btSent.setSelected(true);
            optionsLayout.setVisibility(View.GONE);
            mAdapter.getHeaderInfo().title = ((Button)view).getText().toString();
            mAdapter.getHeaderInfo().collapsed = true;
            mAdapter.notifyItemChanged(0);
            mMessageType = Message.TYPE_SENT;
            requestMessagesFirstPage();
        });

        mBtNoMessagesSendMessage = fragmentView.findViewById(R.id.bt_customer_messages_no_message_send_message);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) mBtNoMessagesSendMessage);
        // Opens the same blank compose dialog as the adapter's new-message action.
        mBtNoMessagesSendMessage.setOnClickListener(v -> CustomerMessagesFragment.this.showSendMessageDialog());

        final ViewGroup noMessageLayout = fragmentView.findViewById(R.id.la_customer_message_no_customer_message);
        // This stretches the empty-state layout down to the bottom of the display. With a 1920 px
        // display and a top edge at y 600, the height becomes 1320. It runs on every layout pass
        // and needs the parent to be a RelativeLayout; the height is set only when it changes, so
        // setting it does not start another pass.
        mNoMessageLayoutListener = () -> {
            if (getActivity() != null) {
                try {
                    RelativeLayout.LayoutParams noMessageLayoutParams = (RelativeLayout.LayoutParams) noMessageLayout.getLayoutParams();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayHeight = displayMetrics.heightPixels;
                    int[] location = new int[2];
                    noMessageLayout.getLocationInWindow(location);
                    if (noMessageLayoutParams.height == displayHeight - location[1]) return;
                    noMessageLayoutParams.height = displayHeight - location[1];
                    noMessageLayout.setLayoutParams(noMessageLayoutParams);
                } catch (Exception e) {
                }
            }
        };
        noMessageLayout.getViewTreeObserver().addOnGlobalLayoutListener(mNoMessageLayoutListener);

        return fragmentView;
    }

    /**
     * Opens the compose dialog in SEND mode with a new empty Message; closing and sending both
     * only dismiss it, and the list is not reloaded afterwards.
     */
    private void showSendMessageDialog() {
        Message message = new Message();
        CustomerReSendMessageFragment sendMessageFragment = CustomerReSendMessageFragment.newInstance(new CustomerReSendMessageFragment.SendMessageListener() {
            @Override
            public void onCloseClick(CustomerReSendMessageFragment customerReSendMessageFragment) {
                customerReSendMessageFragment.dismiss();
            }

            @Override
            public void onMessageSent(CustomerReSendMessageFragment customerReSendMessageFragment) {
                customerReSendMessageFragment.dismiss();
            }
        }, CustomerReSendMessageFragment.MessageAction.SEND, message);
        sendMessageFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * The generation is bumped first so any response still in flight is ignored; then the offset,
     * the more-data flag and all four collections are replaced before the fetch starts from offset
     * 0.
     */
    private void requestMessagesFirstPage() {

        mRequestGeneration++;
        mLastItemLoaded = 0;
        moreData = true;
        mOriginalListFull = new ArrayList<>();
        mOriginalListFullIndexed = new SparseArray<>();
        mOriginalList = new ArrayList<>();
        mMessages = new ArrayList<>();
        requestMessagess();
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        // Hides any progress indicator left from before the list is ready; requestMessagess shows
        // it again for the first fetch.
        showProgressDialog(false);
        ((MainActivity) getActivity()).showProgress(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1, R.drawable.permission_divider));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemViewCacheSize(12);
        // The header starts collapsed with the received title, matching the initially selected
        // filter button.
        final MessageAdapter.HeaderInfo headerInfo = new MessageAdapter.HeaderInfo();
        headerInfo.collapsed = true;
        headerInfo.title = getString(R.string.received);
        // The received flag is evaluated once here and passed again with every setList call.
        mAdapter = new CustomerMessageAdapter(headerInfo, new ArrayList<>(), mMessageType.equals(Message.TYPE_RECEIVED), new OnMessageFragmentInteractionListener() {
            @Override
            public void onItemSelected(Message message) {
            }

            @Override
            public void downloadAndDisplayDocumentContent(String url, String mime) {
                downloadAndPreviewAndSave(url, mime);
            }

            @Override
            public void onExpandMessage(Message message) {
                // If the message has a parent, root becomes the message in mOriginalListFull with
                // that id whose children include it; only one level is climbed. Example: thread R
                // with leaf children A and B, with A shown as a row. Root is R, flattening gives
                // [A, B, R], removing A leaves [B, R], then R.original becomes true, A.original
                // false, and [B, R] is injected under A.
                List<Message> expandMessagesToInject = new ArrayList<>();
                Message root = message;
                if (message.parentId != 0) {

                    for (Message parent : mOriginalListFull) {
                        if (parent.id.equals(message.parentId)) {
                            if (parent.messages.contains(message)) {
                                root = parent;
                                break;
                            }
                        }
                    }
                }
                linearMessages(expandMessagesToInject, root, true);

                // A message that is not a top-level row sits inside another row's thread, so
                // nothing is injected; otherwise the message itself is removed so it does not
                // appear twice.
                if (mMessages.indexOf(message) < 0) {
                    // si es mensaje interno
                    expandMessagesToInject = new ArrayList<>();
                } else {
                    expandMessagesToInject.remove(message);
                }
                expandedList = expandMessagesToInject;
                // The adapter is called only while the message is in the expanded state; otherwise
                // only expandedList changes.
                if (message.expanded) {
                    // Walking from the end: when root is a top-level message, only the last entry
                    // is marked original and the loop stops. That entry is the root unless the
                    // root was the expanded message itself. If root is not top-level, every entry
                    // is marked not original.
                    for (int i = expandMessagesToInject.size() - 1; i >= 0; i--) {

                        expandMessagesToInject.get(i).original = mOriginalList.contains(root);

                        if (mOriginalList.contains(root)) {
                            break;
                        }
                    }
                    // The expanded message counts as original only when nothing was injected under
                    // it.
                    message.original = expandMessagesToInject.size() == 0;
                    mAdapter.setExpandedMessages(message, expandMessagesToInject);
                }

            }

            @Override
            public void onNewMessageClick() {
                CustomerMessagesFragment.this.showSendMessageDialog();
            }

            @Override
            public void onForward(Message message) {

                // Reply and forward open the same dialog as a new message, passing the chosen
                // message and the matching action; both callbacks only dismiss it.
                CustomerReSendMessageFragment.newInstance(new CustomerReSendMessageFragment.SendMessageListener() {
                    @Override
                    public void onCloseClick(CustomerReSendMessageFragment customerReSendMessageFragment) {
                        customerReSendMessageFragment.dismiss();
                    }

                    @Override
                    public void onMessageSent(CustomerReSendMessageFragment customerReSendMessageFragment) {
                        customerReSendMessageFragment.dismiss();
                    }

                }, CustomerReSendMessageFragment.MessageAction.FORWARD, message).show(getParentFragmentManager(), "dialog");

            }

            @Override
            public void onReply(Message message) {
                CustomerReSendMessageFragment.newInstance(new CustomerReSendMessageFragment.SendMessageListener() {
                    @Override
                    public void onCloseClick(CustomerReSendMessageFragment customerReSendMessageFragment) {
                        customerReSendMessageFragment.dismiss();
                    }

                    @Override
                    public void onMessageSent(CustomerReSendMessageFragment customerReSendMessageFragment) {
                        customerReSendMessageFragment.dismiss();
                    }

                }, CustomerReSendMessageFragment.MessageAction.REPLY, message).show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onCollapseFilter() {
                // Scrolling to the top first keeps the header row in view while the filter panel
                // is hidden.
                mRecyclerView.scrollToPosition(0);
                getView().findViewById(R.id.la_customer_messages_options).setVisibility(View.GONE);
                mAdapter.getHeaderInfo().collapsed = true;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onUnCollapseFilter() {
                // Shows the filter buttons above the list and marks the header expanded so row 0
                // redraws.
                mRecyclerView.scrollToPosition(0);
                getView().findViewById(R.id.la_customer_messages_options).setVisibility(View.VISIBLE);
                mAdapter.getHeaderInfo().collapsed = false;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onCollapseMessage(Message message) {
            }

            @Override
            public void onLastItemReached() {
                // Fetches the next page at the current offset unless the last page came back
                // empty.
                if (moreData) {
                    requestMessagess();
                }
            }

        });
        mRecyclerView.setAdapter(mAdapter);
        requestMessagesFirstPage();
    }

    private void requestMessagess() {

        // The progress indicators shown here are hidden in both the success and failure callbacks.
        showProgressDialog(true);
        ((MainActivity) getActivity()).showProgress(true);
        // Snapshot of the generation for the callbacks to compare against.
        final int requestGeneration = mRequestGeneration;
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                // Stale response from before the last reset; the progress indicator is left to the
                // current request.
                if (requestGeneration != mRequestGeneration) return;

                try {
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showProgress(false);
                    // The offset advances before parsing, so a page that fails to parse is skipped
                    // on the next request rather than fetched again.
                    mLastItemLoaded += PAGE_LENGTH;
                    List<Message> messages = new ArrayList<>();
                    JSONObject json = new JSONObject(response);
                    JSONArray messagesJSON = json.getJSONObject("messages").getJSONArray("messages");
                    // Only an empty page ends paging.
                    moreData = messagesJSON.length() > 0;
                    for (int i = 0; i < messagesJSON.length(); i++) {
                        Message message = JSONParser.parseMessage(messagesJSON.getJSONObject(i));
                        // Parsed messages are tagged with the filter they were requested under.
                        message.type = mMessageType;
                        messages.add(message);
                    }
                    mOriginalList.addAll(messages);
                    // Adds one row per thread to mMessages.
                    for (Message message : messages) {
                        linearMessages(message, false);
                    }
                    // Flattens each whole thread into mOriginalListFull. This pass also settles
                    // the firstMessage flags: true survives only on messages without children that
                    // are a top message or a first child, and only where it was already true.
                    for (Message message : messages) {
                        linearMessages(mOriginalListFull, message, true);
                    }
                    // Re-puts every message loaded so far, not just this page; earlier keys are
                    // overwritten with the same objects.
                    for (Message message : mOriginalListFull) {
                        mOriginalListFullIndexed.put((int) (message.id.longValue()), message);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // If the response arrives after the view is gone, the lists are updated but
                // nothing is drawn.
                if (getView() == null) return;
                // mMessages holds every page since the last reset, so the adapter receives the
                // whole list each time.
                mAdapter.setList(mMessages, mMessageType.equals(Message.TYPE_RECEIVED));
                // The empty state appears only when no rows have loaded at all, not when just this
                // page is empty.
                if (mMessages.size() == 0) {
                    getView().findViewById(R.id.la_customer_message_no_customer_message).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.la_customer_message_no_customer_message).setVisibility(View.GONE);
                }
            }

            @Override
            public void requestDidFailed(String error) {
                // A failure leaves the offset, moreData and the lists untouched, so the same page
                // can be requested again.
                try {
                    showProgressDialog(false);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (Exception err) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.customer_messages(mMessageType, PAGE_LENGTH, mLastItemLoaded);
    }

    // Adds the thread of root to mMessages; when allChildren is false it stops after the first child's branch.
    private void linearMessages(Message root, boolean allChildren) {
        // Traced with root R having leaf children [A, B] and allChildren false:
        // A.numberOfChainedMessages becomes 3, A keeps its firstMessage flag, and the recursion
        // adds A. The return then skips B and R, so A is the only row added and carries the thread
        // size. A root without children is added itself.
        boolean firstMessage = true;
        if (root.messages.size() > 0) {
            // The count is the number of children plus the root, stored on the first child.
            root.messages.get(0).numberOfChainedMessages = root.messages.size() + 1;
        }
        for (Message message : root.messages) {
            message.firstMessage = firstMessage && message.firstMessage;
            linearMessages(message, allChildren);
            if (!allChildren) {
                return;
            }
            firstMessage = false;
        }
        root.firstMessage = root.firstMessage && firstMessage;
        mMessages.add(root);
    }

    /**
     * Post-order flattening into the given list: each child's subtree, then root. Only the first
     * child keeps firstMessage, and a root with children loses it. For R with leaf children [A, B]
     * and allChildren true, the list gets A, B, R.
     */
    private void linearMessages(List<Message> messages, Message root, boolean allChildren) {
        boolean firstMessage = true;
        for (Message message : root.messages) {
            message.firstMessage = firstMessage && message.firstMessage;
            linearMessages(messages, message, allChildren);
            firstMessage = false;
            if (!allChildren) {
                return;
            }
        }
        root.firstMessage = root.firstMessage && firstMessage;
        messages.add(root);
    }

    /**
     * Calendar callbacks are accepted through the listener interface but change nothing here.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
    }

    @Override
    public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestMessagesFirstPage();
    }

    @Override
    public void onDestroyView() {
        // The view is already out of the window here, so the listener is taken off the window's
        // observer, where it was merged when the view was attached.
        if (mNoMessageLayoutListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mNoMessageLayoutListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
    }
}
