/*
 * Shows a modal dialog for one schedule session that explains the current user's conflicts on it
 * and lets them act on them: report or sign the session, check in booked attendees, request or
 * revoke a replacement, and view leave-type conflicts. onCreateView first reduces
 * session.conflicts to the set of conflict names that concern the user id stored in preferences.
 * It then inflates one hidden page per applicable kind into a shared container and wires a row of
 * tab buttons that show one page at a time. Pages call the server through HttpClient listeners and
 * report back through SessionInfoListener. The conflicts set and sharedPreferences are filled at
 * the start of onCreateView and read by every bind method, so those methods must run after that
 * setup.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.adapter.CheckListUserAdapter;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mListener and session are assigned only by newInstance and are not put into the arguments
 * Bundle, so onCreateView depends on newInstance having set both before the view is created.
 */
public class SessionConflictFragment extends BaseDialogFragment {

	@Override
	protected void hideKeyboard() {
		try {
			// getView() or getActivity() can be null once the view or host is gone; the resulting
			// exception is swallowed by the empty catch, so this can be called in any state
			// without crashing.
			View etReportAttendance = getView().findViewById(R.id.et_schedule_session_modal_report_attendance);
			if(etReportAttendance != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etReportAttendance.getWindowToken(), 0);
			}
		} catch(Exception e) {}
	}

	/**
	 * Callbacks the host implements. onCloseClick is invoked from the close controls, after a
	 * successful revoke or report, and again from onDismiss, so a host may receive it more than
	 * once for a single closing.
	 */
	public interface SessionInfoListener {
		void onCloseClick(SessionConflictFragment dialog);
		void onSessionChanged(SessionConflictFragment dialog, Session session);
	}

	SessionConflictFragment.SessionInfoListener mListener;
	Session session;
	/**
	 * Kept so the check-list adapter instance outlives the bind method that creates it.
	 */
	private CheckListUserAdapter mAdapter;
	private SharedPreferences sharedPreferences;
	/**
	 * Names of the conflicts that concern the current user, built once in onCreateView. Being a
	 * HashSet, a name that appears in several conflict entries is stored only once, and every
	 * later test is a plain contains check on a name.
	 */
	private Set<String> conflicts;

	/**
	 * Sets the fields directly instead of using fragment arguments; the listener and the session
	 * object are shared with the caller, so edits made by the pages are visible to it.
	 */
	public static SessionConflictFragment newInstance(Session session, SessionInfoListener sessionInfoListener) {
		SessionConflictFragment myFragment = new SessionConflictFragment();

		myFragment.mListener = sessionInfoListener;
		myFragment.session = session;

		return myFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_schedule_session_modal_conflict, container, false);

		// Must be assigned before any bind method runs, because each of them reads the user id
		// from it.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		conflicts = new HashSet<>();
		// The user id lives under the key "id"; when it is missing the default 0 is used for every
		// comparison below.
		int userId = sharedPreferences.getInt("id", 0);
		// A conflict with data entries is kept only when one of its entries names the user as
		// either userId or newUserId; a conflict with null or empty data applies to everyone.
		// Example: conflicts A with one entry {userId 7, newUserId 9} and B with empty data give
		// {A, B} for user 9, {A, B} for user 7 and just {B} for user 5.
		for(Session.Conflict conflict : session.conflicts) {
			if(conflict.data != null && conflict.data.size() > 0) {
				for(Session.Conflict.Data conflictData : conflict.data) {
					if(conflictData.newUserId == userId || conflictData.userId == userId) {
						conflicts.add(conflict.name);
					}
				}
			} else {
				conflicts.add(conflict.name);
			}
		}

		// Computed up front because it picks the label of the report tab button further down.
		boolean reportConflict = isReportConflict();

		final ViewGroup containerView = view.findViewById(R.id.la_schedule_sesson_conflict_container);
		// Clearing the container ensures its child count later counts only the pages added here,
		// which decides whether the tab strip is shown.
		containerView.removeAllViews();

		ViewGroup infoAndReportPageView;
		// The first page is the report page once the session has ended and the info page before
		// that; each of those is further split by session type. It is always added, so the
		// container holds at least one page.
		if(session.end.getTime() < System.currentTimeMillis()) {
			infoAndReportPageView = bindReportTabPage(view);
			infoAndReportPageView.setVisibility(View.GONE);
		} else {
			infoAndReportPageView = bindInfoTabPage(view);
			infoAndReportPageView.setVisibility(View.GONE);
		}

		// The replacement page is added when any of the three substitution states is present;
		// bindReplacementTabPage then picks which state to render.
		boolean withReplacement = conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_DONE) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_PENDING) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_UNSOLVED);

		ViewGroup withReplacementPageBox = null;
		if(withReplacement) {
			withReplacementPageBox = bindReplacementTabPage(view);
			withReplacementPageBox.setVisibility(View.GONE);
		}

		ViewGroup checkListPageView = null;
		// The check-list page exists only when the session has at least one booking, judged by the
		// bookings.size field rather than by the data list.
		if(session.bookings != null && session.bookings.size > 0) {
			checkListPageView = bindCheckListTabPage(view);
			checkListPageView.setVisibility(View.GONE);
		}

		// Each leave-type page below follows the same rule: it is added when any of its three
		// states (in progress, pending, solved) is in the set.
		boolean withIncapacitation = conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_IN_PROGRESS) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_PENDING) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_SOLVED);

		ViewGroup withIncapacitationPageBox = null;
		if(withIncapacitation) {
			withIncapacitationPageBox = bindIncapacitationTabPage(view);
			withIncapacitationPageBox.setVisibility(View.GONE);
		}

		boolean withEhc = conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_IN_PROGRESS) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_PENDING) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_SOLVED);

		ViewGroup withEhcPageBox = null;
		if(withEhc) {
			withEhcPageBox = bindEhcTabPage(view);
			withEhcPageBox.setVisibility(View.GONE);
		}

		boolean withPlp = conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_IN_PROGRESS) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_PENDING) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_SOLVED);

		ViewGroup withPlpPageBox = null;
		if(withPlp) {
			withPlpPageBox = bindPlpTabPage(view);
			withPlpPageBox.setVisibility(View.GONE);
		}

		boolean withHolidaysRequest = conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_IN_PROGRESS) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_PENDING) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_SOLVED);

		ViewGroup withHolidaysRequestPageBox = null;
		if(withHolidaysRequest) {
			withHolidaysRequestPageBox = bindHolidaysRequestTabPage(view);
			withHolidaysRequestPageBox.setVisibility(View.GONE);
		}

		// Two close controls share one listener; they are only shown when the tab strip is hidden.
		final View cancel1 = view.findViewById(R.id.ibt_cancel);
		final View cancel2 = view.findViewById(R.id.iv_cancel_big);

		View.OnClickListener l1 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before notifying the host so the attendance field does
				// not keep the soft input open after closing.
				SessionConflictFragment.this.hideKeyboard();
				SessionConflictFragment.this.mListener.onCloseClick(SessionConflictFragment.this);
			}
		};

		cancel1.setOnClickListener(l1);
		cancel2.setOnClickListener(l1);

		// This button is not part of the tab array below; it gets its own listener at the end that
		// only notifies onCloseClick.
		final Button btReportPage = view.findViewById(R.id.bt_schedule_sesson_conflict_close);
		btReportPage.setSelected(false);
		final Button btJourneyIncidentPage = view.findViewById(R.id.bt_schedule_sesson_conflict_conflict_incident);
		btJourneyIncidentPage.setSelected(false);
		// The journey incident tab is always hidden and has no page; its slot in pagesView is
		// null.
		btJourneyIncidentPage.setVisibility(View.GONE);
		final Button btReport = view.findViewById(R.id.bt_schedule_sesson_conflict_report);
		// Html.fromHtml lets the two string resources carry markup; the label switches to the
		// conflict text whenever isReportConflict is true.
		btReport.setText(Html.fromHtml(getString(reportConflict ? R.string.alert_conflict : R.string.alert_report)));
		btReport.setVisibility(View.VISIBLE);

		final Button btCheckListPage = view.findViewById(R.id.bt_schedule_sesson_conflict_checklist);
		// Visibility uses the same bookings test that decided whether the check-list page was
		// added, so a visible tab always has a page behind it.
		btCheckListPage.setVisibility(session.bookings != null && session.bookings.size > 0 ? View.VISIBLE : View.GONE);

		final Button btWithReplacementPage = view.findViewById(R.id.bt_schedule_sesson_conflict_replacement);
		btWithReplacementPage.setVisibility(withReplacement ? View.VISIBLE : View.GONE);
		final Button btWithPlpPage = view.findViewById(R.id.bt_schedule_sesson_conflict_plp);
		btWithPlpPage.setSelected(false);
		btWithPlpPage.setVisibility(withPlp ? View.VISIBLE : View.GONE);
		final Button btWithIncapacitationPage = view.findViewById(R.id.bt_schedule_sesson_conflict_incapacitation);
		btWithIncapacitationPage.setSelected(false);
		btWithIncapacitationPage.setVisibility(withIncapacitation ? View.VISIBLE : View.GONE);
		final Button btWithEhcPage = view.findViewById(R.id.bt_schedule_sesson_conflict_ehc);
		btWithEhcPage.setSelected(false);
		btWithEhcPage.setVisibility(withEhc ? View.VISIBLE : View.GONE);
		final Button btWithHolidaysRequestPage = view.findViewById(R.id.bt_schedule_sesson_conflict_holidays);
		btWithHolidaysRequestPage.setSelected(false);
		btWithHolidaysRequestPage.setVisibility(withHolidaysRequest ? View.VISIBLE : View.GONE);

		// When the only page is the always-present info or report page and there are no bookings,
		// tabs are pointless, so the strip is hidden and the close icons shown. Example: a future
		// session with no conflicts and no bookings has one child, so the tabs hide; adding a
		// pending substitution makes two children and the tabs show.
		if(containerView.getChildCount() <= 1 && (session.bookings == null || session.bookings.size <= 0)) {
			View hsvTabs = view.findViewById(R.id.hsv_schedule_sesson_conflict_tabs);
			hsvTabs.setVisibility(View.GONE);
			cancel1.setVisibility(View.VISIBLE);
			cancel2.setVisibility(View.VISIBLE);
		} else {
			View hsvTabs = view.findViewById(R.id.hsv_schedule_sesson_conflict_tabs);
			hsvTabs.setVisibility(View.VISIBLE);
			cancel1.setVisibility(View.GONE);
			cancel2.setVisibility(View.GONE);
		}

		// pages and pagesView are parallel arrays: the button at index i shows the view at index
		// i, and this order is the priority used when preselecting a tab.
		Button[] pages = { btReport, btCheckListPage, btWithReplacementPage, btWithHolidaysRequestPage, btWithIncapacitationPage, btWithEhcPage, btWithPlpPage, btJourneyIncidentPage };
		View[] pagesView = { infoAndReportPageView, checkListPageView, withReplacementPageBox, withHolidaysRequestPageBox, withIncapacitationPageBox, withEhcPageBox, withPlpPageBox, null };
		// Preselect the first visible tab; the report tab only qualifies once the session has ended
		// or when no other tab is visible
		int index = 0;
		for(Button page : pages) {
			if(page.getVisibility() == View.VISIBLE && (page != btReport || session.end.getTime() < System.currentTimeMillis())) {
				page.setSelected(true);
				// index still matches the button's slot here, so the right page is revealed; only
				// tabs with a non-null page can reach this line.
				pagesView[index].setVisibility(View.VISIBLE);
				break;
			}
			index++;
		}
		// index equals the array length only when the loop ran to the end without a match, such as
		// a future session whose only visible tab is the report one; the report page is then shown
		// by default. Example: a future session with a pending substitution and no bookings skips
		// btReport and the hidden check-list tab and stops at index 2, the replacement page.
		if(index == pages.length) {
			btReport.setSelected(true);
			infoAndReportPageView.setVisibility(View.VISIBLE);
		}
		// Each tab gets the same handler, which matches by view id, so every tab button needs a
		// distinct id. Pages are only hidden, never removed, so their state and entered text
		// survive switching tabs.
		for(final Button activeButton : pages) {
			activeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					for(int i = 0; i < pages.length; i++) {
						if(view.getId() == pages[i].getId()) {
							pages[i].setSelected(true);
							// The null check covers the journey incident tab and any page that was
							// never created because its conflict was absent.
							if(pagesView[i] != null) {
								pagesView[i].setVisibility(View.VISIBLE);
							}
						} else {
							pages[i].setSelected(false);
							if(pagesView[i] != null) {
								pagesView[i].setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
		// Unlike the cancel icons this path does not hide the keyboard before notifying the host.
		btReportPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onCloseClick(SessionConflictFragment.this);
			}
		});


		return view;
	}

	/**
	 * True when any of the six report-related conflict names is present; it decides the report
	 * button label and whether the report pages render in incident mode.
	 */
	private boolean isReportConflict() {
		return conflicts.contains(Session.Conflict.CONFLICT_TYPE_END_TIME_CONFLICT) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_START_TIME_CONFLICT) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_WITHOUT_ATTENDEES) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_STARTED) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_FINISHED) || conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_UNSIGNED);
	}

	private ViewGroup bindCheckListTabPage(View view) {
		// Inflating with the root as parent but attachToRoot false gives the page proper layout
		// params, and it is then added to the shared container explicitly.
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_check_list_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		final TextView tvCheckListTitle = containerView.findViewById(R.id.tv_schedule_session_modal_check_list_title);
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
		// session.color must be a valid color string such as "#RRGGBB"; every page relies on this.
		tvCheckListTitle.setTextColor(Color.parseColor(session.color));

		RecyclerView rvCheckList = containerView.findViewById(R.id.rv_session_modal_check_list);
		// Two columns of users, with a fixed size and nested scrolling off so the list sits inside
		// the dialog's own scrolling.
		rvCheckList.setLayoutManager(new GridLayoutManager(getContext(), 2));
		rvCheckList.setHasFixedSize(true);
		rvCheckList.setNestedScrollingEnabled(false);
		rvCheckList.setItemViewCacheSize(12);
		int selectedUsersCount = 0;
		// The initial selection comes from the server check-in: a booking counts as selected only
		// when it has a check-in with a non-zero id and status 0. Example: 5 bookings of which 2
		// have such check-ins give a title formatted with 2 and 5.
		for(Session.Bookings.Data bookingData : session.bookings.data) {
			User user = bookingData.user;
			bookingData.selected = bookingData.checkIn != null && bookingData.checkIn.id != 0 && bookingData.checkIn.status == 0;
			if(bookingData.selected) {
				selectedUsersCount++;
			}
		}
		tvCheckListTitle.setText(String.format(getString(R.string.check_list_title), selectedUsersCount, session.bookings.size));

		// Called after each toggle in the adapter: it recounts selected bookings and writes the
		// state back into every booking, creating a CheckIn where none exists, with status 0 for
		// selected and -1 otherwise. This keeps the booking data that the save button sends in
		// step with what is on screen.
		rvCheckList.setAdapter(mAdapter = new CheckListUserAdapter(session.bookings.data, data -> {
			int checkedUsersCount = 0;
			for(Session.Bookings.Data bookingData : session.bookings.data) {
				if(bookingData.checkIn == null) {
					bookingData.checkIn = new Session.Bookings.Data.CheckIn();
				}
				if(bookingData.selected) {
					checkedUsersCount++;
					bookingData.checkIn.status = 0;
				} else {
					bookingData.checkIn.status = -1;
				}
			}
			tvCheckListTitle.setText(String.format(getString(R.string.check_list_title), checkedUsersCount, session.bookings.size));
		}));

		Button btSaveCheckList = containerView.findViewById(R.id.bt_save_check_list);
		btSaveCheckList.setBackgroundColor(Color.parseColor(session.color));
		ContextResourceHelper.prepareCustomButton(getContext(), (CustomButton) btSaveCheckList);
		// Saving sends the whole session with its updated bookings; the listener only toggles the
		// progress indicator and does not read the response, so the dialog stays open and the host
		// is not notified.
		btSaveCheckList.setOnClickListener(view13 -> (new HttpClient(new HttpClient.HttpClientListener() {
			@Override
			public void requestDidStart() {
				showProgressDialog(true);
			}

			@Override
			public void requestDidFinishOK(String responseString) {
				showProgressDialog(false);
			}

			@Override
			public void requestDidFailed(String responseString) {
				showProgressDialog(false);
			}

			@Override
			public boolean shouldAbort() {
				return false;
			}
		})).passAssistanceEventSession(session));
		return containerView;
	}

	private ViewGroup bindReplacementTabPage(View view) {
		// Both "TimetableSession" and "time_slot" count as journey sessions here, whereas the
		// leave-type pages test only "TimetableSession".
		boolean journeySession = "TimetableSession".equals(session.type) || "time_slot".equals(session.type);
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_pending_replacement_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);
		// Lookups on this page go through the dialog root rather than the inflated page; they
		// resolve to this page's views because only one replacement page is ever added to the
		// tree.
		view.findViewById(R.id.bt_cancel_replacement).setOnClickListener(view1 -> {
			// The SimpleDateFormat pattern yields the day, the month name in the default locale
			// and the time, with the quoted parts copied literally, for example a start at 9:05
			// ends in "a las 09:05h".
			final String replacementDialogMessage = String.format(getString(R.string.revoke_replacement_confirmation_message), session.title, new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'").format(session.start));
			final ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
				@Override
				public void onOkClick(final ConfirmationDialog dialog) {
					// The request id is looked up when the user confirms, not when the page is
					// built, so it reflects the session's data at that moment.
					final int cancelRequestId = findCancelRequestId();
					HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
						@Override
						public void requestDidStart() {
							showProgressDialog(true);
						}

						@Override
						public void requestDidFinishOK(String responseString) {
							showProgressDialog(false);
							try {
								JSONObject jsonObject = new JSONObject(responseString);
								// optBoolean defaults to true, so a response without "done" counts
								// as success; only an explicit false reaches the error branch.
								if(jsonObject.optBoolean("done", true)) {
									mListener.onCloseClick(SessionConflictFragment.this);
								} else {
									// The error branch expects an "error" object with a "message";
									// if either is missing a JSONException is thrown, caught
									// below, and no toast appears.
									JSONObject errorObject = jsonObject.getJSONObject("error");
									Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_LONG).show();
								}
							} catch(JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void requestDidFailed(String responseString) {
							showProgressDialog(false);
						}

						@Override
						public boolean shouldAbort() {
							return false;
						}
					});
					// The cancel endpoint follows the session kind computed at the top of this
					// method.
					if(journeySession) {
						httpClient.timetableSessionsCancelRequest(cancelRequestId);
					} else {
						httpClient.eventSessionsCancelRequest(cancelRequestId);
					}
					// The confirmation dialog is dismissed right after the request is started,
					// without waiting for the outcome, which is then handled by the listener
					// above.
					dialog.dismiss();
				}

				@Override
				public void onCancelClick(ConfirmationDialog dialog) {
					dialog.dismiss();
				}
			}, getString(R.string.undo_replacement), replacementDialogMessage, getString(R.string.session_replacement_dialog_highlighted_text), getString(R.string.request), getString(R.string.cancel), Color.parseColor(session.color), Color.parseColor(session.color));
			dialog.show(getParentFragmentManager(), "dialog");
		});

		final TextView tvTitle = view.findViewById(R.id.tv_schedule_session_modal_pending_replacement_title);
		tvTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvSubtitle = view.findViewById(R.id.tv_schedule_session_modal_pending_replacement_subtitle);

		final RoundedImageView ivReplacementOverlay = view.findViewById(R.id.iv_schedule_session_modal_pending_replacement_overlay);

		final RoundedImageView ivReplacementAvatar = view.findViewById(R.id.iv_schedule_session_modal_pending_replacement_avatar);

		final RoundedImageView ivReplacementAvatar2 = view.findViewById(R.id.iv_schedule_session_modal_pending_replacement_avatar2);

		final TextView tvReplacementName = view.findViewById(R.id.tv_schedule_session_modal_pending_replacement_name);

		final TextView tvReplacementName2 = view.findViewById(R.id.tv_schedule_session_modal_pending_replacement_name2);

		// When several substitution states are present, pending takes precedence over done, and
		// done over unsolved; only one branch renders.
		int userId = sharedPreferences.getInt("id", 0);
		// Only the pending state offers revoking the request, so the cancel button is shown just
		// here and hidden in the other two states.
		if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_PENDING)) {
			view.findViewById(R.id.bt_cancel_replacement).setVisibility(View.VISIBLE);
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_DONE)) {
			tvTitle.setText(R.string.solved_replacement);
			// This subtitle is a fallback; setSolvedReplacement overwrites it whenever it finds an
			// entry whose newUserId matches the user.
			tvSubtitle.setText(journeySession ? R.string.solved_journey_replacement_message : R.string.solved_replacement_message);
			view.findViewById(R.id.bt_cancel_replacement).setVisibility(View.GONE);
			setSolvedReplacement(tvTitle, tvSubtitle, userId, journeySession, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_UNSOLVED)) {
			tvTitle.setText(R.string.unsolved_replacement);
			ContextResourceHelper.spanText(getContext(), tvSubtitle, String.format(getString(R.string.unsolved_replacement_message), session.title), String.format(getString(R.string.unsolved_replacement_message_bold), session.title));
			view.findViewById(R.id.bt_cancel_replacement).setVisibility(View.GONE);

			// In the unsolved state the avatar box is filled from entries where the current user
			// is the original userId, tinted with the greenish teal color; if several entries
			// match, the last one wins.
			for(Session.Conflict conflict : session.conflicts) {
				if(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_UNSOLVED.equals(conflict.name)) {
					for(Session.Conflict.Data conflictData : conflict.data) {
						if(conflictData.userId == userId) {
							setAvatarBox(ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, conflictData, ContextCompat.getColor(getContext(), R.color.greenish_teal));
						}
					}
				}
			}
		}
		return containerView;
	}

	/**
	 * Renders the pending title and subtitle, then fills the avatar box from entries of the
	 * substitution-pending conflict whose userId is the current user, tinted with the level-2
	 * conflict color. Only that conflict's entries are read, whichever page calls this, and a
	 * later matching entry overwrites an earlier one.
	 */
	private void setPendingReplacement(TextView tvTitle, TextView tvSubtitle, RoundedImageView ivReplacementOverlay, RoundedImageView ivReplacementAvatar, RoundedImageView ivReplacementAvatar2, TextView tvReplacementName, TextView tvReplacementName2, int userId) {
		tvTitle.setText(R.string.pending_replacement);
		ContextResourceHelper.spanText(getContext(), tvSubtitle, getString(R.string.pending_replacement_message), getString(R.string.pending_replacement_message_bold));

		for(Session.Conflict conflict : session.conflicts) {
			if(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_PENDING.equals(conflict.name)) {
				for(Session.Conflict.Data conflictData : conflict.data) {
					if(conflictData.userId == userId) {
						setAvatarBox(ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, conflictData, ContextCompat.getColor(getContext(), R.color.conflict_level_2));
					}
				}
			}
		}
	}

	/**
	 * Reads the same default preferences store as the sharedPreferences field; the session
	 * resolves the request id, and the info pages treat a value above 0 as an existing request.
	 */
	private int findCancelRequestId() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int userId = sharedPreferences.getInt("id", 0);
		return session.findCancelRequestForUser(userId);
	}

	/**
	 * The first avatar and name are always set from the entry; the second pair is only set when
	 * newUserAvatarUrl is non-empty, otherwise those views keep their layout defaults. Picasso
	 * loads asynchronously, showing the same default drawable while loading and on failure.
	 */
	private void setAvatarBox(RoundedImageView ivReplacementOverlay, RoundedImageView ivReplacementAvatar, RoundedImageView ivReplacementAvatar2, TextView tvReplacementName, TextView tvReplacementName2, Session.Conflict.Data conflictData, int overlayColor) {
		tvReplacementName.setText(conflictData.user);
		Picasso.get().load(conflictData.userAvatarUrl).placeholder(R.drawable.staff_default_user).error(R.drawable.staff_default_user).into(ivReplacementAvatar);

		if(!TextUtils.isEmpty(conflictData.newUserAvatarUrl)) {
			Picasso.get().load(conflictData.newUserAvatarUrl).placeholder(R.drawable.staff_default_user).error(R.drawable.staff_default_user).into(ivReplacementAvatar2);
			tvReplacementName2.setText(conflictData.newUser);
		}

		setOverlayColor(ivReplacementOverlay, overlayColor);
	}

	private void setOverlayColor(RoundedImageView ivReplacementOverlay, int overlayColor) {
		// A ColorStateList with a single empty state set matches every view state, so the overlay
		// is tinted with one color whether pressed, enabled or not.
		ivReplacementOverlay.setBackgroundTintList(new ColorStateList(new int[][] { new int[]{} },
								new int[] { overlayColor }));
	}

	private ViewGroup bindHolidaysRequestTabPage(View view) {
		// Only used to pick the message format in setSolvedReplacement.
		boolean journeySession = "TimetableSession".equals(session.type);
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_pending_holidays_request_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		final TextView tvTitle = view.findViewById(R.id.tv_schedule_session_modal_pending_holidays_request_title);
		tvTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvSubtitle = view.findViewById(R.id.tv_schedule_session_modal_pending_holidays_request_message);

		final RoundedImageView ivReplacementOverlay = view.findViewById(R.id.iv_schedule_session_modal_pending_holidays_request_overlay);

		final RoundedImageView ivReplacementAvatar = view.findViewById(R.id.iv_schedule_session_modal_pending_holidays_request_avatar);

		final RoundedImageView ivReplacementAvatar2 = view.findViewById(R.id.iv_schedule_session_modal_pending_holidays_request_avatar2);

		final TextView tvReplacementName = view.findViewById(R.id.tv_schedule_session_modal_pending_holidays_request_name);

		final TextView tvReplacementName2 = view.findViewById(R.id.tv_schedule_session_modal_pending_holidays_request_name2);

		int userId = sharedPreferences.getInt("id", 0);
		// Precedence is pending, then solved, then in progress; the in-progress state renders
		// exactly like pending.
		if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_PENDING)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_SOLVED)) {
			setSolvedReplacement(tvTitle, tvSubtitle, userId, journeySession, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_HOLIDAYS_IN_PROGRESS)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		}
		CustomButton btCheckSessionData = view.findViewById(R.id.bt_schedule_session_modal_pending_holidays_check_session_data);
		btCheckSessionData.setBackgroundColor(Color.parseColor(session.color));
		// Switches to the first tab by clicking the report tab button, whose handler hides this
		// page and shows the info or report page. getView() is the fragment root, which exists
		// once onCreateView has returned.
		btCheckSessionData.setOnClickListener(v -> {
			Button parentButton = getView().findViewById(R.id.bt_schedule_sesson_conflict_report);
			parentButton.callOnClick();
		});
		// Styling is applied after the background color and click listener are set.
		ContextResourceHelper.prepareCustomButton(getContext(), btCheckSessionData);
		return containerView;
	}

	/**
	 * Same structure and precedence as the holidays page, driven by the three incapacitation
	 * states and with its own view ids.
	 */
	private ViewGroup bindIncapacitationTabPage(View view) {
		boolean journeySession = "TimetableSession".equals(session.type);
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_pending_incapacitation_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		final TextView tvTitle = view.findViewById(R.id.tv_schedule_session_modal_pending_incapacitation_title);
		tvTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvSubtitle = view.findViewById(R.id.tv_schedule_session_modal_pending_incapacitation_message);

		final RoundedImageView ivReplacementOverlay = view.findViewById(R.id.iv_schedule_session_modal_pending_incapacitation_overlay);

		final RoundedImageView ivReplacementAvatar = view.findViewById(R.id.iv_schedule_session_modal_pending_incapacitation_avatar);

		final RoundedImageView ivReplacementAvatar2 = view.findViewById(R.id.iv_schedule_session_modal_pending_incapacitation_avatar2);

		final TextView tvReplacementName = view.findViewById(R.id.tv_schedule_session_modal_pending_incapacitation_name);

		final TextView tvReplacementName2 = view.findViewById(R.id.tv_schedule_session_modal_pending_incapacitation_name2);

		int userId = sharedPreferences.getInt("id", 0);
		if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_PENDING)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_SOLVED)) {
			setSolvedReplacement(tvTitle, tvSubtitle, userId, journeySession, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_INCAPACITATION_IN_PROGRESS)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		}
		CustomButton btCheckSessionData = view.findViewById(R.id.bt_schedule_session_modal_pending_incapacitation_check_session_data);
		btCheckSessionData.setBackgroundColor(Color.parseColor(session.color));
		btCheckSessionData.setOnClickListener(v -> {
			Button parentButton = getView().findViewById(R.id.bt_schedule_sesson_conflict_report);
			parentButton.callOnClick();
		});
		ContextResourceHelper.prepareCustomButton(getContext(), btCheckSessionData);
		return containerView;
	}

	/**
	 * Same structure and precedence as the holidays page, driven by the three EHC states and with
	 * its own view ids.
	 */
	private ViewGroup bindEhcTabPage(View view) {
		boolean journeySession = "TimetableSession".equals(session.type);
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_pending_ehc_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		final TextView tvTitle = view.findViewById(R.id.tv_schedule_session_modal_pending_ehc_title);
		tvTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvSubtitle = view.findViewById(R.id.tv_schedule_session_modal_pending_ehc_message);

		final RoundedImageView ivReplacementOverlay = view.findViewById(R.id.iv_schedule_session_modal_pending_ehc_overlay);

		final RoundedImageView ivReplacementAvatar = view.findViewById(R.id.iv_schedule_session_modal_pending_ehc_avatar);

		final RoundedImageView ivReplacementAvatar2 = view.findViewById(R.id.iv_schedule_session_modal_pending_ehc_avatar2);

		final TextView tvReplacementName = view.findViewById(R.id.tv_schedule_session_modal_pending_ehc_name);

		final TextView tvReplacementName2 = view.findViewById(R.id.tv_schedule_session_modal_pending_ehc_name2);

		int userId = sharedPreferences.getInt("id", 0);
		if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_PENDING)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_SOLVED)) {
			setSolvedReplacement(tvTitle, tvSubtitle, userId, journeySession, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_EHC_IN_PROGRESS)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		}
		CustomButton btCheckSessionData = view.findViewById(R.id.bt_schedule_session_modal_pending_ehc_check_session_data);
		btCheckSessionData.setBackgroundColor(Color.parseColor(session.color));
		btCheckSessionData.setOnClickListener(v -> {
			Button parentButton = getView().findViewById(R.id.bt_schedule_sesson_conflict_report);
			parentButton.callOnClick();
		});
		ContextResourceHelper.prepareCustomButton(getContext(), btCheckSessionData);
		return containerView;
	}

	/**
	 * Same structure and precedence as the holidays page, driven by the three
	 * paid-leave-permission states and with its own view ids.
	 */
	private ViewGroup bindPlpTabPage(View view) {
		boolean journeySession = "TimetableSession".equals(session.type);
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_pending_plp_dialog_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		final TextView tvTitle = view.findViewById(R.id.tv_schedule_session_modal_pending_plp_title);
		tvTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvSubtitle = view.findViewById(R.id.tv_schedule_session_modal_pending_plp_message);

		final RoundedImageView ivReplacementOverlay = view.findViewById(R.id.iv_schedule_session_modal_pending_plp_overlay);

		final RoundedImageView ivReplacementAvatar = view.findViewById(R.id.iv_schedule_session_modal_pending_plp_avatar);

		final RoundedImageView ivReplacementAvatar2 = view.findViewById(R.id.iv_schedule_session_modal_pending_plp_avatar2);

		final TextView tvReplacementName = view.findViewById(R.id.tv_schedule_session_modal_pending_plp_name);

		final TextView tvReplacementName2 = view.findViewById(R.id.tv_schedule_session_modal_pending_plp_name2);

		int userId = sharedPreferences.getInt("id", 0);
		if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_PENDING)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_SOLVED)) {
			setSolvedReplacement(tvTitle, tvSubtitle, userId, journeySession, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2);
		} else if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_IN_PROGRESS)) {
			setPendingReplacement(tvTitle, tvSubtitle, ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, userId);
		}
		CustomButton btCheckSessionData = view.findViewById(R.id.bt_schedule_session_modal_pending_plp_check_session_data);
		btCheckSessionData.setBackgroundColor(Color.parseColor(session.color));
		btCheckSessionData.setOnClickListener(v -> {
			Button parentButton = getView().findViewById(R.id.bt_schedule_sesson_conflict_report);
			parentButton.callOnClick();
		});
		ContextResourceHelper.prepareCustomButton(getContext(), btCheckSessionData);
		return containerView;
	}

	private ViewGroup bindReportTabPage(View view) {
		// Only "EventSession" gets the attendance form; every other type, including the journey
		// kinds, gets the read-only journey report.
		if(session.type.equals("EventSession")) {
			return bindReportEventSessionTabPage(view);
		} else {
			return bindReportJourneyTabPage(view);
		}
	}

	private ViewGroup bindInfoTabPage(View view) {
		// Same type split as the report page: "EventSession" gets the event info page and any
		// other type the journey info page.
		if(session.type.equals("EventSession")) {
			return bindEventSessionInfoTabPage(view);
		} else {
			return bindJourneyInfoTabPage(view);
		}
	}

	private ViewGroup bindReportEventSessionTabPage(View view) {
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_schedule_session_modal_report, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		TextView tvReportRoom = view.findViewById(R.id.tv_schedule_session_modal_report_room);
		tvReportRoom.setText(session.subtitle);

		TextView tvReportEnd = view.findViewById(R.id.tv_schedule_session_modal_report_end);
		// The "HH:mm'h'" pattern prints a 24-hour time followed by a literal h, so 18:05 becomes
		// "18:05h".
		tvReportEnd.setText((new SimpleDateFormat("HH:mm'h'")).format(session.end));

		TextView tvReportStart = view.findViewById(R.id.tv_schedule_session_modal_report_start);
		tvReportStart.setText((new SimpleDateFormat("HH:mm'h'")).format(session.start));

		final TextView tvReportAttendanceLabel = view.findViewById(R.id.tv_schedule_session_modal_report_attendance_label);
		final TextView tvReportStartLabel = view.findViewById(R.id.tv_schedule_session_modal_report_start_label);
		final TextView tvReportEndLabel = view.findViewById(R.id.tv_schedule_session_modal_report_end_label);

		final TextView tvReportTitle = view.findViewById(R.id.tv_schedule_session_modal_report_title);
		tvReportTitle.setTextColor(Color.parseColor(session.color));

		TextView tvReportDuration = view.findViewById(R.id.tv_schedule_session_modal_report_duration);
		tvReportDuration.setText(session.duration);

		final EditText edReportAttendance = view.findViewById(R.id.et_schedule_session_modal_report_attendance);
		// A null attendance leaves the field empty; a number such as 12 is shown as "12".
		edReportAttendance.setText(session.attendance == null ? "" : String.valueOf(session.attendance));

		final TextView tvReportSubtitle = view.findViewById(R.id.tv_schedule_session_modal_report_subtitle);

		tvReportTitle.setText("");
		tvReportSubtitle.setText("");

		final CustomButton btReport = view.findViewById(R.id.bt_schedule_session_modal_report_update_report);
		ContextResourceHelper.prepareCustomButton(getContext(), btReport, Color.parseColor(session.color));

		// Starts disabled, and since the text was set before the watcher is attached, a prefilled
		// attendance also leaves it disabled until the user edits the field. Example: attendance
		// 12 is shown, but the button only enables after a keystroke that leaves at least one
		// character.
		btReport.setEnabled(false);

		btReport.setOnClickListener(v -> {
			hideKeyboard();
			// Any text that does not parse as an integer, or one that overflows int, makes the
			// swallowed exception leave attendance at 0, which is then sent.
			int attendance = 0;
			try {
				attendance = Integer.valueOf(edReportAttendance.getText()
					.toString());
			} catch(Exception e) {}
			HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
				@Override
				public void requestDidStart() {
					showProgress(true);
				}

				@Override
				public void requestDidFinishOK(String responseString) {
					showProgress(false);
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						// Success means "session_signed" equals "done"; only then is the host told
						// that the session changed and asked to close. Any other value shows a
						// generic toast and keeps the page open for another attempt.
						if("done".equals(jsonObject.optString("session_signed"))) {
							btReport.setText(R.string.update_report);
							mListener.onSessionChanged(SessionConflictFragment.this, session);
							mListener.onCloseClick(SessionConflictFragment.this);
						} else {
							Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG)
								.show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void requestDidFailed(String responseString) {
					showProgress(false);
				}

				@Override
				public boolean shouldAbort() {
					return false;
				}
			});
			// Sends the session id and the parsed attendance; the listener above handles both
			// outcomes.
			httpClient.eventSessionsSessionSignature(session.id(), attendance);
		});

		edReportAttendance.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enabled whenever the field holds at least one character; clearing it disables
				// the button again.
				btReport.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Without a report conflict the page is a normal report with default label styling;
		// otherwise it switches to incident mode and marks each affected field with an asterisked
		// label in the conflict color.
		if(!isReportConflict()) {
			tvReportTitle.setText(R.string.report_session_title);
			tvReportAttendanceLabel.setText(R.string.attendance);
			tvReportAttendanceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_default_color));

			tvReportSubtitle.setText(String.format(getString(R.string.report_session_report_update_subtitle), session.title, (new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'")).format(session.start)));
		} else {
			tvReportTitle.setText(R.string.report_session_incident_title);
			// The incident blocks run in order and each may overwrite the subtitle, so the last
			// matching conflict decides it. Example: with both WITHOUT_ATTENDEES and
			// START_TIME_CONFLICT present, the start label is marked and the subtitle ends as the
			// deviation text, not the incomplete-report text.
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_WITHOUT_ATTENDEES)) {
				tvReportAttendanceLabel.setText(R.string.attendance_asterisk);
				tvReportAttendanceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				final String reportIncompleteSubtitle = getString(R.string.report_session_report_incomplete_subtitle);
				final String reportSubTitleHighlight = getString(R.string.report_session_report_incomplete_subtitle_bold);

				tvReportSubtitle.setText(ContextResourceHelper.getSpannableString(getContext(), reportIncompleteSubtitle, reportSubTitleHighlight));
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_START_TIME_CONFLICT)) {
				tvReportStartLabel.setText(R.string.session_start_asterisk);
				tvReportStartLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_END_TIME_CONFLICT)) {
				tvReportEndLabel.setText(R.string.session_end_asterisk);
				tvReportEndLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
			// Besides marking attendance, an unsigned session relabels the submit button as a sign
			// action.
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_UNSIGNED)) {
				tvReportAttendanceLabel.setText(R.string.attendance_asterisk);
				tvReportAttendanceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				final String reportIncompleteSubtitle = getString(R.string.report_session_report_incomplete_subtitle);
				final String reportSubTitleHighlight = getString(R.string.report_session_report_incomplete_subtitle_bold);

				tvReportSubtitle.setText(ContextResourceHelper.getSpannableString(getContext(), reportIncompleteSubtitle, reportSubTitleHighlight));

				btReport.setText(R.string.sign);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_STARTED)) {
				tvReportStartLabel.setText(R.string.session_start_asterisk);
				tvReportStartLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_FINISHED)) {
				tvReportEndLabel.setText(R.string.session_end_asterisk);
				tvReportEndLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
		}
		return containerView;
	}

	/**
	 * Journey report page: it only displays times and incident marks and has no attendance field
	 * or submit button, so hideKeyboard finds nothing to hide here.
	 */
	private ViewGroup bindReportJourneyTabPage(View view) {
		ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_schedule_session_modal_report_journey, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);
		TextView tvReportRole = view.findViewById(R.id.tv_schedule_session_modal_report_role);
		tvReportRole.setText(session.title);

		TextView tvReportEnd = view.findViewById(R.id.tv_schedule_session_modal_report_end);
		tvReportEnd.setText((new SimpleDateFormat("HH:mm'h'")).format(session.end));

		TextView tvReportStart = view.findViewById(R.id.tv_schedule_session_modal_report_start);
		tvReportStart.setText((new SimpleDateFormat("HH:mm'h'")).format(session.start));

		final TextView tvReportStartLabel = view.findViewById(R.id.tv_schedule_session_modal_report_start_label);
		final TextView tvReportEndLabel = view.findViewById(R.id.tv_schedule_session_modal_report_end_label);

		final TextView tvReportTitle = view.findViewById(R.id.tv_schedule_session_modal_report_title);
		tvReportTitle.setTextColor(Color.parseColor(session.color));

		final TextView tvReportSubtitle = view.findViewById(R.id.tv_schedule_session_modal_report_subtitle);

		tvReportTitle.setText("");
		tvReportSubtitle.setText("");

		// Uses the same incident logic as the event report, with journey strings, except that
		// there is no unsigned branch and no attendance label.
		if(!isReportConflict()) {
			tvReportTitle.setText(R.string.report_journey_title);
			tvReportSubtitle.setText(String.format(getString(R.string.report_session_journey_update_subtitle), session.title, (new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'")).format(session.start)));
		} else {
			tvReportTitle.setText(R.string.report_journey_incident_title);
			// The incident blocks run in order and each may overwrite the subtitle, so the last
			// matching conflict decides the final text, as on the event report page.
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_WITHOUT_ATTENDEES)) {
				final String reportIncompleteSubtitle = getString(R.string.report_journey_report_incomplete_subtitle);
				final String reportSubTitleHighlight = getString(R.string.report_journey_report_incomplete_subtitle_bold);

				tvReportSubtitle.setText(ContextResourceHelper.getSpannableString(getContext(), reportIncompleteSubtitle, reportSubTitleHighlight));
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_START_TIME_CONFLICT)) {
				tvReportStartLabel.setText(R.string.journey_start_asterisk);
				tvReportStartLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_journey_incident_desviation);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_END_TIME_CONFLICT)) {
				tvReportEndLabel.setText(R.string.journey_end_asterisk);
				tvReportEndLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_STARTED)) {
				tvReportStartLabel.setText(R.string.journey_start_asterisk);
				tvReportStartLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
			if(conflicts.contains(Session.Conflict.CONFLICT_TYPE_SESSION_NOT_FINISHED)) {
				tvReportEndLabel.setText(R.string.journey_end_asterisk);
				tvReportEndLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.session_modal_label_conflict_color));

				tvReportSubtitle.setText(R.string.report_session_incident_desviation);
			}
		}
		return containerView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Returns early when no listener was set, so a dialog dismissed without one finishes
		// quietly.
		if(getParentFragmentManager() == null || mListener == null) {
			return;
		}

		// Any dismissal, including back or an outside tap, reaches the host through onCloseClick.
		mListener.onCloseClick(this);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();

		// For a retained instance, clearing the dismiss message stops the dialog from sending its
		// dismiss callback when only the view is being destroyed, which here would also call
		// onCloseClick.
		if(dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	/**
	 * Event info page: shows the session's times and target and a pair of buttons, request
	 * replacement and cancel replacement, of which only one is visible at a time.
	 */
	private ViewGroup bindEventSessionInfoTabPage(final View view) {
		final ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_schedule_session_info_box2, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		TextView tvInfoActivityName = containerView.findViewById(R.id.tv_schedule_session_info_activity_name);
		tvInfoActivityName.setText(session.title);

		TextView tvInfoEnd = containerView.findViewById(R.id.tv_schedule_session_info_end);
		tvInfoEnd.setText((new SimpleDateFormat("HH:mm'h'")).format(session.end));

		TextView tvInfoStart = containerView.findViewById(R.id.tv_schedule_session_info_start);
		tvInfoStart.setText((new SimpleDateFormat("HH:mm'h'")).format(session.start));

		TextView tvInfoTarget = containerView.findViewById(R.id.tv_schedule_session_info_target);
		tvInfoTarget.setText(String.valueOf(session.target));

		containerView.findViewById(R.id.v_schedule_session_info_line)
			.setBackgroundColor(Color.parseColor(session.color));
		TextView tvInfoTitle = containerView.findViewById(R.id.tv_schedule_session_info_title);
		tvInfoTitle.setTextColor(Color.parseColor(session.color));

		final View btCancelReplacement = containerView.findViewById(R.id.bt_schedule_session_info_cancel_replacement);
		final View btReplacement = containerView.findViewById(R.id.bt_schedule_session_info_replacement);

		// Revoking happens without a confirmation step. On success the buttons swap back and the
		// host is notified, but the dialog stays open.
		final View.OnClickListener cancelReplacementListener = view1 -> {
			final int cancelRequestId = findCancelRequestId();
			(new HttpClient(new HttpClient.HttpClientListener() {
				@Override
				public void requestDidStart() {
					showProgressDialog(true);
				}

				@Override
				public void requestDidFinishOK(String responseString) {
					showProgressDialog(false);
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						if(jsonObject.optBoolean("done", true)) {
							btCancelReplacement.setVisibility(View.GONE);
							btReplacement.setVisibility(View.VISIBLE);
							mListener.onSessionChanged(SessionConflictFragment.this, session);
						} else {
							JSONObject errorObject = jsonObject.getJSONObject("error");
							Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_LONG)
								.show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void requestDidFailed(String responseString) {
					showProgressDialog(false);
				}

				@Override
				public boolean shouldAbort() {
					return false;
				}
			})).eventSessionsCancelRequest(cancelRequestId);
		};
		// Requesting goes through a confirmation dialog whose own progress indicator is used. On
		// success that dialog is dismissed, the buttons swap and the host is notified; on an
		// explicit failure it stays open and a toast shows the server message.
		final View.OnClickListener requestReplacementListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String replacementDialogMessage = String.format(getString(R.string.session_replacement_dialog_text), session.title, (new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'")).format(session.start));
				final ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
					@Override
					public void onOkClick(final ConfirmationDialog dialog) {
						(new HttpClient(new HttpClient.HttpClientListener() {
							@Override
							public void requestDidStart() {
								dialog.showProgressDialog(true);
							}

							@Override
							public void requestDidFinishOK(String responseString) {
								dialog.showProgressDialog(false);
								try {
									JSONObject jsonObject = new JSONObject(responseString);
									if(jsonObject.optBoolean("done", true)) {
										dialog.dismiss();

										btCancelReplacement.setVisibility(View.VISIBLE);
										btReplacement.setVisibility(View.GONE);
										mListener.onSessionChanged(SessionConflictFragment.this, session);
									} else {
										JSONObject errorObject = jsonObject.getJSONObject("error");
										Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_LONG)
											.show();
									}
								} catch(JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void requestDidFailed(String responseString) {
								dialog.showProgressDialog(false);
							}

							@Override
							public boolean shouldAbort() {
								return false;
							}
						})).eventSessionsCreateRequestSubstitution(session.id());
					}

					@Override
					public void onCancelClick(ConfirmationDialog dialog) {
						dialog.dismiss();
					}
				}, getString(R.string.request_replacement), replacementDialogMessage, getString(R.string.session_replacement_dialog_highlighted_text), getString(R.string.request), getString(R.string.cancel), Color.parseColor(session.color), Color.parseColor(session.color));
				dialog.show(getParentFragmentManager(), "dialog");
			}
		};

		btReplacement.setBackgroundColor(Color.parseColor(session.color));
		btReplacement.setOnClickListener(requestReplacementListener);
		btCancelReplacement.setOnClickListener(cancelReplacementListener);

		int userId = sharedPreferences.getInt("id", 0);
		// The initial button state comes from whether the session holds a cancel request id above
		// 0 for this user; 0 or a negative value means no request.
		if(session.findCancelRequestForUser(userId) > 0) {
			btCancelReplacement.setVisibility(View.VISIBLE);
			btReplacement.setVisibility(View.GONE);
		} else {
			btCancelReplacement.setVisibility(View.GONE);
			btReplacement.setVisibility(View.VISIBLE);
		}
		return containerView;
	}

	/**
	 * Journey info page: mirrors the event info page without the target field, using the timetable
	 * endpoints and journey texts.
	 */
	private ViewGroup bindJourneyInfoTabPage(final View view) {
		final ViewGroup containerView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_schedule_journey_info_box, (ViewGroup) view, false);
		((ViewGroup) view.findViewById(R.id.la_schedule_sesson_conflict_container)).addView(containerView);

		TextView tvInfoRole = containerView.findViewById(R.id.tv_schedule_journey_info_role);
		tvInfoRole.setText(session.title);

		TextView tvInfoEnd = containerView.findViewById(R.id.tv_schedule_journey_info_end);
		tvInfoEnd.setText((new SimpleDateFormat("HH:mm'h'")).format(session.end));

		TextView tvInfoStart = containerView.findViewById(R.id.tv_schedule_journey_info_start);
		tvInfoStart.setText((new SimpleDateFormat("HH:mm'h'")).format(session.start));

		containerView.findViewById(R.id.v_schedule_journey_info_line)
			.setBackgroundColor(Color.parseColor(session.color));
		TextView tvInfoTitle = containerView.findViewById(R.id.tv_schedule_journey_info_title);
		tvInfoTitle.setTextColor(Color.parseColor(session.color));

		final View btCancelReplacement = containerView.findViewById(R.id.bt_schedule_journey_info_cancel_replacement);
		final View btReplacement = containerView.findViewById(R.id.bt_schedule_journey_info_replacement);

		// Revokes through the timetable endpoint; the response handling matches the event info
		// page, swapping the buttons back on success.
		final View.OnClickListener cancelReplacementListener = view1 -> {
			final int cancelRequestId = findCancelRequestId();
			(new HttpClient(new HttpClient.HttpClientListener() {
				@Override
				public void requestDidStart() {
					showProgressDialog(true);
				}

				@Override
				public void requestDidFinishOK(String responseString) {
					showProgressDialog(false);
					try {
						JSONObject jsonObject = new JSONObject(responseString);
						if(jsonObject.optBoolean("done", true)) {
							btCancelReplacement.setVisibility(View.GONE);
							btReplacement.setVisibility(View.VISIBLE);
							mListener.onSessionChanged(SessionConflictFragment.this, session);
						} else {
							JSONObject errorObject = jsonObject.getJSONObject("error");
							Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_LONG)
								.show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void requestDidFailed(String responseString) {
					showProgressDialog(false);
				}

				@Override
				public boolean shouldAbort() {
					return false;
				}
			})).timetableSessionsCancelRequest(cancelRequestId);
		};
		// Same confirmation flow as the event info page, but it sends the substitution request to
		// the timetable endpoint.
		final View.OnClickListener requestReplacementListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String replacementDialogMessage = String.format(getString(R.string.journey_replacement_dialog_text), session.title, (new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'")).format(session.start));
				final ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
					@Override
					public void onOkClick(final ConfirmationDialog dialog) {
						(new HttpClient(new HttpClient.HttpClientListener() {
							@Override
							public void requestDidStart() {
								dialog.showProgressDialog(true);
							}

							@Override
							public void requestDidFinishOK(String responseString) {
								dialog.showProgressDialog(false);
								try {
									JSONObject jsonObject = new JSONObject(responseString);
									if(jsonObject.optBoolean("done", true)) {
										dialog.dismiss();

										btCancelReplacement.setVisibility(View.VISIBLE);
										btReplacement.setVisibility(View.GONE);
										mListener.onSessionChanged(SessionConflictFragment.this, session);
									} else {
										JSONObject errorObject = jsonObject.getJSONObject("error");
										Toast.makeText(getContext(), errorObject.getString("message"), Toast.LENGTH_LONG)
											.show();
									}
								} catch(JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void requestDidFailed(String responseString) {
								dialog.showProgressDialog(false);
							}

							@Override
							public boolean shouldAbort() {
								return false;
							}
						})).timetableSessionsCreateRequestSubstitution(session.id());
					}

					@Override
					public void onCancelClick(ConfirmationDialog dialog) {
						dialog.dismiss();
					}
				}, getString(R.string.request_replacement), replacementDialogMessage, getString(R.string.session_replacement_dialog_highlighted_text), getString(R.string.request), getString(R.string.cancel), Color.parseColor(session.color), Color.parseColor(session.color));
				dialog.show(getParentFragmentManager(), "dialog");
			}
		};

		btReplacement.setBackgroundColor(Color.parseColor(session.color));
		btReplacement.setOnClickListener(requestReplacementListener);
		btCancelReplacement.setOnClickListener(cancelReplacementListener);

		// As on the event info page, a cancel request id above 0 shows the cancel button and hides
		// the request button.
		int userId = sharedPreferences.getInt("id", 0);
		if(session.findCancelRequestForUser(userId) > 0) {
			btCancelReplacement.setVisibility(View.VISIBLE);
			btReplacement.setVisibility(View.GONE);
		} else {
			btCancelReplacement.setVisibility(View.GONE);
			btReplacement.setVisibility(View.VISIBLE);
		}
		return containerView;
	}

	/**
	 * Used for all five solved states. It scans conflicts of any solved type for entries whose
	 * newUserId is the current user and builds the subtitle from the entry's user and the session
	 * title, with the title highlighted. Each match overwrites the last; with no match the
	 * subtitle keeps whatever the caller or layout set, while the title is always the solved one.
	 */
	private void setSolvedReplacement(TextView tvTitle, TextView tvSubtitle, int userId, boolean journeySession, RoundedImageView ivReplacementOverlay, RoundedImageView ivReplacementAvatar, RoundedImageView ivReplacementAvatar2, TextView tvReplacementName, TextView tvReplacementName2) {
		tvTitle.setText(R.string.solved_replacement);
		for(Session.Conflict conflict : session.conflicts) {
			if(Session.Conflict.CONFLICT_TYPE_SUBTITUTION_DONE.equals(conflict.name) || Session.Conflict.CONFLICT_TYPE_HOLIDAYS_SOLVED.equals(conflict.name) || Session.Conflict.CONFLICT_TYPE_PAID_LEAVE_PERMISSION_SOLVED.equals(conflict.name) || Session.Conflict.CONFLICT_TYPE_INCAPACITATION_SOLVED.equals(conflict.name) || Session.Conflict.CONFLICT_TYPE_EHC_SOLVED.equals(conflict.name)) {
				for(Session.Conflict.Data conflictData : conflict.data) {
					if(conflictData.newUserId == userId) {
						final String solvedHint = journeySession ? String.format(getString(R.string.solved_journey_replacement_message), conflictData.user, session.title) : String.format(getString(R.string.solved_replacement_message), conflictData.user, session.title);
						ContextResourceHelper.spanText(getContext(), tvSubtitle, solvedHint, session.title);

						setAvatarBox(ivReplacementOverlay, ivReplacementAvatar, ivReplacementAvatar2, tvReplacementName, tvReplacementName2, conflictData, ContextCompat.getColor(getContext(), R.color.greenish_teal));
					}
				}
			}
		}
	}

	/**
	 * Only hides the keyboard; it neither closes the dialog nor notifies the listener.
	 */
	public void onBackPressed() {
		hideKeyboard();
	}

}
