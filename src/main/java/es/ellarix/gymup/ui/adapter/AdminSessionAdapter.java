/*
 * Drives a RecyclerView of an admin's session schedule. Position 0 is always a filter header with
 * a day/week toggle, a date range picker, room and business selectors and a search box; after it
 * come day headers, session cards or an empty-state placeholder, chosen per item in
 * getItemViewType and inflated in onCreateViewHolder. Every header action goes to the
 * OnAdminSessionsFragmentInteractionListener, which does the filtering and hands back rows through
 * setList, add or clear. Each session card inflates one row per Session.Slot in bindSlot, which
 * works out booking state, finished state and conflict badges from the slot and its parent
 * session.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the list it is given by reference, so add and clear change the caller's list in place, and
 * setList swaps in another instance.
 */
public class AdminSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives every header, picker and slot action. It is used without a null check, so it must
	 * be non-null before the first bind.
	 */
	private final OnAdminSessionsFragmentInteractionListener mListener;
	/**
	 * Rows in display order. Index 0 must be the filter-header item, because onBindViewHolder
	 * casts the holder at position 0 without checking the item.
	 */
	private List<SessionAdapterItem> mValues;
	/**
	 * Screen X of the header's calendar icon. It stays 0 until a header bind has run its posted
	 * measurement, and each later header bind updates it.
	 */
	private int calendarMarginLeft = 0;

	public AdminSessionAdapter(List<SessionAdapterItem> items, OnAdminSessionsFragmentInteractionListener listener) {
		mValues = items;
		mListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType values come from getItemViewType: 0 is a session card, 1 a day header and 4 the
		// empty placeholder. Any other value, which is 2 for position 0, falls through to the
		// filter header.
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_admin_sessions_session, parent, false);
			return new SessionViewHolder(view);
		}
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_admin_sessions_day_header, parent, false);
			return new HeaderViewHolder(view);
		}
		if (viewType == 4) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.la_admin_sessions_no_sessions, parent, false);
			return new EmptyViewHolder(view);
		}
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_admin_sessions_header, parent, false);
		return new FilterHeaderViewHolder(view);
	}
	/**
	 * Returns the last measured X of the calendar icon, or 0 if the header has not been laid out
	 * since it was bound.
	 */
	public int getCalendarMarginLeft() {
		return calendarMarginLeft;
	}
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		Context context = holder.itemView.getContext();
		final SessionAdapterItem item = mValues.get(position);
		// Position 0 is matched to FilterHeaderViewHolder because getItemViewType returns 2 there
		// and onCreateViewHolder builds that holder for it.
		if (position == 0) {
			FilterHeaderViewHolder viewHolder = (FilterHeaderViewHolder) holder;
			// Posting defers the measurement until after layout, when getLocationOnScreen reports
			// the icon's real position. Read during bind, it would reflect the view before it was
			// placed.
			holder.itemView.post(() -> {
				View calendarPickerCalendarIcon = holder.itemView.findViewById(R.id.tv_calendar_picker_calendar_icon);
				/* Calculate margin left */
				int[] location = new int[2];
				calendarPickerCalendarIcon.getLocationOnScreen(location);
				calendarMarginLeft = location[0]; // X-coordinate on screen
			});
			viewHolder.mTvBusiness.setText(item.business);
			// The arrow reflects item.mBusinessUnCollapsed. mTvBusinessArrow is declared as a
			// plain View, so it is cast to set its text.
			if (item.mBusinessUnCollapsed) {
				((TextView) viewHolder.mTvBusinessArrow).setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
			} else {
				((TextView) viewHolder.mTvBusinessArrow).setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
			}
			holder.itemView.findViewById(R.id.la_admin_sessions_calendar_picker)
					.setOnClickListener(v -> mListener.onCalendarPickerClick());
			// The business selector appears only with two or more businesses. With null, an empty
			// list or one business it is GONE.
			viewHolder.mVgBusiness.setVisibility(item.businesses != null && item.businesses.size() >= 2 ? View.VISIBLE : View.GONE);
			viewHolder.mVgBusiness.setOnClickListener(v -> {
				// The click does not flip any local flag. The arrow changes only when the listener
				// updates item.mBusinessUnCollapsed and the header is rebound.
				if (item.mBusinessUnCollapsed) {
					mListener.onCollapseBusinessFilter();
				} else {
					mListener.onUnCollapseBusinessFilter();
				}
			});
			// Selected and pressed share the principal colour with white text. The empty state set
			// matches any state, so it must stay last or it would hide the other two.
			int[][] statesPrincipal = new int[][]{
					new int[]{android.R.attr.state_selected},
					new int[]{android.R.attr.state_pressed},
					new int[]{}
			};
			int[][] statesForeground = new int[][]{
					new int[]{android.R.attr.state_selected},
					new int[]{android.R.attr.state_pressed},
					new int[]{}
			};

			int[] principalColors = new int[]{
					ContextResourceHelper.getPrincipalColor(context),
					ContextResourceHelper.getPrincipalColor(context),
					ContextCompat.getColor(context, R.color.button_unselected_bg)
			};
			int[] foregroundColors = new int[]{
					ContextCompat.getColor(context, R.color.white),
					ContextCompat.getColor(context, R.color.white),
					ContextCompat.getColor(context, R.color.gunmetal)
			};

			ColorStateList backgroundTint = new ColorStateList(statesPrincipal, principalColors);
			ColorStateList foregroundTint = new ColorStateList(statesForeground, foregroundColors);

			viewHolder.mBtWeek.setBackgroundTintList(backgroundTint);
			viewHolder.mBtDay.setBackgroundTintList(backgroundTint);

			// Day and week are exclusive selections driven by item.isDaySelection. The room
			// selector shows only in week mode.
			viewHolder.mBtDay.setSelected(item.isDaySelection);
			viewHolder.mBtDay.setTextColor(foregroundTint);
			viewHolder.mBtWeek.setTextColor(foregroundTint);
			viewHolder.mBtWeek.setSelected(!item.isDaySelection);
			viewHolder.mVgRoomSelector.setVisibility(item.isDaySelection ? View.GONE : View.VISIBLE);
			if (item.roomUncollapsed) {
				viewHolder.mTvRoomArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_up)));
			} else {
				viewHolder.mTvRoomArrow.setText(Html.fromHtml(context.getString(R.string.gym_profile_arrow_down)));
			}
			viewHolder.mVgRoomSelector.setOnClickListener(v -> mListener.onRoomSelectorClick());
			// The click updates selection and room-selector visibility at once, before the
			// listener reloads. Clearing the search text also hides the clear button through the
			// second watcher.
			viewHolder.mBtWeek.setOnClickListener(v -> {
				viewHolder.mEtSearch.setText("");
				viewHolder.mBtWeek.setSelected(true);
				viewHolder.mBtDay.setSelected(false);
				viewHolder.mVgRoomSelector.setVisibility(View.VISIBLE);
				mListener.onWeekClick();
			});
			viewHolder.mBtDay.setOnClickListener(v -> {
				viewHolder.mEtSearch.setText("");
				viewHolder.mBtWeek.setSelected(false);
				viewHolder.mBtDay.setSelected(true);
				viewHolder.mVgRoomSelector.setVisibility(View.GONE);
				mListener.onDayClick();
			});
			// Day mode shows the weekday name and dd/MM of item.end. Week mode shows the month
			// name of item.end and the start and end day numbers; for example, start day 3 and end
			// day 9 give "03·09".
			if (item.isDaySelection) {
				viewHolder.mTvMonth.setText(new SimpleDateFormat("EEEE").format(item.end.getTime()));
				String dateString = new SimpleDateFormat("dd/MM").format(item.end.getTime());
				viewHolder.mTvWeek.setText(dateString);
			} else {
				viewHolder.mTvMonth.setText(new SimpleDateFormat("MMMM").format(item.end.getTime()));  // Set the month
				// Start and end day of month separated by "·"
				String dateString = String.format("%02d·%02d", item.start.get(Calendar.DAY_OF_MONTH), item.end.get(Calendar.DAY_OF_MONTH));
				// Create a SpannableString to apply custom colors
				SpannableString spannableString = new SpannableString(dateString);
				// Set color for the "·" character
				int separatorColor = ContextCompat.getColor(context, R.color.picker_date_separator);  // Color for "·"
				// The format string holds a single "·", so the span colours exactly that one
				// character. The month comes from end, so a week crossing two months shows the
				// later month.
				spannableString.setSpan(new ForegroundColorSpan(separatorColor), dateString.indexOf("·"), dateString.indexOf("·") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Set the formatted date string with custom colored separator
				viewHolder.mTvWeek.setText(spannableString);
			}
			// The holder is recycled and addTextChangedListener adds a listener on every call, so
			// both registrations are guarded by mSearchWatchersAdded, which is set only after
			// both.
			if (!viewHolder.mSearchWatchersAdded) viewHolder.mEtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Search is applied only on the IME search action, not while typing. Any exception
			// from the filter or from hiding the keyboard is swallowed, and the action still
			// counts as handled; other actions return false so the default handling runs.
			viewHolder.mEtSearch.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					try {
						mListener.applyTextFilter(viewHolder.mEtSearch.getText().toString());
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(viewHolder.mEtSearch.getWindowToken(), 0);
					} catch (Exception ignored) {
					}
					return true;
				}
				return false;
			});
			// Clearing resets the filter at once, unlike typed text, which waits for the search
			// action.
			viewHolder.mBtUserClear.setOnClickListener(v -> {
				viewHolder.mEtSearch.setText("");
				viewHolder.mBtUserClear.setVisibility(View.GONE);
				mListener.applyTextFilter("");
			});
			// Shows the clear button whenever the box holds at least one character. The
			// setText("") calls in the week, day and clear handlers trigger it and hide the
			// button.
			if (!viewHolder.mSearchWatchersAdded) viewHolder.mEtSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					{
						if (s.length() >= 1) {
							viewHolder.mBtUserClear.setVisibility(View.VISIBLE);
						} else {
							viewHolder.mBtUserClear.setVisibility(View.GONE);
						}
					}
				}
			});
			// Set after both guarded registrations so a rebound holder skips them both.
			viewHolder.mSearchWatchersAdded = true;
			viewHolder.btCalendarPickerPrev.setOnClickListener(v -> mListener.onCalendarPrevClick());
			// prepareCustomButton runs on every bind, along with fresh click listeners that
			// replace the previous ones.
			ContextResourceHelper.prepareCustomButton(context, viewHolder.btCalendarPickerPrev);
			viewHolder.btCalendarPickerNext.setOnClickListener(v -> mListener.onCalendarNextClick());
			ContextResourceHelper.prepareCustomButton(context, viewHolder.btCalendarPickerNext);
			// Slate text colour is applied only when a room name is set.
			viewHolder.mTvRoom.setText(item.room);
			if (!TextUtils.isEmpty(item.room)) {
				viewHolder.mTvRoom.setTextColor(context.getResources().getColor(R.color.slate, null));
			}

		} else if (holder.getItemViewType() == 4) {
			// The placeholder icon is tinted with the principal colour on a background thread, and
			// the result is posted to the main looper because the ImageView may only be touched on
			// the main thread. The cast requires the layout's drawable to be a BitmapDrawable.
			EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
			// Apply principal color to the placeholder icon asynchronously
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Handler handler = new Handler(Looper.getMainLooper());
			executor.execute(() -> {
				Bitmap originalBitmap = ((BitmapDrawable) emptyViewHolder.mIvIcon.getDrawable()).getBitmap();
				Bitmap tintedBitmap = ContextResourceHelper.getPrincipalColorBitmap(context, originalBitmap);

				handler.post(() -> {
					// Set the tinted bitmap to the ImageView
					emptyViewHolder.mIvIcon.setImageBitmap(tintedBitmap);
				});
			});
			// shutdown lets the one queued task finish and then ends the executor's thread.
			executor.shutdown();
		} else if (holder.getItemViewType() == 0) {
			SessionViewHolder viewHolder = (SessionViewHolder) holder;
			// Slot rows are rebuilt on every bind. Removing the old ones first stops a recycled
			// card from keeping the previous session's slots.
			viewHolder.mVgSlots.removeAllViews();

			// With more than one slot, the header is shown and the slots start collapsed with the
			// arrow at -90. With zero or one slot, the header is hidden and the slots are shown
			// with the arrow at 90.
			viewHolder.mVgHeader.setVisibility(item.session.slots.size() > 1 ? View.VISIBLE : View.GONE);
			viewHolder.mVgSlots.setVisibility(item.session.slots.size() > 1 ? View.GONE : View.VISIBLE);
			viewHolder.mBtCollapse.setRotation(item.session.slots.size() > 1 ? -90.0F : 90.0F);
			// A missing or malformed colour string gives the header the layout's default principal
			// colour.
			try {
				viewHolder.mVgHeader.setBackgroundColor(Color.parseColor(item.session.color));
			} catch (Exception e) {
				viewHolder.mVgHeader.setBackgroundColor(context.getColor(R.color.principalColor));
			}
			// The title is upper-cased and joined to the duration; for example, title "Yoga" and
			// duration "45'" give "YOGA · 45'". The span runs from the separator to the end, so
			// only "· 45'" takes the lighter colour.
			String text = String.format("%s · %s", item.session.title.toUpperCase(), item.session.duration).trim();
			SpannableString spannableString = new SpannableString(text);

			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#99ffffff")), text.indexOf("·"), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			viewHolder.mTvHeaderTitle.setText(spannableString);
			// Renders the start and end times as, for example, "09:00h-10:00h".
			viewHolder.mTvHeaderSubtitle.setText(String.format("%sh-%sh",
					new SimpleDateFormat("HH:mm").format(item.session.start),
					new SimpleDateFormat("HH:mm").format(item.session.end)));
			// Both the arrow and the header toggle the same slot group.
			viewHolder.mBtCollapse.setOnClickListener(v -> doCollapseSlots(viewHolder));
			viewHolder.mVgHeader.setOnClickListener(v -> doCollapseSlots(viewHolder));

			// Each slot row is inflated with the card as parent only for its layout params (attach
			// false), then added to mVgSlots and bound with its index.
			for (int i = 0; i < item.session.slots.size(); i++) {
				View slotView = LayoutInflater.from(viewHolder.itemView.getContext())
						.inflate(R.layout.item_admin_sessions_slot, (ViewGroup) viewHolder.itemView, false);
				SlotViewHolder slotViewHolder = new SlotViewHolder(slotView);
				viewHolder.mVgSlots.addView(slotView);
				bindSlot(slotViewHolder, context, item, i);
			}

		} else {
			// item.day must be in yyyy-MM-dd form and is shown as, for example, "MONDAY · 05". On
			// a parse error only the stack trace is printed, and the recycled header keeps its
			// earlier title and holiday visibility.
			HeaderViewHolder viewHolderHeader = (HeaderViewHolder) holder;
			try {
				SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE '·' dd");
				String formatedDate = dayFormat.format(new SimpleDateFormat("yyyy-MM-dd").parse(item.day)).toUpperCase();
				viewHolderHeader.mTvHoliday.setVisibility(item.holidays ? View.VISIBLE : View.GONE);
				viewHolderHeader.mTvTitle.setText(formatedDate);
				// The create group is hidden on every bind, whatever item.canCreate holds.
				viewHolderHeader.mVgCreate.setVisibility(View.GONE);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles on the slot group's current visibility, not on a stored flag. The next bind resets
	 * it from the slot count.
	 */
	private void doCollapseSlots(SessionViewHolder viewHolder) {
		if (viewHolder.mVgSlots.getVisibility() == View.VISIBLE) {
			viewHolder.mVgSlots.setVisibility(View.GONE);
			viewHolder.mBtCollapse.setRotation(-90.0F);
		} else {
			viewHolder.mVgSlots.setVisibility(View.VISIBLE);
			viewHolder.mBtCollapse.setRotation(90.0F);
		}
	}

	/**
	 * Binds one slot row. It wires a click that passes on a standalone session, then fills the
	 * text, colours, avatar, status label and conflict indicator from the slot and its parent
	 * session.
	 */
	private void bindSlot(SlotViewHolder viewHolder, Context context, SessionAdapterItem adapterItem, int position) {
		viewHolder.item = adapterItem;
		final Session.Slot slot = adapterItem.session.slots.get(position);
		// Clicks do nothing once the session has ended, or when there is no booking info or it is
		// not available. Otherwise a new SessionAdapterItem takes the parent's id, booking and
		// bookingInfo plus the slot's timing and appearance, so the parent item is left untouched.
		viewHolder.mView.setOnClickListener(v -> {
			if (adapterItem.session.end.getTime() <= System.currentTimeMillis()) {
				return;
			}
			if (null == adapterItem.session.bookingInfo || !adapterItem.session.bookingInfo.available) {
				return;
			}
			SessionAdapterItem adapterItem1 = new SessionAdapterItem();
			adapterItem1.session = new Session();
			adapterItem1.session.id = adapterItem.session.id;
			adapterItem1.session.booking = adapterItem.session.booking;
			adapterItem1.session.bookingInfo = adapterItem.session.bookingInfo;
			adapterItem1.session.type = slot.type;
			adapterItem1.session.start = slot.start;
			adapterItem1.session.end = slot.end;
			adapterItem1.session.startTime = slot.startTime;
			adapterItem1.session.weekDay = slot.weekDay;
			adapterItem1.session.weekDayShort = slot.weekDayShort;
			// monthDay is copied only when the slot has one; otherwise the new session keeps its
			// default.
			if (slot.monthDay != null) {
				adapterItem1.session.monthDay = Integer.valueOf(slot.monthDay);
			}
			adapterItem1.session.icon = slot.icon;
			adapterItem1.session.color = slot.color;
			adapterItem1.session.title = slot.title;
			adapterItem1.session.subtitle = slot.subtitle;
			adapterItem1.session.duration = slot.duration;
			try {
				adapterItem1.session.roomOrder = slot.roomOrder;
			} catch (Exception ignored) {
			}
			adapterItem1.session.conflicts = slot.conflicts;
			adapterItem1.session.target = slot.target;
			mListener.onItemSelected(adapterItem1);
		});
		// The title joins the slot title and duration with a space. The location comes from the
		// parent session, not the slot, and the instructor must be non-null.
		viewHolder.mTvTitle.setText(slot.title + " " + slot.duration);
		viewHolder.mTvLocation.setText(adapterItem.session.subtitle);
		viewHolder.mTvDate.setText(slot.startTime);
		viewHolder.mVgTimeBox.setBackgroundColor(adapterItem.session.dayColor);
		viewHolder.mTvInstructor.setText(adapterItem.session.instructor.name + " " + adapterItem.session.instructor.surname);
		// A missing or malformed slot colour leaves the container background as it was.
		try {
			viewHolder.mVgSessionsContainer.setBackgroundColor(Color.parseColor(slot.color));
		} catch (Exception ignored) {
		}
		viewHolder.mVDayLine.setBackgroundColor(adapterItem.lineColor);

		List<Session.Conflict> conflictsForMe = new ArrayList<>();

		// The user id is read from default preferences under "id", defaulting to 0. A conflict
		// with no data entries counts for everyone; otherwise it is added once for each entry
		// whose userId or newUserId matches, so it can appear more than once.
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		int myUserId = shared.getInt("id", 0);
		for (Session.Conflict conflict : slot.conflicts) {
			if (conflict.data.isEmpty()) {
				conflictsForMe.add(conflict);
			} else {
				for (Session.Conflict.Data data : conflict.data) {
					if (myUserId == data.userId || myUserId == data.newUserId) {
						conflictsForMe.add(conflict);
					}
				}
			}
		}

		// Keeps, for each icon, the highest level among conflictsForMe, in first-seen order. An
		// icon's first entry starts at 0, so a negative level is raised to 0.
		LinkedHashMap<String, Integer> conflictLevel = new LinkedHashMap<>();
		for (Session.Conflict conflict : conflictsForMe) {
			if (!conflictLevel.keySet().contains(conflict.icon)) {
				conflictLevel.put(conflict.icon, 0);
			}
			conflictLevel.put(conflict.icon, Math.max(conflictLevel.get(conflict.icon), conflict.level));
		}

		// Both status views are made visible up front; only the branch with no booking info hides
		// them again.
		viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
		viewHolder.mTvFinished.setVisibility(View.VISIBLE);
		String avatarUrl = adapterItem.session.instructor.avatar;
		// "no_image" hides the main avatar. A URL starting with "/" is made absolute by prefixing
		// a fixed host.
		if ("no_image".equals(avatarUrl)) {
			viewHolder.mIvAvatar.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.mIvAvatar.setVisibility(View.VISIBLE);
			if (avatarUrl != null && avatarUrl.startsWith("/")) {
				avatarUrl = "https://manager.gymclub.example" + avatarUrl;
			}
		}
		// With booking info, the avatar loads into the booking-info block's image and the main
		// avatar is hidden, overriding the visibility set above. Without it, the main avatar is
		// shown. Both paths use the default staff image as placeholder and on error.
		if (adapterItem.session.bookingInfo != null) {
			Picasso.get().load(avatarUrl).error(R.drawable.staff_default_user).placeholder(R.drawable.staff_default_user).into(viewHolder.mIvAvatar2);
			viewHolder.mVgBookingInfo.setVisibility(View.VISIBLE);
			viewHolder.mIvAvatar.setVisibility(View.GONE);
		} else {
			Picasso.get().load(avatarUrl).error(R.drawable.staff_default_user).placeholder(R.drawable.staff_default_user).into(viewHolder.mIvAvatar);
			viewHolder.mVgBookingInfo.setVisibility(View.GONE);
			viewHolder.mIvAvatar.setVisibility(View.VISIBLE);
		}
		// Ended sessions come first and split on finishedStatus as null, true or false, each with
		// its own icon, label and tint. Sessions not yet ended with booking info show booked or
		// bookable; everything else hides the status.
		if (adapterItem.session.end.getTime() < System.currentTimeMillis()) {
			if (adapterItem.session.finishedStatus == null) {
				viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
				viewHolder.mTvFinished.setVisibility(View.VISIBLE);
				viewHolder.mTvDate.setTextColor(context.getColor(R.color.greenish_teal));
				viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.greenish_teal));
				viewHolder.mTvBookingTick.setImageResource(R.drawable.icono_finalizado);
				viewHolder.mTvFinished.setText(R.string.finished);
				viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
			} else if (adapterItem.session.finishedStatus) {
				viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
				viewHolder.mTvFinished.setVisibility(View.VISIBLE);
				viewHolder.mTvDate.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvBookingTick.setImageResource(R.drawable.icono_si_realizado);
				viewHolder.mTvFinished.setText(R.string.relaized);
				viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.greenish_teal));
			} else {
				viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
				viewHolder.mTvFinished.setVisibility(View.VISIBLE);
				viewHolder.mTvDate.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvBookingTick.setImageResource(R.drawable.icono_no_realizado);
				viewHolder.mTvFinished.setText(R.string.not_relaized);
				viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor("#f6676b")));
			}
		} else if (adapterItem.session.bookingInfo != null) {
			if (adapterItem.session.booking != null) {
				viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
				viewHolder.mTvFinished.setVisibility(View.VISIBLE);
				viewHolder.mTvDate.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.white));
				viewHolder.mTvBookingTick.setImageResource(R.drawable.icono_reservado);
				viewHolder.mTvFinished.setText(R.string.booked);
				viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.slate));
			} else {
				viewHolder.mTvBookingTick.setVisibility(View.VISIBLE);
				viewHolder.mTvFinished.setVisibility(View.VISIBLE);
				viewHolder.mTvDate.setTextColor(context.getColor(R.color.slate));
				viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.slate));
				viewHolder.mTvBookingTick.setImageResource(R.drawable.icono_reservable);
				// When not booked, the label shows sold out, shows available when places are
				// hidden, and otherwise shows booked over total places, for example "12/20".
				if (adapterItem.session.bookingInfo.soldOut) {
					viewHolder.mTvFinished.setText(context.getString(R.string.sold_out));
				} else if (adapterItem.session.bookingInfo.hidePlaces) {
					viewHolder.mTvFinished.setText(context.getString(R.string.available));
				} else {
					viewHolder.mTvFinished.setText(String.format("%d/%d", adapterItem.session.bookingInfo.placesBooked, adapterItem.session.bookingInfo.placesTotal));
				}
				viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
			}
			// These overrides run after the branch above, with tooSoon taking precedence, then
			// iHaveBooked, then soldOut. For example, a booked session that is tooSoon shows "not
			// opened".
			if (adapterItem.session.bookingInfo.tooSoon) {
				viewHolder.mTvFinished.setText(R.string.not_opened);
			} else if (adapterItem.session.bookingInfo.iHaveBooked) {
				viewHolder.mTvFinished.setText(R.string.booked);
			} else if (adapterItem.session.bookingInfo.soldOut) {
				viewHolder.mTvFinished.setText(R.string.sold_out);
			}
		} else {
			viewHolder.mTvBookingTick.setVisibility(View.GONE);
			viewHolder.mTvFinished.setVisibility(View.GONE);
			viewHolder.mTvDate.setTextColor(context.getColor(R.color.slate));
			viewHolder.mTvLabelH.setTextColor(context.getColor(R.color.slate));
			viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, R.color.white));
		}

		// The holiday tint is applied last, so it replaces whatever status tint was set.
		if (adapterItem.holidays) {
			viewHolder.mVgTimeBox.setBackgroundTintList(ContextResourceHelper.getColorStateList(Color.parseColor("#bfeef2")));
		}
		// Indexed directly by conflict level, so levels 0, 1 and 2 map to these three colours.
		int[] COLORS = {R.color.conflict_level_1, R.color.conflict_level_2, R.color.conflict_level_3};
		// Keeps one conflict per icon, the one with the highest level. On a tie the first one seen
		// stays.
		Map<String, Session.Conflict> uniqueConflicts = new HashMap<>();
		// Filter out unique conflicts based on the "icon"
		for (Session.Conflict conflict : slot.conflicts) {
			Session.Conflict existingConflict = uniqueConflicts.get(conflict.icon);

			if (existingConflict != null) {
				// Compare levels, keep the worst one
				if (conflict.level > existingConflict.level) {
					uniqueConflicts.put(conflict.icon, conflict);
				}
			} else {
				// No existing conflict with the same icon, so add new conflict
				uniqueConflicts.put(conflict.icon, conflict);
			}
		}
		// Counts every conflict per icon, duplicates included. Like uniqueConflicts, this uses all
		// of slot.conflicts and ignores the user filter above.
		Map<String, Integer> iconsWithCount = new HashMap<>();

		// Count occurrences of each "icon"
		for (Session.Conflict conflict : slot.conflicts) {
			Integer count = iconsWithCount.get(conflict.icon);
			if (count != null) {
				iconsWithCount.put(conflict.icon, count + 1);
			} else {
				iconsWithCount.put(conflict.icon, 1);
			}
		}
		// Keys come from a HashMap, so their order is unspecified. Only icons.get(0) is read, and
		// only when there is a single icon.
		List<String> icons = new ArrayList<>(uniqueConflicts.keySet());
		viewHolder.mTvConflict1.setVisibility(View.GONE);
		viewHolder.mTvConflictBadge.setVisibility(View.GONE);
		// Example: conflicts A at level 1, A at level 2 and B at level 0 give two icons, so the
		// badge reads "2" tinted with COLORS[2]. A single icon appearing twice gives a badge with
		// that count instead. A single conflict shows a text label coloured by its level.
		if (uniqueConflicts.size() > 1) {
			viewHolder.mTvConflictBadge.setText(String.valueOf(uniqueConflicts.size())); // Display the number of unique icons
			viewHolder.mTvConflictBadge.setVisibility(View.VISIBLE);
			int maxLevel = 0; // Find the maximum level among unique conflicts
			for (Session.Conflict conflict : uniqueConflicts.values()) {
				maxLevel = Math.max(maxLevel, conflict.level);
			}
			// Set background tint based on maxLevel
			viewHolder.mTvConflictBadge.setBackgroundTintList(new ColorStateList(
					new int[][]{new int[]{}},
					new int[]{ContextCompat.getColor(context, COLORS[maxLevel])}
			));
			viewHolder.mTvConflict1.setVisibility(View.GONE);
		} else if (iconsWithCount.size() > 0) {
			// Reached with exactly one distinct icon, since both maps share the same keys.
			if (iconsWithCount.get(icons.get(0)) > 1) {
				// Show badge with the count of the single icon
				viewHolder.mTvConflictBadge.setText(String.valueOf(iconsWithCount.get(icons.get(0))));
				viewHolder.mTvConflictBadge.setVisibility(View.VISIBLE);
				int maxLevel = 0; // Find the maximum level among unique conflicts
				for (Session.Conflict conflict : uniqueConflicts.values()) {
					maxLevel = Math.max(maxLevel, conflict.level);
				}
				// Set background tint based on maxLevel
				viewHolder.mTvConflictBadge.setBackgroundTintList(new ColorStateList(
						new int[][]{new int[]{}},
						new int[]{ContextCompat.getColor(context, COLORS[maxLevel])}
				));
				viewHolder.mTvConflict1.setVisibility(View.GONE);
			} else {
				viewHolder.mTvConflictBadge.setVisibility(View.GONE);
				if (iconsWithCount.size() > 0) {
					viewHolder.mTvConflict1.setVisibility(View.VISIBLE);
					viewHolder.mTvConflict1.setTextColor(ContextCompat.getColor(context, COLORS[uniqueConflicts.get(icons.get(0)).level]));
					// The label comes from the string resource "alert_" plus the icon. A missing
					// name gives id 0, getString then throws, and the catch falls back to the
					// personal-trainer label.
					try {
						String strId = "alert_" + icons.get(0);
						int id = context.getResources().getIdentifier(strId, "string", context.getPackageName());
						String text = context.getString(id);
						viewHolder.mTvConflict1.setText(Html.fromHtml(text));
					} catch (Exception ignored) {
						String alert_personaltrainer = context.getString(R.string.staff_icon_personaltrainer);
						viewHolder.mTvConflict1.setText(Html.fromHtml(alert_personaltrainer));
					}
				} else {
					viewHolder.mTvConflict1.setVisibility(View.GONE);
				}
			}
		}
		// The tick shows only once the session's end time has passed.
		viewHolder.mTvTick.setVisibility(adapterItem.session.end.getTime() >= System.currentTimeMillis() ? View.GONE : View.VISIBLE);
	}

	/**
	 * The checks run in order: position 0 returns 2, the empty flag returns 4 even if day is set,
	 * a non-null day returns 1, and anything else returns 0.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 2;
		}
		if (getItem(position).isEmptyView) {
			return 4;
		}
		return mValues.get(position).day != null ? 1 : 0;
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	public SessionAdapterItem getItem(int index) {
		return mValues.get(index);
	}

	/**
	 * Appends to the shared list and notifies only the new last position.
	 */
	public void add(SessionAdapterItem item) {
		mValues.add(item);
		notifyItemInserted(mValues.size() - 1);
	}

	public void clear() {
		mValues.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list reference and rebinds everything. The new list must also start with the
	 * filter-header item.
	 */
	public void setList(List<SessionAdapterItem> mValues) {
		this.mValues = mValues;
		notifyDataSetChanged();
	}

	/**
	 * One row type serves every view type. The filter header reads isDaySelection, start, end,
	 * room, business, businesses and the collapse flags; day headers read day and holidays;
	 * session cards read session, lineColor and holidays.
	 */
	public static class SessionAdapterItem {

		public boolean conflict;
		public boolean holidays;
		public boolean isDaySelection;
		public boolean closed;
		public boolean roomUncollapsed;
		public boolean mBusinessUnCollapsed = false;
		public List<Business> businesses = new ArrayList<>();
		public List<Session.Conflict> conflicts;
		public Session session;
		public String day;
		public String room;
		public String business;
		public Calendar start;
		public Calendar end;
		public int lineColor;
		public int hColor;
		public boolean isEmptyView;
		public boolean canCreate;
		public String textFilter;
	}

	/**
	 * Holds the placeholder icon, which is tinted during bind.
	 */
	public static class EmptyViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public ImageView mIvIcon;

		public EmptyViewHolder(View view) {
			super(view);
			mView = view;
			mIvIcon = view.findViewById(R.id.iv_admin_sessions_sessions_no_sessions);
		}

	}

	/**
	 * Holds the filter header's views. The same instance is reused across binds of position 0.
	 */
	public static class FilterHeaderViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public TextView mTvWeek;
		public TextView mTvMonth;
		public CustomButton mBtDay;
		public CustomButton mBtWeek;
		public ViewGroup mVgRoomSelector;
		public EditText mEtSearch;
		public View mBtUserClear;
		public CustomButton btCalendarPickerPrev;
		public CustomButton btCalendarPickerNext;
		public TextView mTvRoom;
		public TextView mTvRoomArrow;
		public View mVgBusiness;
		private final TextView mTvBusiness;
		private final View mTvBusinessArrow;
		/**
		 * True once the two text watchers are attached, which stops them being added again when
		 * the holder is rebound.
		 */
		private boolean mSearchWatchersAdded;

		public FilterHeaderViewHolder(View view) {
			super(view);
			mView = view;
			mTvWeek = view.findViewById(R.id.tv_admin_sessions_week);
			mTvMonth = view.findViewById(R.id.tv_admin_sessions_month);
			mBtDay = view.findViewById(R.id.bt_admin_sessions_day);
			mBtWeek = view.findViewById(R.id.bt_admin_sessions_week);
			mEtSearch = view.findViewById(R.id.et_admin_sessions_room_search);
			mBtUserClear = view.findViewById(R.id.bt_admin_sessions_clear);
			btCalendarPickerPrev = view.findViewById(R.id.bt_calendar_picker_prev);
			btCalendarPickerNext = view.findViewById(R.id.bt_calendar_picker_next);
			mVgRoomSelector = view.findViewById(R.id.la_admin_sessions_room_selector_header);
			mTvRoom = view.findViewById(R.id.tv_admin_sessions_selected_room);
			mTvRoomArrow = view.findViewById(R.id.tv_admin_sessions_selected_room_arrow);
			mVgBusiness = view.findViewById(R.id.la_admin_sessions_business_selector_header);
			mTvBusiness = view.findViewById(R.id.tv_admin_sessions_selector_business);
			mTvBusinessArrow = view.findViewById(R.id.tv_admin_sessions_selector_business_arrow);
		}

	}

	/**
	 * Holds the day-header title, holiday marker and create group.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public TextView mTvTitle;
		public final View mView;
		public SessionAdapterItem item;
		private final View mVgCreate;
		public TextView mTvHoliday;

		public HeaderViewHolder(View view) {
			super(view);
			mView = view;
			mTvTitle = view.findViewById(R.id.tv_admin_sessions_sessions_day);
			mTvHoliday = view.findViewById(R.id.tv_admin_sessions_sessions_holiday);
			mVgCreate = view.findViewById(R.id.vg_admin_sessions_create);
		}

	}

	/**
	 * Holds a session card: the header with title and time range, the collapse arrow and the group
	 * that holds the slot rows.
	 */
	public static class SessionViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		/**
		 * Emptied and refilled with slot rows on every bind.
		 */
		private final ViewGroup mVgSlots;
		private final ViewGroup mVgHeader;
		/**
		 * Its rotation shows the slot group's state: 90 when expanded, -90 when collapsed.
		 */
		private final Button mBtCollapse;
		private final TextView mTvHeaderTitle;
		private final TextView mTvHeaderSubtitle;
		public SessionAdapterItem item;

		public SessionViewHolder(View view) {
			super(view);
			mView = view;
			mVgHeader = view.findViewById(R.id.la_admin_sessions_sessions_header);
			mVgSlots = view.findViewById(R.id.la_admin_sessions_sessions_slots);
			mTvHeaderTitle = view.findViewById(R.id.tv_admin_sessions_sessions_title);
			mTvHeaderSubtitle = view.findViewById(R.id.tv_admin_sessions_sessions_subtitle);
			mBtCollapse = view.findViewById(R.id.bt_admin_sessions_sessions_collapse);
		}
	}

	/**
	 * Built by hand in onBindViewHolder for each inflated slot row rather than by the
	 * RecyclerView, so it is never recycled on its own.
	 */
	public static class SlotViewHolder extends RecyclerView.ViewHolder {
		public final TextView mTvLabelH;
		public ViewGroup mVgBookingInfo;
		public ImageView mIvAvatar2;
		public final View mVDayLine;
		public final View mView;
		private final View mVgTimeBox;
		/**
		 * Shows the status icon chosen in bindSlot.
		 */
		private final AppCompatImageView mTvBookingTick;
		private final CustomTextView mTvConflictBadge;
		private final CustomTextView mTvTick;
		private final CustomTextView mTvConflict1;
		private final CustomTextView mTvFinished;
		private TextView mTvTitle;
		private TextView mTvLocation;
		private TextView mTvDate;
		private TextView mTvInstructor;
		private ViewGroup mVgSessionsContainer;
		public SessionAdapterItem item;
		private ImageView mIvAvatar;

		public SlotViewHolder(View view) {
			super(view);
			mView = view;
			mVgTimeBox = view.findViewById(R.id.la_admin_sessions_time_box);
			mTvBookingTick = view.findViewById(R.id.iv_item_admin_sessions_tick);
			mTvConflictBadge = view.findViewById(R.id.tv_item_admin_sessions_conflict_badge);
			mTvTick = view.findViewById(R.id.tv_item_admin_sessions_tick);
			mTvConflict1 = view.findViewById(R.id.tv_item_admin_sessions_conflict_1);
			mVgBookingInfo = view.findViewById(R.id.la_item_admin_sessions_session_booking_info);
			mIvAvatar2 = view.findViewById(R.id.iv_item_admin_sessions_session_avatar2);
			mTvFinished = view.findViewById(R.id.tv_item_admin_sessions_finished);
			mTvDate = view.findViewById(R.id.tv_item_admin_sessions_session_date);
			mIvAvatar = view.findViewById(R.id.iv_item_admin_sessions_session_avatar);
			mTvTitle = view.findViewById(R.id.tv_item_admin_sessions_session_title);
			mTvLocation = view.findViewById(R.id.tv_item_admin_sessions_session_location);
			mTvInstructor = view.findViewById(R.id.tv_item_admin_sessions_session_instructor);
			mVgSessionsContainer = view.findViewById(R.id.la_item_admin_sessions_sessions_container);
			mVDayLine = view.findViewById(R.id.v_item_admin_sessions_day_line);
			mTvLabelH = view.findViewById(R.id.tv_item_admin_sessions_h);
		}
	}
}
