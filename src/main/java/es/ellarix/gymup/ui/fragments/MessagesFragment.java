/*
 * Shows the user's received or sent messages as a paged list with a collapsible filter header, and
 * opens send, reply and forward dialogs. onViewCreated builds the adapter and asks for the first
 * page. Each server page is parsed into top-level messages. Those messages are then flattened in
 * two ways: into mMessages, which the adapter shows, and into mOriginalListFull, which
 * onExpandMessage searches for parents. Reaching the last item asks for the next page while
 * moreData holds. Switching the filter or refreshing goes through requestMessagesFirstPage, which
 * swaps in new lists so that any reply still in flight is ignored.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MessagesFragment extends BaseFragment implements OnDateSelectedListener {

    /**
     * Number of messages asked for per request; mLastItemLoaded grows by this much after each
     * accepted page, giving offsets 0, 10, 20.
     */
    public static final int PAGE_LENGTH = 10;
    /**
     * Holds the last list built in onExpandMessage for an expanded message.
     */
    List<Message> expandedList = null;
    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private ProgressBar mPaginationProgress;
    /**
     * Offset sent with the next request. It is reset to 0 only in requestMessagesFirstPage.
     */
    private int mLastItemLoaded = 0;
    /**
     * All messages from the loaded pages with every reply chain flattened in post-order;
     * onExpandMessage searches it for parents.
     */
    private ArrayList<Message> mOriginalListFull;
    /**
     * Top-level messages exactly as parsed from each page, before flattening.
     */
    private List<Message> mOriginalList;
    /**
     * The list the adapter shows. Its identity also marks the current request generation, because
     * requestMessagess compares against it.
     */
    private List<Message> mMessages;
    private String mMessageType = Message.TYPE_RECEIVED;
    /**
     * Messages of mOriginalListFull keyed by id narrowed to int, rebuilt from the whole list after
     * each page.
     */
    private SparseArray<Message> mOriginalListFullIndexed = new SparseArray<>();
    /**
     * Set to false once a page comes back with no messages; onLastItemReached then stops asking
     * for more.
     */
    private boolean moreData = true;
    private CustomButton mBtNoMessagesSendMessage;

    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_messages, container, false);


        mRecyclerView = (RecyclerView) returnView.findViewById(R.id.rv_messages);
        mPaginationProgress = (ProgressBar) returnView.findViewById(R.id.pb_messages_ip);
        mPaginationProgress.setVisibility(View.GONE);

        View vgOptions = returnView.findViewById(R.id.la_messages_options);
        CustomButton btReceived = (CustomButton) returnView.findViewById(R.id.bt_messages_received);
        CustomButton btSent = (CustomButton) returnView.findViewById(R.id.bt_messages_sent);
        // Background tint for both filter buttons: the principal color when selected or pressed,
        // white otherwise. The empty state set must stay last, because ColorStateList takes the
        // first matching entry.
        ColorStateList tintList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        Color.WHITE
                }
        );
        // Text color mirrors the background tint: white on the colored background, a fixed light
        // color on the white one.
        ColorStateList tintList2 = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        Color.WHITE,
                        Color.parseColor("#cbcbcb")
                }
        );
        btReceived.setTextColor(tintList2);
        btReceived.setBackgroundTintList(tintList);
        btSent.setBackgroundTintList(tintList);
        btSent.setTextColor(tintList2);

        btReceived.setSelected(true);


        // Both click handlers use mAdapter, which is only assigned in onViewCreated; this works
        // because clicks can only arrive after the view exists.
        btReceived.setOnClickListener(v -> {
            btSent.setSelected(false);
            btReceived.setSelected(true);
            vgOptions.setVisibility(View.GONE);
            mAdapter.getHeaderInfo().title = ((Button) v).getText().toString();
            mAdapter.getHeaderInfo().collapsed = true;
            mAdapter.notifyItemChanged(0);
            mMessageType = Message.TYPE_RECEIVED;
            // Rebuilds the lists and reloads from offset 0, so a page still in flight for the old
            // type is dropped by its stale check.
            requestMessagesFirstPage();
        });

        btSent.setOnClickListener(v -> {
            btReceived.setSelected(false);
            btSent.setSelected(true);
            vgOptions.setVisibility(View.GONE);
            mAdapter.getHeaderInfo().title = ((Button) v).getText().toString();
            mAdapter.getHeaderInfo().collapsed = true;
            mMessageType = Message.TYPE_SENT;
            requestMessagesFirstPage();
        });
        ViewGroup mVgNoMessages = returnView.findViewById(R.id.la_messages_no_messages);
        // Stretch the empty view down to the bottom of the screen
        mVgNoMessages.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (getActivity() != null) {
                try {
                    // Makes the empty view fill from its top edge to the bottom of the screen. For
                    // example, with heightPixels 1920 and a window y of 600, the height becomes
                    // 1320. The early return when the height already matches stops each layout
                    // pass from setting params again and triggering another one.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVgNoMessages.getLayoutParams();
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    int[] location = new int[2];
                    mVgNoMessages.getLocationInWindow(location);
                    if (lp.height == height - location[1]) return;
                    lp.height = height - location[1];
                    mVgNoMessages.setLayoutParams(lp);
                } catch (Exception e) {
                }
            }
        });


        mBtNoMessagesSendMessage = returnView.findViewById(R.id.bt_messages_no_message_send_message);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtNoMessagesSendMessage);
        mBtNoMessagesSendMessage.setOnClickListener(v -> {
            showSendMessageDialog();
        });


        return returnView;
    }

    private void showSendMessageDialog() {
        // A blank Message is passed because SEND starts a new message rather than acting on an
        // existing one.
        Message m = new Message();
        ReSendMessageFragment dialogFragment = ReSendMessageFragment.newInstance(
                new ReSendMessageFragment.SendMessageListener() {
                    @Override
                    public void onCloseClick(ReSendMessageFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onMessageSent(ReSendMessageFragment dialog) {
                        dialog.dismiss();
                    }
                }, ReSendMessageFragment.MessageAction.SEND, m);

        dialogFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Starts a new request generation. Replacing mMessages with a new object, rather than clearing
     * it, lets requestDidFinishOK recognise and discard replies to earlier requests.
     */
    private void requestMessagesFirstPage() {
        mLastItemLoaded = 0;
        moreData = true;
        mOriginalListFull = new ArrayList<>();
        mOriginalListFullIndexed = new SparseArray<>();
        mOriginalList = new ArrayList<>();
        mMessages = new ArrayList<>();

        requestMessagess();
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showProgressDialog(false);
        ((MainActivity) getActivity()).showProgress(false);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, R.drawable.permission_divider));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setItemViewCacheSize(12);

        // The header is adapter item 0. Its collapsed flag matches the options panel, which starts
        // hidden.
        MessageAdapter.HeaderInfo headerInfo = new MessageAdapter.HeaderInfo();
        headerInfo.collapsed = true;
        headerInfo.title = getString(R.string.received);


        mAdapter = new MessageAdapter(headerInfo, new ArrayList<Message>(), mMessageType.equals(Message.TYPE_RECEIVED), new OnMessageFragmentInteractionListener() {

            @Override
            public void onExpandMessage(Message m) {
                // Builds the list of messages shown under m when it is expanded. The list is taken
                // from the chain of m's parent, found by id and by membership in the parent's
                // replies, or from m itself when it is top level or no parent is found.
                List<Message> l = new ArrayList<>();

                Message message = m;

                // find parent message
                if (m.parentId != 0) {
                    for (Message om : mOriginalListFull) {
                        if (om.id.equals(m.parentId) && om.messages.contains(m)) {
                            message = om;
                            break;
                        }
                    }
                }
                linearMessages(l, message, true);

                // If m is no longer in the displayed list, nothing is shown beneath it. Otherwise
                // m is taken out of its own chain, so only the other messages are listed.
                int i = mMessages.indexOf(m);
                if (i < 0) {
                    l = new ArrayList<>();
                } else {
                    l.remove(m);
                }
                expandedList = l;


                if (m.expanded) {

                    // Walks from the end of the list. If the chain's root is a top-level message,
                    // only the last entry is marked original and the loop stops. Otherwise every
                    // entry is marked not original.
                    for (i = l.size() - 1; i >= 0; i--) {
                        l.get(i).original = mOriginalList.contains(message);

                        if (mOriginalList.contains(message)) {
                            break;
                        }
                    }
                    // m counts as original only when its chain holds no other messages.
                    m.original = l.size() == 0;

                    mAdapter.setExpandedMessages(m, l);
                }
            }


            @Override
            public void onLastItemReached() {
                if (moreData) {
                    requestMessagess();
                }
            }

            @Override
            public void downloadAndDisplayDocumentContent(String name, String link) {
                downloadAndPreviewAndSave(name, link);
            }

            @Override
            public void onNewMessageClick() {
                showSendMessageDialog();
            }

            @Override
            public void onUnCollapseFilter() {

                // Scrolls to the header first so the options panel that opens or closes is in
                // view; position 0 is then rebound to show the new collapsed state.
                mRecyclerView.scrollToPosition(0);

                getView().findViewById(R.id.la_messages_options).setVisibility(View.VISIBLE);
                mAdapter.getHeaderInfo().collapsed = false;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onCollapseFilter() {
                mRecyclerView.scrollToPosition(0);

                getView().findViewById(R.id.la_messages_options).setVisibility(View.GONE);
                mAdapter.getHeaderInfo().collapsed = true;
                mAdapter.notifyItemChanged(0);
            }

            @Override
            public void onForward(Message m) {
                ReSendMessageFragment dialogFragment = ReSendMessageFragment.newInstance(
                        new ReSendMessageFragment.SendMessageListener() {
                            @Override
                            public void onCloseClick(ReSendMessageFragment dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onMessageSent(ReSendMessageFragment dialog) {
                                dialog.dismiss();
                            }
                        }, ReSendMessageFragment.MessageAction.FORWARD, m);

                dialogFragment.show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onReply(Message m) {
                ReSendMessageFragment dialogFragment = ReSendMessageFragment.newInstance(
                        new ReSendMessageFragment.SendMessageListener() {
                            @Override
                            public void onCloseClick(ReSendMessageFragment dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onMessageSent(ReSendMessageFragment dialog) {
                                dialog.dismiss();
                            }
                        }, ReSendMessageFragment.MessageAction.REPLY, m);

                dialogFragment.show(getParentFragmentManager(), "dialog");
            }

            @Override
            public void onCollapseMessage(Message m) {

            }

            @Override
            public void onItemSelected(Message m) {
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        requestMessagesFirstPage();
    }

    /**
     * Fetches one page of the current type at mLastItemLoaded. The reply handler updates the lists
     * and offsets only if no first-page reset happened since the call.
     */
    private void requestMessagess() {
        showProgressDialog(true);
        ((MainActivity) getActivity()).showProgress(true);

        // Captures the current generation; requestDidFinishOK returns at once if mMessages has
        // since been replaced.
        final List<Message> requestList = mMessages;
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String result) {
                if (requestList != mMessages) return;

                try {
                    showProgressDialog(false);
                    ((MainActivity) getActivity()).showProgress(false);

                    mLastItemLoaded += PAGE_LENGTH;

                    List<Message> messages = new ArrayList<>();

                    JSONObject resultjObj = new JSONObject(result);
                    JSONObject jObj = resultjObj.getJSONObject("messages");
                    JSONArray jArray = jObj.getJSONArray("messages");
                    // An empty page ends paging. A page shorter than PAGE_LENGTH still leaves
                    // moreData true.
                    moreData = jArray.length() > 0;
                    for (int i = 0; i < jArray.length(); i++) {
                        // A message that fails to parse is skipped, and the rest of the page is
                        // still used.
                        try {
                            Message m = JSONParser.parseMessage(jArray.getJSONObject(i));
                            m.type = mMessageType;
                            messages.add(m);
                        } catch (Exception e) {
                        }
                    }

                    mOriginalList.addAll(messages);

                    for (Message m : messages) {
                        // Non-recursive pass. It fills mMessages for display and sets
                        // numberOfChainedMessages on each first reply.
                        linearMessages(m, false);
                    }

                    for (Message m : messages) {
                        // Recursive pass. It appends the whole chain to mOriginalListFull, which
                        // onExpandMessage uses to find parents.
                        linearMessages(mOriginalListFull, m, true);
                    }

                    // Re-indexes the whole list, not just the new page. Later entries with the
                    // same id overwrite earlier ones.
                    for (Message m : mOriginalListFull) {
                        mOriginalListFullIndexed.put(Long.valueOf(m.id).intValue(), m);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even when parsing threw, so the adapter always shows whatever mMessages
                // holds.
                mAdapter.setList(mMessages, mMessageType.equals(Message.TYPE_RECEIVED));


                // The reply can arrive after the view is destroyed; the empty-state toggle needs
                // the view.
                if (getView() == null) return;
                if (mMessages.size() == 0) {
                    getView().findViewById(R.id.la_messages_no_messages).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.la_messages_no_messages).setVisibility(View.GONE);
                }

            }

            @Override
            public void requestDidFailed(String result) {
                try {
                    showProgressDialog(false);

                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        httpClient.messages(mMessageType, PAGE_LENGTH, mLastItemLoaded);
    }

    /**
     * Appends m's reply chain to mMessages in post-order. The first reply's
     * numberOfChainedMessages is set to the number of replies plus one, for example 3 for two
     * replies. When recursive is false, the loop returns after the first reply, so a message with
     * replies adds only the end of its first-reply chain and not itself.
     */
    private void linearMessages(Message m, boolean recursive) {
        boolean first = true;
        if (m.messages.size() > 0) {
            m.messages.get(0).numberOfChainedMessages = m.messages.size() + 1;
        }

        for (Message submessage : m.messages) {

            // Only the first reply keeps its own firstMessage flag; later replies get false.
            submessage.firstMessage = first & submessage.firstMessage;
            linearMessages(submessage, recursive);

            if (!recursive) {
                return;
            } else {
                first = false;
            }
        }

        // first is still true only when the loop did not run, so a message keeps firstMessage only
        // if it has no replies.
        m.firstMessage = m.firstMessage && first;
        mMessages.add(m);
    }


    /**
     * Same post-order walk into a given list, without setting the chain count. For m with leaf
     * replies a and b and recursive true, it appends a, b, m; b and m end with firstMessage false,
     * and a keeps its own flag.
     */
    private void linearMessages(List<Message> list, Message m, boolean recursive) {
        boolean first = true;
        for (Message submessage : m.messages) {

            submessage.firstMessage = first & submessage.firstMessage;
            linearMessages(list, submessage, recursive);

            if (!recursive) {
                return;
            } else {
                first = false;
            }
        }

        m.firstMessage = m.firstMessage && first;
        list.add(m);
    }


    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

    }

    @Override
    public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // A refresh drops all loaded pages and reloads from offset 0 with the current message
        // type.
        requestMessagesFirstPage();
    }

    @Override
    public void onBackPressed() {
    }
}
