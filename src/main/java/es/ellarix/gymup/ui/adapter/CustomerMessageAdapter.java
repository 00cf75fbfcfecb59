/*
 * Drives a RecyclerView of customer messages that puts a filter header at adapter position 0 and
 * one row per message after it, so every list index is the adapter position minus one. Row state
 * lives on each Message (expanded, viewed) and is re-applied in full by bindMessage on every bind,
 * because rows are recycled. Tapping a collapsed row marks it viewed on the server and hands it to
 * the listener. Chained replies arrive later through setExpandedMessages, which splices them in
 * after their parent and records them in mChained so that a second tap can remove them again.
 * Header actions, reply, forward, paging and remote documents are all passed to the listener.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Message;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * View type 0 is the header and 1 is a message. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all rely on this split, and getItemCount adds one row for the header.
 */
public class CustomerMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, kept by reference from the constructor, so add, clear, setList and the chain
     * splicing all change the caller's list too. Index i here is adapter position i + 1.
     */
    private final List<Message> mValues;
    private final OnMessageFragmentInteractionListener mListener;
    /**
     * Chained messages currently spliced into the list, keyed by the id of the parent they follow.
     * setExpandedMessages fills it, and collapsing that parent removes the entry.
     */
    private final HashMap<Long, List<Message>> mChained = new HashMap<>();
    /**
     * Whether the rows are received rather than sent messages. It picks text colours, avatar
     * alpha, the reply or forward button and whether recipients are listed. setList can change it.
     */
    private boolean mReceived;
    /**
     * Header state. The adapter reads collapsed and title but never changes them itself.
     */
    private MessageAdapter.HeaderInfo mHeaderInfo;

    public MessageAdapter.HeaderInfo getHeaderInfo() {
        return mHeaderInfo;
    }

    /**
     * Only the header row is refreshed, since it alone reads this object.
     */
    public void setHeaderInfo(MessageAdapter.HeaderInfo headerInfo) {
        this.mHeaderInfo = headerInfo;
        notifyItemChanged(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.customer_header_messages, parent, false);
            return new HeaderViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_customer_message, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder.getItemViewType() == 0) {

            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            View vgHeader = holder.mVgHeader;
            CustomButton btNewMessage = holder.mBtNewMessage;
            TextView tvFilter = holder.mTvFilter;

            // The arrow sits at 0° while the filter is collapsed and is turned 180° while it is
            // open.
            holder.mTvArrow.setRotation(mHeaderInfo.collapsed ? 0 : 180f);

            tvFilter.setText(mHeaderInfo.title);

            // The click only asks the listener to toggle. The new state appears once setHeaderInfo
            // or a rebind refreshes position 0.
            vgHeader.setOnClickListener(v -> {
                if (mHeaderInfo.collapsed) {
                    mListener.onUnCollapseFilter();
                } else {
                    mListener.onCollapseFilter();
                }
            });

            ContextResourceHelper.prepareIconPrincipalColorButton(viewHolder.itemView.getContext(), btNewMessage);

            btNewMessage.setOnClickListener(v -> {
                mListener.onNewMessageClick();
            });


        } else {

            ViewHolder holder = (ViewHolder) viewHolder;
            // Shift past the header: adapter position 1 is message 0.
            final int msgPosition = position - 1;
            final Message message = mValues.get(msgPosition);
            final boolean received = mReceived;
            holder.item = message;

            holder.mTvTitle.setText(message.title);

            bindMessage((ViewGroup) holder.itemView, message, received, msgPosition, holder.itemView.getContext());

            // Fires each time the final message row is bound, including rebinds of that same row,
            // so the listener can be told more than once.
            if (msgPosition == mValues.size() - 1) {
                mListener.onLastItemReached();
            }

        }

    }

    /**
     * Fills a message row from scratch. Every view is looked up on the given row, and every
     * visibility, colour, text and child list is set again, because a recycled row still carries
     * the previous message's state. position is the list index, not the adapter position. It only
     * decides whether a non-first message also subtracts the divider height from its top margin.
     */
    public void bindMessage(final ViewGroup view, final Message message,
                            boolean received, final int position, final Context context) {


        final ImageView ivTriangle = view.findViewById(R.id.iv_item_customer_message_chained_triangle);
        final TextView tvTitle = view.findViewById(R.id.tv_customer_message_item_title);
        final TextView tvSubtitle = view.findViewById(R.id.tv_customer_message_item_subtitle);
        final ImageView ivAvatar = view.findViewById(R.id.iv_customer_message_item_avatar);
        final AppCompatImageView ivOverlay = view.findViewById(R.id.iv_customer_message_item_overlay);
        final TextView tvAgo = view.findViewById(R.id.tv_customer_message_item_ago);
        final ImageView vDot = view.findViewById(R.id.iv_customer_message_item_status_indicator);
        final Button btForward = view.findViewById(R.id.bt_customer_message_item_forward);
        final Button btReply = view.findViewById(R.id.bt_customer_message_item_reply);
        final View vContent = view.findViewById(R.id.la_customer_message_item_content);
        final TextView tvContentTitle = view.findViewById(R.id.tv_customer_message_item_content_title);
        final TextView tvContentSubtitle = view.findViewById(R.id.tv_customer_message_item_content_subtitle);
        final ViewGroup vgDocuments = view.findViewById(R.id.la_customer_message_item_documents);
        final ViewGroup vgSentUsers = view.findViewById(R.id.la_customer_message_item_sent_users);
        final ViewGroup vgSentUsersContainer = view.findViewById(R.id.la_customer_message_item_sent_users_container);
        final TextView tvOverlayText = view.findViewById(R.id.tv_customer_message_item_overlay_text);
        final ImageView ivOverlayIcon = view.findViewById(R.id.iv_customer_message_item_overlay_icon);
        final TextView tvChainedSubtitle = view.findViewById(R.id.tv_customer_message_item_chained_subtitle);
        final View vLeftLine = view.findViewById(R.id.v_customer_message_item_left_line);

        // Reset state that the later branches set only conditionally.
        ivOverlayIcon.setVisibility(View.GONE);
        tvOverlayText.setText("");

        // Content visibility comes only from message.expanded. The click handler never shows the
        // content itself; it relies on a rebind.
        vContent.setVisibility(message.expanded ? View.VISIBLE : View.GONE);

        btReply.setVisibility(View.GONE);
        btForward.setVisibility(View.GONE);

        view.setOnClickListener(v -> {

            // Both checks must agree that the row is closed before it opens. In any other case the
            // row is treated as open and is collapsed.
            if (!message.expanded && vContent.getVisibility() != View.VISIBLE) {

                // Only messages with no viewed value are reported to the server. Failures are
                // ignored and nothing shows progress.
                if (message.viewed == null) {
                    new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {

                        }

                        @Override
                        public void requestDidFinishOK(String result) {
                            // The local viewed mark is set one second after success and the row is
                            // not rebound here, so the dot and colours change only on the next
                            // bind of this row.
                            view.postDelayed(() -> {
                                message.viewed = String.valueOf(System.currentTimeMillis());

                            }, 1000);

                        }

                        @Override
                        public void requestDidFailed(String code) {

                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }
                    }).customerViewed(message.id);
                }

                // The content stays hidden until something rebinds this row. setExpandedMessages
                // does that through notifyItemChanged on the parent.
                message.expanded = true;

                mListener.onExpandMessage(message);

            } else {

                message.expanded = false;
                vContent.setVisibility(View.GONE);

                // Removing the map entry means a later collapse of the same parent finds nothing
                // more to take out.
                List<Message> chained = mChained.remove(message.id);

                // Adapter position of this parent, read before any removal. The chained rows sit
                // after it, so removing them does not shift it. Example: a parent at list index 3
                // is adapter row 4, and its chain starts at adapter row 5, hence index + 1 below.
                int index = mValues.indexOf(message) + 1;

                if (chained != null) {
                    for (Message m : chained) {
                        m.expanded = false;
                        mValues.remove(m);
                    }
                    notifyItemRangeRemoved(index + 1, chained.size());
                }

                // When a chain was removed, the parent refresh waits 100 ms after the removal
                // notification. Otherwise it is still posted, with no delay.
                view.postDelayed(() -> {
                    notifyItemChanged(index);
                }, chained != null ? 100 : 0);


            }
        });

        btForward.setOnClickListener(v -> {
            mListener.onForward(message);
        });

        btReply.setOnClickListener(v -> {
            mListener.onReply(message);
        });


        // A non-first message is drawn as a continuation: the triangle shows, and a negative top
        // margin pulls the row up. Below list index 0 the divider height is also subtracted.
        // Example: density 2 and a 2 px divider give (int)(-2 - 10) = -12 px, while index 0 gets
        // -10 px.
        if (!message.firstMessage) {
            ivTriangle.setVisibility(View.VISIBLE);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int topMargin = (int) ((position > 0 ? -context.getResources().getDimension(R.dimen.divider_permission_height) : 0f)
                    - 5 * context.getResources().getDisplayMetrics().density);
            params.setMargins(0, topMargin, 0, 0);
            view.setLayoutParams(params);
        } else {
            // First messages must reset the margin, since a recycled row's params can still hold a
            // negative margin from an earlier bind.
            ivTriangle.setVisibility(View.GONE);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        }


        // The status dot marks messages that have no viewed timestamp.
        vDot.setVisibility(message.viewed == null ? View.VISIBLE : View.GONE);

        tvTitle.setText(message.title);

        String subtitle = message.subtitle;

        // For a top-level message that has chain text, the text is appended to the subtitle and
        // passed as the span target with the bold font; the rest uses the regular font.
        if (message.parentId == 0l && !TextUtils.isEmpty(message.chainedText)) {

            subtitle += " " + message.chainedText;

            ContextResourceHelper.spanText(context, tvSubtitle, subtitle, new String[]{message.chainedText},
                    "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Bold.ttf", 1f);

        } else {
            tvSubtitle.setText(subtitle);
        }

        int cool_grey = context.getResources().getColor(R.color.cool_grey);
        int slate = context.getResources().getColor(R.color.slate);

        // Only received messages that have been read are dimmed to cool grey. Unread received
        // messages and all sent messages use slate. The time label is grey on every received row.
        if (received) {

            tvAgo.setTextColor(cool_grey);

            if (message.viewed != null) {
                tvContentSubtitle.setTextColor(cool_grey);
                tvContentTitle.setTextColor(cool_grey);
                tvTitle.setTextColor(cool_grey);
                tvSubtitle.setTextColor(cool_grey);

            } else {
                tvContentSubtitle.setTextColor(slate);
                tvContentTitle.setTextColor(slate);
                tvTitle.setTextColor(slate);
                tvSubtitle.setTextColor(slate);
            }


        } else {
            tvContentSubtitle.setTextColor(slate);
            tvContentTitle.setTextColor(slate);
            tvTitle.setTextColor(slate);
            tvSubtitle.setTextColor(slate);

        }

        // The current user's id from the default preferences, 0 if none is stored. It is compared
        // with message.userId below.
        int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("id", 0);

        tvAgo.setVisibility(View.VISIBLE);
        tvAgo.setText(message.agoText);

        vgSentUsers.setVisibility(View.GONE);

        // Recipients are hidden only for received messages with at most one user. Sent messages
        // always show the block.
        vgSentUsers.setVisibility(received && message.users.size() <= 1 ? View.GONE : View.VISIBLE);


        // A follow-up by the current user inside a thread drops the avatar, the overlays and the
        // time, and shows the left line instead.
        if (!message.firstMessage && userId == message.userId) {
            vLeftLine.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);
            ivOverlay.setVisibility(View.GONE);
            tvOverlayText.setVisibility(View.GONE);
            tvAgo.setVisibility(View.GONE);

        } else {

            vLeftLine.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);

            // Read received messages get a faded avatar.
            if (received && message.viewed != null) {
                ivAvatar.setAlpha(0.6f);
            } else {
                ivAvatar.setAlpha(1f);
            }

            ivOverlay.setVisibility(View.GONE);
            tvOverlayText.setVisibility(View.GONE);
            tvAgo.setVisibility(View.VISIBLE);

            // Several recipients: the tinted overlay shows "+N" in bold, so three users give "+3".
            if (message.users.size() > 1) {
                ivOverlay.setVisibility(View.VISIBLE);
                ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]},
                        new int[]{ContextResourceHelper.getPrincipalColor(context)}));
                tvOverlayText.setVisibility(View.VISIBLE);
                tvOverlayText.setText("+" + String.valueOf(message.users.size()));
                tvOverlayText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf"));
            }

            // A chained count above one appends " · " and the localised count to whatever the
            // subtitle already holds, then spans from the middle dot to the end. The overlay is
            // reused with the chain icon and blank text, replacing any "+N" set above.
            if (message.parentId != null && message.numberOfChainedMessages > 1) {

                String sub = tvSubtitle.getText() + " \u00b7 " + String.format(context.getString(R.string.chained_messages), message.numberOfChainedMessages);

                tvSubtitle.setText(ContextResourceHelper.getSpannableString(context, sub, sub.substring(sub.indexOf("\u00b7"))));

                ivOverlay.setVisibility(View.VISIBLE);
                ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]},
                        new int[]{ContextResourceHelper.getPrincipalColor(context)}));
                tvOverlayText.setVisibility(View.VISIBLE);
                tvOverlayText.setText("");
                ivOverlayIcon.setImageResource(R.drawable.icon_chained_message);
                ivOverlayIcon.setVisibility(View.VISIBLE);
            }

        }

        // The expanded content header reads hour then date, joined by " - ".
        tvContentTitle.setText(String.format("%s - %s", message.createHour, message.createDate));
        tvContentSubtitle.setText(message.contentText);

        // Only the first avatar entry is used. A path starting with "/" is made absolute by
        // prefixing the server's base URL; other values go to Picasso unchanged.
        String url = message.avatar.get(0).url;

        if(url.startsWith("/")) {
            url = "https://manager.example" + url;
        }

        Picasso.get()
                .load(url)
                .error(R.drawable.staff_default_user)
                .placeholder(R.drawable.staff_default_user)
                .into(ivAvatar);

        ContextResourceHelper.preparePrincipalColorButton(context, (CustomButton) btForward);
        ContextResourceHelper.preparePrincipalColorButton(context, (CustomButton) btReply);


        // Rows are recycled, so old document views are cleared before the current message's
        // documents are added.
        vgDocuments.removeAllViews();

        if (message.documents.size() > 0) {
            vgDocuments.setVisibility(View.VISIBLE);
            for (Document document : message.documents) {
                addDocumentItem(vgDocuments, document);
            }
        } else {
            vgDocuments.setVisibility(View.GONE);
        }

        // Chained rows hide both buttons here and show their chain text on a separate line. The
        // sent-and-original rule below can still show forward.
        if (message.parentId != 0l) {
            btReply.setVisibility(View.GONE);
            btForward.setVisibility(View.GONE);
            tvChainedSubtitle.setText(message.chainedText);
            tvChainedSubtitle.setVisibility(View.VISIBLE);
        } else {
            tvChainedSubtitle.setVisibility(View.GONE);
        }


        // The button rules run in this order, and later ones win. Example: a received, expanded,
        // top-level first message gets nothing from this block, then gets reply from the next
        // block while forward stays hidden.
        if (message.firstMessage && received && !message.expanded) {
            btReply.setVisibility(View.VISIBLE);
        } else if (message.firstMessage && !received && !message.expanded) {
            btForward.setVisibility(View.VISIBLE);
        }

        // Every received top-level message offers reply and not forward. A sent message marked
        // original offers forward only, whatever was set before.
        if (received) {
            if (message.parentId == 0l) {
                btReply.setVisibility(View.VISIBLE);
                btForward.setVisibility(View.GONE);
            }
        } else {
            if (!received && message.original) {
                btReply.setVisibility(View.GONE);
                btForward.setVisibility(View.VISIBLE);
            }
        }


        // For a chained row that still shows its avatar and has chain text, the overlay switches
        // to a link glyph from the icon font. This overrides a "+N" or chained-count overlay set
        // earlier.
        if (message.parentId != 0l && ivAvatar.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(message.chainedText)) {

            ivOverlay.setVisibility(View.VISIBLE);
            ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]},
                    new int[]{ContextResourceHelper.getPrincipalColor(context)}));
            tvOverlayText.setVisibility(View.VISIBLE);
            tvOverlayText.setText(R.string.staff_icom_link);
            tvOverlayText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf"));
        }

        // Cleared on every bind, for the same recycling reason as the documents.
        vgSentUsersContainer.removeAllViews();

        // Recipients are listed for sent messages, or for received ones that went to several
        // users.
        if (!received || message.users.size() > 1) {

            ViewGroup usersLineView = null;

            int idx = 0;
            for (Message.MessageUser user : message.users) {

                // Two users per inflated row
                int p = idx % 2;

                // Even indexes start a fresh row and fill slot 1. Odd indexes fill slot 2 of the
                // row just added, making that slot visible. With three users, the second row only
                // gets slot 1 filled.
                if(p == 0) {
                    usersLineView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.la_item_customer_sent_users, null, false);
                    vgSentUsersContainer.addView(usersLineView);
                }
                else {
                    View avatarContainer = usersLineView.findViewById(R.id.la_customer_message_item_sent_user_avatar2);
                    avatarContainer.setVisibility(View.VISIBLE);
                }


                ImageView imageView = usersLineView.findViewById(p == 0 ? R.id.iv_customer_message_item_sent_user_avatar1 : R.id.iv_customer_message_item_sent_user_avatar2);
                TextView tvName = usersLineView.findViewById(p == 0 ? R.id.tv_customer_message_item_sent_user_name1 : R.id.tv_customer_message_item_sent_user_name2);

                // Same rule as the message avatar: a leading "/" gets the server base prefixed.
                String url1 = user.url;

                if(url1.startsWith("/")) {
                    url1 = "https://manager.example" + url1;
                }

                Picasso.get()
                        .load(url1)
                        .error(R.drawable.staff_default_user)
                        .placeholder(R.drawable.staff_default_user)
                        .into(imageView);

                tvName.setText(user.fullname);

                // Forwarded recipients get a principal-colour overlay with the resent icon.
                if (user.forwarded) {

                    RoundedImageView overlay = usersLineView.findViewById(p == 0 ? R.id.iv_customer_message_item_sent_user_overlay1 : R.id.iv_customer_message_item_sent_user_overlay2);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(context));

                    TextView tvOverlay = usersLineView.findViewById(p == 0 ? R.id.tv_customer_message_item_sent_user_overlay_icon1 : R.id.tv_customer_message_item_sent_user_overlay_icon2);
                    tvOverlay.setVisibility(View.VISIBLE);
                    tvOverlay.setText(R.string.messages_icon_resent);

                }

                // A recipient who has viewed the message gets a teal overlay with a tick. It runs
                // after the forwarded case, so it replaces that overlay when both hold.
                if (user.viewed != null) {

                    RoundedImageView overlay = usersLineView.findViewById(p == 0 ? R.id.iv_customer_message_item_sent_user_overlay1 : R.id.iv_customer_message_item_sent_user_overlay2);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));

                    TextView tvOverlay = usersLineView.findViewById(p == 0 ? R.id.tv_customer_message_item_sent_user_overlay_icon1 : R.id.tv_customer_message_item_sent_user_overlay_icon2);
                    tvOverlay.setText(R.string.room_app_icon_tick);
                    tvOverlay.setVisibility(View.VISIBLE);
                }

                idx++;
            }

        }



    }

    /**
     * received sets the initial mode. headerInfo must be non-null by the time the header binds,
     * because onBindViewHolder reads its fields directly.
     */
    public CustomerMessageAdapter(MessageAdapter.HeaderInfo headerInfo, List<Message> items, boolean received, OnMessageFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mReceived = received;
        mHeaderInfo = headerInfo;
    }

    @Override
    public int getItemViewType(int position) {

        if(position == 0) {
            return 0;
        }
        else {
            return 1;
        }

    }

    /**
     * One extra row for the header, so an empty list still shows it.
     */
    @Override
    public int getItemCount() {
        return mValues.size() +1;
    }


    /**
     * Takes an adapter position, so 0, the header, is not a valid argument.
     */
    public Message getItem(int position) {
        return mValues.get(position - 1);
    }


    public void add(Message message) {
        mValues.add(message);
        // After the add, the new message's list index is size - 1, which is adapter position size.
        notifyItemInserted(mValues.size());
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place, keeping the shared list. Null leaves the list empty. Because
     * the received mode changes for every row, the whole adapter is refreshed. mChained is left as
     * it is.
     */
    public void setList(List<Message> items, boolean isReceived) {
        mReceived = isReceived;
        mValues.clear();

        if (items != null) {
            mValues.addAll(items);
        }

        notifyDataSetChanged();

    }

    /**
     * Splices a chain in right after its parent. If there is more than one chained message, the
     * last one takes the parent's id as forwardId and the parent's forwardMessage. Example: a
     * parent at list index 3 gives parentPosition 4, which is both the list slot after the parent
     * and the parent's adapter row. Three items then land at list 4 to 6 and adapter rows 5 to 7,
     * hence notifyItemRangeInserted(5, 3). An empty list inserts and records nothing, but the
     * parent is still refreshed. If parent is absent, indexOf gives -1 and the chain goes to the
     * front.
     */
    public void setExpandedMessages(Message parent, List<Message> list) {
        if (list.size() > 1) {
            list.get(list.size() - 1).forwardId = parent.id;
            list.get(list.size() - 1).forwardMessage = parent.forwardMessage;
        }

        int parentPosition = mValues.indexOf(parent) +1;

        for (int i = 0; i < list.size(); i++) {
            mValues.add(parentPosition + i, list.get(i));
        }

        if (list.size() > 0) {
            mChained.put(parent.id, list);
            notifyItemRangeInserted(parentPosition + 1, list.size());
        }

        notifyItemChanged(parentPosition);

    }


    /**
     * Builds one document row and appends it to view, which is cast to ViewGroup. The Document is
     * stored as a tag on the row, and the click handler reads it back from there.
     */
    void addDocumentItem(View view, Document document) {

        Context context = view.getContext();
        ViewGroup documentElement = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_customer_message_document, null, false);
        ViewGroup ll = (ViewGroup) view;
        EditText tvTitle = (EditText) documentElement.findViewById(R.id.tv_item_customer_message_document_title);
        ImageView ivThb = documentElement.findViewById(R.id.iv_item_customer_message_document_thb);

        if (document != null) {

            documentElement.setTag(R.id.document, document);

            ivThb.setVisibility(View.VISIBLE);

            Picasso.get().load(document.thumbnail).fit().into(ivThb);

            TextView tvNote = documentElement.findViewById(R.id.tv_item_customer_message_document_note);
            tvNote.setTextColor(ContextResourceHelper.getPrincipalColor(context));

            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.slate));

            tvTitle.setText(document.name);

            // The kind label is chosen by substring of the MIME type, tested in this order. For
            // example, "application/pdf" gives the PDF label, and a type that matches none of them
            // gets an empty label.
            if (document.type.contains("image")) {
                tvNote.setText(R.string.image);
            } else if (document.type.contains("pdf")) {
                tvNote.setText(R.string.pdf);
            } else if (document.type.contains("audio")) {
                tvNote.setText(R.string.audio);
            } else if (document.type.contains("video")) {
                tvNote.setText(R.string.video);
            } else {
                tvNote.setText("");
            }
        }

        ivThb.setOnClickListener(view1 -> {

            Document item = (Document) documentElement.getTag(R.id.document);

            // URLs starting with http go to the listener to download and display. Anything else is
            // opened as a content URI and copied locally first.
            if (item.url.startsWith("http")) {

                mListener.downloadAndDisplayDocumentContent(item.url, item.type);

            } else {

                // The copy target is in the external cache, named by the current time in
                // milliseconds plus the extension MimeTypeMap gives for the type, so image/png
                // becomes <millis>.png. An unknown type yields the text null as the extension.
                File dst = new File(context.getExternalCacheDir(), String.format("%d.%s", System.currentTimeMillis(), MimeTypeMap.getSingleton().getExtensionFromMimeType(item.type)));
                // Each tap creates a fresh single-thread executor. The shutdown below lets the
                // queued copy finish, after which the thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper()); // UI Thread

                // The copy runs on a worker thread and the viewer is started back on the main
                // thread. A failed copy is only logged, and no viewer is started.
                executor.execute(() -> {
                    try {
                        IOUtils.copy(context.getContentResolver().openInputStream(Uri.parse(item.url)), new FileOutputStream(dst));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    handler.post(() -> {

                        String mime = item.type;

                        // FileProvider turns the cache file into a content URI under the app's
                        // provider authority, and the read-grant flag lets the receiving viewer
                        // open it.
                        Uri uri = FileProvider.getUriForFile(context, "com.ellarix.larcosta", dst);

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        viewIntent.setDataAndType(uri, mime);
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The viewer starts only when some activity can handle the intent.
                        // Otherwise a long toast tells the user that no app supports the content.
                        if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(viewIntent);
                        } else {
                            Toast.makeText(context, "No hay ninguna app que soporte este tipo de contenido", Toast.LENGTH_LONG).show();
                        }
                    });
                });
                executor.shutdown();

            }
        });

        ll.addView(documentElement);

    }


    /**
     * Caches the views of a message row, but bindMessage looks them up again on itemView.
     * onBindViewHolder uses only mTvTitle and item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final View mIvTriangle;
        public final TextView mTvTitle;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        public final RoundedImageView mIvOverlay;
        public final TextView mTvAgo;
        public final View mVDot;
        public final Button mBtForward;
        public final Button mBtReply;
        public final View mVContent;
        public final TextView mTvContentTitle;
        public final TextView mTvContentSubtitle;
        public final ViewGroup mVgDocuments;
        public final ViewGroup mVgSentUsers;
        public final TextView mTvOverlayText;
        public final View mVLeftLine;
        /**
         * The message last bound to this holder.
         */
        public Message item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIvTriangle = view.findViewById(R.id.iv_item_customer_message_chained_triangle);
            mTvTitle = view.findViewById(R.id.tv_customer_message_item_title);
            mTvSubtitle = view.findViewById(R.id.tv_customer_message_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_customer_message_item_avatar);
            mIvOverlay = view.findViewById(R.id.iv_customer_message_item_overlay);
            mTvAgo = view.findViewById(R.id.tv_customer_message_item_ago);
            mVDot = view.findViewById(R.id.iv_customer_message_item_status_indicator);
            mBtForward = view.findViewById(R.id.bt_customer_message_item_forward);
            mBtReply = view.findViewById(R.id.bt_customer_message_item_reply);
            mVContent = view.findViewById(R.id.la_customer_message_item_content);
            mTvContentTitle = view.findViewById(R.id.tv_customer_message_item_content_title);
            mTvContentSubtitle = view.findViewById(R.id.tv_customer_message_item_content_subtitle);
            mVgDocuments = view.findViewById(R.id.la_customer_message_item_documents);
            mVgSentUsers = view.findViewById(R.id.la_customer_message_item_sent_users);
            mTvOverlayText = view.findViewById(R.id.tv_customer_message_item_overlay_text);
            mVLeftLine = view.findViewById(R.id.v_customer_message_item_left_line);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }

    }

    /**
     * Holds the header's views. onBindViewHolder uses the arrow, the filter title, the header area
     * and the new-message button.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public TextView mTvArrow;
        public TextView mTvFilter;
        public ViewGroup mVgHeader;
        public CustomButton mBtNewMessage;
        public ViewGroup mVgSelector;

        public HeaderViewHolder(View view) {

            super(view);
            mView = view;

            mBtNewMessage = view.findViewById(R.id.bt_customer_messages_new);
            mVgSelector = view.findViewById(R.id.la_customer_messages_filter_seletector);
            mVgHeader = view.findViewById(R.id.la_customer_messages_header);
            mTvFilter = view.findViewById(R.id.tv_customer_messages_filter);
            mTvArrow = view.findViewById(R.id.tv_customer_messages_arrow);
        }

    }

}
