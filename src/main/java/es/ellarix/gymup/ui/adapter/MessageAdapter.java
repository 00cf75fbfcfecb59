/*
 * Shows a header row followed by a list of messages in a RecyclerView, and passes clicks and
 * paging events to OnMessageFragmentInteractionListener. Adapter position 0 is always the header,
 * and message index i appears at adapter position i + 1, so every notify call adds one to a list
 * index. Clicking a message row expands it, marks it viewed on the server and asks the listener to
 * expand it. setExpandedMessages then inserts the chained replies under the parent and records
 * them in mChained. Clicking an expanded row removes those replies again. The mReceived flag, set
 * in the constructor or by setList, changes colours, buttons and recipient rows in bindMessage.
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
 * {@link RecyclerView.Adapter} that displays a header followed by a list of {@link Message}s and
 * reports interactions to the {@link OnMessageFragmentInteractionListener}.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // The items to display in your RecyclerView
    private final List<Message> mValues;
    /**
     * Title and collapsed state of the filter header at adapter position 0; replacing it through
     * setHeaderInfo rebinds that row.
     */
    private HeaderInfo mHeaderInfo;
    private final OnMessageFragmentInteractionListener mListener;
    /**
     * True when the list shows received messages rather than sent ones; bindMessage uses it for
     * text colours, reply or forward buttons and whether recipients are listed.
     */
    private boolean mReceived;
    /**
     * Maps a parent message id to the chained messages inserted right after it in mValues;
     * setExpandedMessages fills an entry and a collapse click removes it, so the same messages can
     * be taken out of the list again.
     */
    private HashMap<Long,List<Message>> mChained = new HashMap<>();

    /**
     * The given list is kept as the backing list, not copied, so add, clear, setList and chain
     * expansion also change the caller's list.
     */
    public MessageAdapter(HeaderInfo headerInfo,
                          List<Message> items, boolean received,
                          OnMessageFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mReceived = received;
        mHeaderInfo = headerInfo;
    }

    public HeaderInfo getHeaderInfo() {
        return mHeaderInfo;
    }

    /**
     * Item 0 is the header, so notifying position 0 rebinds only the filter title and arrow.
     */
    public void setHeaderInfo(HeaderInfo headerInfo) {
        mHeaderInfo = headerInfo;
        notifyItemChanged(0);
    }

    /**
     * View type 0 is the header and 1 is a message row; onCreateViewHolder and onBindViewHolder
     * branch on these same two values.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_messages, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int realPosition) {

        if (holder.getItemViewType() == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            View headerFilter = headerHolder.mVgHeader;
            CustomButton btNewMessage = headerHolder.mBtNewMessage;
            TextView tvFilter = headerHolder.mTvFilter;

            // The arrow points one way when collapsed (0 degrees) and is flipped 180 degrees when
            // expanded.
            headerHolder.mTvArrow.setRotation(mHeaderInfo.collapsed ? 0 : 180);
            tvFilter.setText(mHeaderInfo.title);

            // The click does not change mHeaderInfo itself; the listener is told the requested
            // direction and is expected to call setHeaderInfo with the new state.
            headerFilter.setOnClickListener(view -> {
                if (mHeaderInfo.collapsed) {
                    mListener.onUnCollapseFilter();
                } else {
                    mListener.onCollapseFilter();
                }
            });

            ContextResourceHelper.prepareIconPrincipalColorButton(holder.itemView.getContext(), btNewMessage);
            btNewMessage.setOnClickListener(view -> mListener.onNewMessageClick());

        } else {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Removes the header offset, so adapter position 1 reads mValues index 0.
            int position = realPosition - 1;

            Message item = mValues.get(position);
            boolean received = mReceived;
            viewHolder.item = item;
            viewHolder.mTvTitle.setText(item.title);
            bindMessage((ViewGroup) viewHolder.itemView, item, received, position, viewHolder.itemView.getContext());

            // Fires each time the final message is bound, including on rebinds, so the listener
            // may receive this event more than once for the same list.
            if (position == mValues.size() - 1) {
                mListener.onLastItemReached();
            }
        }
    }

    /**
     * Fills one message row from item and attaches its click handlers. Because rows are recycled,
     * every view whose state depends on the message is set on each call, and later rules below
     * overwrite earlier ones: the order of the overlay and button blocks decides what is finally
     * shown. position is the index in mValues, not the adapter position. The views are looked up
     * by id again instead of coming from the ViewHolder fields.
     */
    public void bindMessage(final ViewGroup vgMessage, final Message item,
                            boolean received, final int position, final Context context) {
        TextView tvProfile = vgMessage.findViewById(R.id.tv_item_message_profile_customer);
        tvProfile.setVisibility(item.profile == 1 ? View.VISIBLE : View.GONE);
        tvProfile.setTextColor(ContextResourceHelper.getPrincipalColor(context));

        final ImageView ivTriangle = vgMessage.findViewById(R.id.iv_item_message_chained_triangle);
        final TextView tvTitle = vgMessage.findViewById(R.id.tv_message_item_title);
        final TextView tvSubtitle = vgMessage.findViewById(R.id.tv_message_item_subtitle);
        final ImageView ivAvatar = vgMessage.findViewById(R.id.iv_message_item_avatar);
        final AppCompatImageView ivOverlay = vgMessage.findViewById(R.id.iv_message_item_overlay);
        final TextView tvAgo = vgMessage.findViewById(R.id.tv_message_item_ago);
        final ImageView vDot = vgMessage.findViewById(R.id.iv_message_item_status_indicator);
        final Button btForward = vgMessage.findViewById(R.id.bt_message_item_forward);
        final Button btReply = vgMessage.findViewById(R.id.bt_message_item_reply);
        final View vContent = vgMessage.findViewById(R.id.la_message_item_content);
        final TextView tvContentTitle = vgMessage.findViewById(R.id.tv_message_item_content_title);
        final TextView tvContentSubtitle = vgMessage.findViewById(R.id.tv_message_item_content_subtitle);
        final ViewGroup vgDocuments = vgMessage.findViewById(R.id.la_message_item_documents);
        final ViewGroup vgSentUsers = vgMessage.findViewById(R.id.la_message_item_sent_users);
        final ViewGroup vgSentUsersContainer = vgMessage.findViewById(R.id.la_message_item_sent_users_container);
        final TextView tvOverlayText = vgMessage.findViewById(R.id.tv_message_item_overlay_text);
        final ImageView ivOverlayIcon = vgMessage.findViewById(R.id.iv_message_item_overlay_icon);
        final TextView tvChainedSubtitle = vgMessage.findViewById(R.id.tv_message_item_chained_subtitle);
        final View vLeftLine = vgMessage.findViewById(R.id.v_message_item_left_line);

        // Resets recycled state first; the reply and forward buttons start hidden and are switched
        // on only by the rules further down.
        ivOverlayIcon.setVisibility(View.GONE);
        tvOverlayText.setText("");
        vContent.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
        btReply.setVisibility(View.GONE);
        btForward.setVisibility(View.GONE);

        // Toggles the row. Collapsing hides the content and removes any chained messages that
        // setExpandedMessages added below this item. Expanding marks the item expanded and hands
        // it to the listener.
        vgMessage.setOnClickListener(v -> {
            // The visibility check also catches a row whose content is showing even though
            // item.expanded is false.
            if (item.expanded || vContent.getVisibility() == View.VISIBLE) {
                item.expanded = false;
                vContent.setVisibility(View.GONE);

                // The entry is removed from the map before the messages are removed from the list,
                // so a second collapse finds nothing left to remove.
                List<Message> chainedMessages = mChained.remove(item.id);
                // indexOf + 1 is this item's adapter position; for example, the item at index 4
                // sits at adapter position 5 and its chained messages start at position 6.
                int offset = mValues.indexOf(item) + 1;

                if (chainedMessages != null) {
                    for (Message m : chainedMessages) {
                        m.expanded = false;
                        mValues.remove(m);
                    }
                    // The chained messages follow the parent directly, so they occupy adapter
                    // positions offset + 1 to offset + size.
                    notifyItemRangeRemoved(offset + 1, chainedMessages.size());
                }

                // When rows were removed, the parent's own rebind is delayed 100 ms after the
                // removal is notified; otherwise it runs at once.
                vgMessage.postDelayed(() -> notifyItemChanged(offset),
                        chainedMessages != null ? 100 : 0);
            } else {
                // The viewed request is sent only for unread items. The local viewed value is
                // written in the success callback, so a failed request leaves the item unread and
                // the next expand sends the request again.
                if (item.viewed == null) {
                    new HttpClient(new HttpClient.HttpClientListener() {
                        @Override
                        public void requestDidStart() {

                        }

                        @Override
                        public void requestDidFinishOK(String data) {
                            // The viewed timestamp is set one second after the request succeeds.
                            // The item is not rebound here, so the unread dot changes only when
                            // the row is bound again.
                            vgMessage.postDelayed(() -> {
                                item.viewed = String.valueOf(System.currentTimeMillis());
                            }, 1000);
                        }

                        @Override
                        public void requestDidFailed(String detail) {

                        }

                        @Override
                        public boolean shouldAbort() {
                            return false;
                        }
                    }).viewed(item.id);
                }
                // Only the model is marked expanded here; the content view becomes visible when
                // the row is rebound with item.expanded true.
                item.expanded = true;
                mListener.onExpandMessage(item);
            }
        });

        btForward.setOnClickListener(view -> mListener.onForward(item));
        btReply.setOnClickListener(view -> mListener.onReply(item));

        // A message that is not first in its chain is drawn as a continuation: the triangle is
        // shown and the row is pulled upward to overlap the row above.
        if (!item.firstMessage) {
            ivTriangle.setVisibility(View.VISIBLE);
            RecyclerView.LayoutParams rowLayoutParams = (RecyclerView.LayoutParams) vgMessage.getLayoutParams();
            // The top margin is the negative divider height (except at index 0) minus 5 dp
            // converted to pixels; at density 2 this subtracts a further 10 px.
            float margin = position > 0 ? -context.getResources().getDimension(R.dimen.divider_permission_height) : 0;//dimensión del margen superior separador
            rowLayoutParams.setMargins(0, (int) (margin - 5 * (context.getResources().getDisplayMetrics().density)), 0, 0);
            vgMessage.setLayoutParams(rowLayoutParams);
        } else {
            ivTriangle.setVisibility(View.GONE);
            RecyclerView.LayoutParams rowLayoutParams = (RecyclerView.LayoutParams) vgMessage.getLayoutParams();
            rowLayoutParams.setMargins(0, 0, 0, 0);
            vgMessage.setLayoutParams(rowLayoutParams);
        }

        // The dot marks unread messages: it is visible while item.viewed is still null.
        vDot.setVisibility(item.viewed == null ? View.VISIBLE : View.GONE);
        tvTitle.setText(item.title);
        String subtitle = item.subtitle;
        // Top-level messages with chained text get that text appended to the subtitle, and the
        // span helper is given the chained part so it is set in the second font.
        if (item.parentId == 0 && !TextUtils.isEmpty(item.chainedText)) {
            subtitle += " " + item.chainedText;
            ContextResourceHelper.spanText(context, tvSubtitle,
                    subtitle, new String[]{item.chainedText},
                    "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Bold.ttf", 1);
        } else {
            tvSubtitle.setText(subtitle);
        }

        // Named blue, but this is the slate colour; it is used for unread received messages and
        // for all sent messages, while read received messages are greyed out.
        int gray = context.getResources().getColor(R.color.cool_grey);
        int blue = context.getResources().getColor(R.color.slate);

        if (received) {
            tvAgo.setTextColor(gray);
            if (item.viewed != null) {
                tvContentSubtitle.setTextColor(gray);
                tvContentTitle.setTextColor(gray);
                tvTitle.setTextColor(gray);
                tvSubtitle.setTextColor(gray);
            } else {
                tvContentSubtitle.setTextColor(blue);
                tvContentTitle.setTextColor(blue);
                tvTitle.setTextColor(blue);
                tvSubtitle.setTextColor(blue);
            }

        } else {
            tvContentSubtitle.setTextColor(blue);
            tvContentTitle.setTextColor(blue);
            tvTitle.setTextColor(blue);
            tvSubtitle.setTextColor(blue);
        }

        // The current user's id is read from default shared preferences, with 0 when it is not
        // stored; it is compared with the message author below.
        int id = PreferenceManager.getDefaultSharedPreferences(context).getInt("id", 0);

        tvAgo.setVisibility(View.VISIBLE);
        tvAgo.setText(item.agoText);
        vgSentUsers.setVisibility(View.GONE);

        // Received messages list recipients only when there is more than one recipient; sent
        // messages always show the recipients section.
        boolean showSentUsers = received ? item.users.size() > 1 : true;
        vgSentUsers.setVisibility(showSentUsers ? View.VISIBLE : View.GONE);

        // A continuation message written by the current user shows only a left line, with no
        // avatar, overlay or time.
        if (!item.firstMessage && id == item.userId) {
            vLeftLine.setVisibility(View.VISIBLE);
            ivAvatar.setVisibility(View.GONE);
            ivOverlay.setVisibility(View.GONE);
            tvOverlayText.setVisibility(View.GONE);
            tvAgo.setVisibility(View.GONE);

        } else {
            vLeftLine.setVisibility(View.GONE);
            ivAvatar.setVisibility(View.VISIBLE);
            if (received && item.viewed != null) {
                ivAvatar.setAlpha(0.6f);
            } else {
                ivAvatar.setAlpha(1.0f);
            }
            ivOverlay.setVisibility(View.GONE);
            tvOverlayText.setVisibility(View.GONE);
            tvAgo.setVisibility(View.VISIBLE);
            // With several recipients the overlay shows a count, for example "+3" for three users.
            if (item.users.size() > 1) {
                ivOverlay.setVisibility(View.VISIBLE);
                ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}},
                        new int[]{ContextResourceHelper.getPrincipalColor(context)}));
                tvOverlayText.setVisibility(View.VISIBLE);
                tvOverlayText.setText("+" + String.valueOf(item.users.size()));
                tvOverlayText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Bold.ttf"));
            }

            // A message with more than one chained message gets the count appended after a middle
            // dot, and the text from the dot onward is styled separately. The overlay then shows
            // the chained icon instead of the user count.
            if (item.parentId != null && item.numberOfChainedMessages > 1) {
                String subtitleX = tvSubtitle.getText() + " · " + String.format(context.getString(R.string.chained_messages), item.numberOfChainedMessages);

                tvSubtitle.setText(ContextResourceHelper.getSpannableString(context,
                        subtitleX,
                        subtitleX.substring(subtitleX.indexOf("·"))));
                ivOverlay.setVisibility(View.VISIBLE);
                ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}},
                        new int[]{ContextResourceHelper.getPrincipalColor(context)}));
                tvOverlayText.setVisibility(View.VISIBLE);
                tvOverlayText.setText("");
                ivOverlayIcon.setImageResource(R.drawable.icon_chained_message);
                ivOverlayIcon.setVisibility(View.VISIBLE);
            }
        }

        // The content heading is the creation hour and date joined by a dash, for example "10:30 -
        // 12/04".
        tvContentTitle.setText(String.format("%s - %s", item.createHour, item.createDate));
        tvContentSubtitle.setText(item.contentText);
        // The first avatar entry is read directly, so item.avatar must contain at least one
        // element.
        String avatar = item.avatar.get(0).url;

        // A relative path that starts with a slash is turned into an absolute URL by prefixing the
        // fixed back-office host; other values are loaded as given.
        if (avatar.startsWith("/")) {
            avatar = "https://backoffice.example" + avatar;
        }

        Picasso.get().load(avatar)
                .error(R.drawable.staff_default_user)
                .placeholder(R.drawable.staff_default_user)
                .into(ivAvatar);

        ContextResourceHelper.preparePrincipalColorButton(context, (CustomButton) btForward);
        ContextResourceHelper.preparePrincipalColorButton(context, (CustomButton) btReply);

        // The document list is rebuilt from scratch because a recycled row may still hold another
        // message's documents.
        vgDocuments.removeAllViews();

        if (item.documents.size() > 0) {
            vgDocuments.setVisibility(View.VISIBLE);

            for (Document d : item.documents) {
                addDocumentItem(vgDocuments, d);
            }
        } else {
            vgDocuments.setVisibility(View.GONE);
        }

        // Chained messages (parentId other than 0) never show reply or forward here and show their
        // chained text on its own line; the rules below can still turn reply on again for received
        // top-level messages only.
        if (item.parentId != 0) {
            btReply.setVisibility(View.GONE);
            btForward.setVisibility(View.GONE);
            tvChainedSubtitle.setText(item.chainedText);
            tvChainedSubtitle.setVisibility(View.VISIBLE);
        } else {
            tvChainedSubtitle.setVisibility(View.GONE);
        }

        // For an unexpanded first message: received shows Reply, sent shows Forward.
        if (item.firstMessage && received && !item.expanded) {
            btReply.setVisibility(View.VISIBLE);
        } else if (item.firstMessage && !received && !item.expanded) {
            btForward.setVisibility(View.VISIBLE);
        }

        // These rules run last and override the ones above: a received top-level message always
        // offers only Reply, and a sent original message offers only Forward.
        if (received) {
            if (item.parentId == 0) {
                btReply.setVisibility(View.VISIBLE);
                btForward.setVisibility(View.GONE);
            }
        } else {
            if (!received && item.original) {
                btReply.setVisibility(View.GONE);
                btForward.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the count and chained-icon overlays, so a chained message with an avatar and
        // chained text finally shows a link glyph drawn with the icon font.
        if (item.parentId != 0 && ivAvatar.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(item.chainedText)) {
            ivOverlay.setVisibility(View.VISIBLE);
            ivOverlay.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}},
                    new int[]{ContextResourceHelper.getPrincipalColor(context)}));
            tvOverlayText.setVisibility(View.VISIBLE);
            tvOverlayText.setText(R.string.staff_icom_link);
            tvOverlayText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf"));

        }

        // Recipient rows are rebuilt on each bind; the condition matches showSentUsers above, so
        // rows are added only when the section is visible.
        vgSentUsersContainer.removeAllViews();

        if (!received || item.users.size() > 1) {
            ViewGroup vgItem = null;
            int count = 0;

            // Sent users are laid out two per row
            for (Message.MessageUser user : item.users) {
                // Even counts inflate a new row and fill slot 1, odd counts reveal slot 2 of the
                // current row; three users give two rows, the second with only slot 1 filled.
                if (count % 2 == 0) {
                    vgItem = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.la_item_sent_users, null, false);
                    vgSentUsersContainer.addView(vgItem);
                } else {
                    View vgItem2 = vgItem.findViewById(R.id.la_message_item_sent_user_avatar2);
                    vgItem2.setVisibility(View.VISIBLE);
                }

                ImageView ivItemAvatar = vgItem.findViewById(count % 2 == 0 ? R.id.iv_message_item_sent_user_avatar1 : R.id.iv_message_item_sent_user_avatar2);
                TextView tvItemName = vgItem.findViewById(count % 2 == 0 ? R.id.tv_message_item_sent_user_name1 : R.id.tv_message_item_sent_user_name2);

                avatar = user.url;

                if (avatar.startsWith("/")) {
                    avatar = "https://backoffice.example" + avatar;
                }

                Picasso.get().load(avatar)
                        .error(R.drawable.staff_default_user)
                        .placeholder(R.drawable.staff_default_user)
                        .into(ivItemAvatar);
                tvItemName.setText(user.fullname);

                // A forwarded recipient gets an overlay in the principal colour with the resent
                // icon.
                if (user.forwarded) {
                    RoundedImageView ivItemAvatarOverlay = vgItem.findViewById(count % 2 == 0 ? R.id.iv_message_item_sent_user_overlay1 : R.id.iv_message_item_sent_user_overlay2);
                    ivItemAvatarOverlay.setVisibility(View.VISIBLE);
                    ivItemAvatarOverlay.setBackgroundTintList(ContextResourceHelper.getPrincipalColorStateList(context));

                    TextView tvItemAvatarOverlayText = vgItem.findViewById(count % 2 == 0 ? R.id.tv_message_item_sent_user_overlay_icon1 : R.id.tv_message_item_sent_user_overlay_icon2);
                    tvItemAvatarOverlayText.setVisibility(View.VISIBLE);
                    tvItemAvatarOverlayText.setText(R.string.messages_icon_resent);
                }

                // This runs after the forwarded block and uses the same overlay views, so a
                // recipient who has viewed the message shows a teal tick even if it was also
                // forwarded.
                if (user.viewed != null) {
                    RoundedImageView ivItemAvatarOverlay = vgItem.findViewById(count % 2 == 0 ? R.id.iv_message_item_sent_user_overlay1 : R.id.iv_message_item_sent_user_overlay2);
                    ivItemAvatarOverlay.setVisibility(View.VISIBLE);
                    ivItemAvatarOverlay.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));

                    TextView tvItemAvatarOverlayText = vgItem.findViewById(count % 2 == 0 ? R.id.tv_message_item_sent_user_overlay_icon1 : R.id.tv_message_item_sent_user_overlay_icon2);
                    tvItemAvatarOverlayText.setText(R.string.room_app_icon_tick);
                    tvItemAvatarOverlayText.setVisibility(View.VISIBLE);
                }
                count++;
            }
        }
    }

    /**
     * One extra item for the header row, so an empty message list still shows the header.
     */
    @Override
    public int getItemCount() {
        return mValues.size() + 1;
    }

    /**
     * Takes an adapter position, not a list index: getItem(1) returns the first message.
     */
    public Message getItem(int position) {
        return mValues.get(position - 1);
    }

    /**
     * After the add, the list size equals the new message's adapter position; with two messages,
     * the third goes to index 2 and adapter position 3.
     */
    public void add(Message message) {
        mValues.add(message);
        notifyItemInserted(mValues.size());
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Changes the received flag and replaces the contents of the backing list in place; a null
     * list leaves it empty, so only the header is shown.
     */
    public void setList(List<Message> list, boolean received) {
        this.mReceived = received;
        mValues.clear();

        if (list != null) {
            mValues.addAll(list);
        }

        notifyDataSetChanged();
    }

    /**
     * Inserts a parent's chained messages directly after it and remembers them in mChained so a
     * later collapse can remove them.
     */
    public void setExpandedMessages(Message parent, List<Message> data) {
        // When there are at least two chained messages, the last one is given the parent's id as
        // forwardId and the parent's forward message.
        if (data.size() > 1) {
            data.get(data.size() - 1).forwardId = parent.id;
            data.get(data.size() - 1).forwardMessage = parent.forwardMessage;
        }
        // initialOffset is the parent's list index; offset is both the index of the first inserted
        // message and the parent's adapter position.
        int initialOffset = mValues.indexOf(parent);
        int offset = initialOffset + 1;

        // The messages are inserted in order at consecutive indices: a parent at index 4 gets its
        // chain at indices 5, 6 and so on.
        for (int x = 0; x < data.size(); x++) {
            mValues.add(offset + x, data.get(x));
        }

        // Inserted list indices offset onward appear at adapter positions offset + 1 onward; an
        // empty chain records nothing in the map.
        if (data.size() > 0) {
            mChained.put(parent.id, data);
            notifyItemRangeInserted(offset + 1, data.size());
        }
        // Rebinds the parent row, which is at adapter position offset.
        notifyItemChanged(offset);
    }

    /**
     * Inflates one document row into the given container, fills it from document and stores the
     * document as a view tag so the click handler reads it back.
     */
    void addDocumentItem(View v, Document document) {
        final Context context = v.getContext();
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_message_document, null, false);
        ViewGroup rootView = (ViewGroup) v;
        EditText tvTitle = viewGroup.findViewById(R.id.tv_item_message_document_title);
        ImageView ivThumbnail = viewGroup.findViewById(R.id.iv_item_message_document_thb);
        if (document != null) {
            viewGroup.setTag(R.id.document, document);
            ivThumbnail.setVisibility(View.VISIBLE);
            Picasso.get().load(document.thumbnail).fit().into(ivThumbnail);
            TextView tvNote = viewGroup.findViewById(R.id.tv_item_message_document_note);
            tvNote.setTextColor(ContextResourceHelper.getPrincipalColor(context));

            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.slate));
            tvTitle.setText(document.name);

            tvNote.setText("");

            // The MIME type is matched by substring in this order, so "application/pdf" shows the
            // PDF label and an unknown type leaves the note empty.
            if (document != null && document.type != null) {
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
        }

        // The click handler reads the tagged document. Remote URLs starting with http are passed
        // to the listener; any other URI is copied to a cache file and opened with an external
        // viewer.
        ivThumbnail.setOnClickListener(view -> {
            Document d = (Document) viewGroup.getTag(R.id.document);
            if (d.url.startsWith("http")) {
                mListener.downloadAndDisplayDocumentContent(d.url, d.type);
            } else {
                // Local content is copied to the cache so it can be shared through the FileProvider
                final File out = new File(context.getExternalCacheDir(), String.format("%d.%s",
                        System.currentTimeMillis(),
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(d.type)));

                // The copy runs on a new single-thread executor so the read and write happen off
                // the main thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    // If the copy fails, the stack trace is printed and the method returns, so no
                    // viewer is opened.
                    try {
                        IOUtils.copy(context.getContentResolver().openInputStream(Uri.parse(d.url)),
                                new FileOutputStream(out));

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Building the URI and starting the activity are posted back to the main
                    // looper.
                    handler.post(() -> {
                        String mimeType = d.type;
                        String authorities = "com.ellarix.larcosta";
                        // FileProvider.getUriForFile needs a provider registered under this
                        // authority whose paths include the external cache directory; otherwise it
                        // throws.
                        Uri uri = FileProvider.getUriForFile(context, authorities, out);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The activity is started only if some app can handle the intent;
                        // otherwise a toast says no app supports this content type.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);

                        } else {
                            Toast.makeText(context, "No hay ninguna app que soporte este tipo de contenido", Toast.LENGTH_LONG).show();
                        }
                    });
                });
                // shutdown lets the already submitted copy finish and then ends the thread, since
                // the executor is used for this single task.
                executor.shutdown();
            }
        });
        rootView.addView(viewGroup);
    }


    /**
     * Holds the views of one message row; onBindViewHolder uses only mTvTitle and item, while
     * bindMessage looks the views up again by id.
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
        public final TextView mTvOverlayText;
        public final ViewGroup mVgDocuments;
        public final ViewGroup mVgSentUsers;
        public final View mVLeftLine;
        public final TextView mTvProfileCustomer;
        public Message item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvProfileCustomer = view.findViewById(R.id.tv_item_message_profile_customer);
            mIvTriangle = view.findViewById(R.id.iv_item_message_chained_triangle);
            mTvTitle = view.findViewById(R.id.tv_message_item_title);
            mTvSubtitle = view.findViewById(R.id.tv_message_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_message_item_avatar);
            mIvOverlay = view.findViewById(R.id.iv_message_item_overlay);
            mTvAgo = view.findViewById(R.id.tv_message_item_ago);
            mVDot = view.findViewById(R.id.iv_message_item_status_indicator);
            mBtForward = view.findViewById(R.id.bt_message_item_forward);
            mBtReply = view.findViewById(R.id.bt_message_item_reply);
            mVContent = view.findViewById(R.id.la_message_item_content);
            mTvContentTitle = view.findViewById(R.id.tv_message_item_content_title);
            mTvContentSubtitle = view.findViewById(R.id.tv_message_item_content_subtitle);
            mVgDocuments = view.findViewById(R.id.la_message_item_documents);
            mVgSentUsers = view.findViewById(R.id.la_message_item_sent_users);
            mTvOverlayText = view.findViewById(R.id.tv_message_item_overlay_text);
            mVLeftLine = view.findViewById(R.id.v_message_item_left_line);
        }

        /**
         * Adds the current subtitle text to the default description for debugging output.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }

    /**
     * Holds the header's views; the click listener goes on mVgHeader, so the whole header toggles
     * the filter.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CustomButton mBtNewMessage;
        public ViewGroup mVgSelector;
        public ViewGroup mVgHeader;
        public TextView mTvFilter;
        public TextView mTvArrow;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mBtNewMessage = view.findViewById(R.id.bt_messages_new);
            mVgSelector = view.findViewById(R.id.la_messages_filter_seletector);
            mVgHeader = view.findViewById(R.id.la_messages_header);
            mTvFilter = view.findViewById(R.id.tv_messages_filter);
            mTvArrow = view.findViewById(R.id.tv_messages_arrow);
        }
    }

    /**
     * Model for the header: title is the filter label, collapsed sets the arrow rotation and which
     * listener callback a click sends.
     */
    public static class HeaderInfo {
        public String title;
        public boolean collapsed;
    }
}
