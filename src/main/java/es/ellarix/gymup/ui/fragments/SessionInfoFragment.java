/*
 * Shows the details of one Session in a dialog and lets the user ask for a replacement, or cancel
 * such a request, through HttpClient. onCreateView picks one of two layouts from session.type.
 * Each bind method fills the texts and colours from the same Session, then wires buttons whose
 * HTTP callbacks toggle a progress dialog, parse a JSON reply and report back through
 * SessionInfoListener. newInstance must supply the Session and the listener before the view is
 * created, and the cancel-request id is cached between clicks in mCancelRequestId.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both bind methods expect session to be non-null and mListener to be set, since every button
 * click calls into the listener without a null check.
 */
public class SessionInfoFragment extends BaseDialogFragment
{
    /**
     * Set only by newInstance and held in plain fields, not in an arguments Bundle.
     */
    SessionInfoListener mListener;
    Session session;
    /**
     * Id of the cancel request from the last successful cancel reply; it stays 0 until such a
     * reply arrives, and 0 or below makes the event cancel button look the id up again.
     */
    private int mCancelRequestId;

    /**
     * Factory that stores the session and listener straight into the fields; no arguments Bundle
     * is built.
     */
    public static SessionInfoFragment newInstance(Session session, SessionInfoListener listener)
    {
        SessionInfoFragment fragment = new SessionInfoFragment();
        fragment.mListener = listener;
        fragment.session = session;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // With no session there is nothing to bind, so the dialog is dismissed and a blank View is
        // returned; neither bind method, both of which dereference session, then runs.
        if (session != null)
        {
            // Timetable sessions and time slots are shown as journeys
            if ("TimetableSession".equals(session.type) || "time_slot".equals(session.type))
            {
                return bindJourney(inflater, container);
            }
            // Any other type gets the event layout, a null type included, because equals on the
            // string literal returns false for null.
            return bindEventSession(inflater, container);
        }
        dismiss();
        return new View(getContext());
    }


    /**
     * Fills the event layout and wires its close, replacement and cancel-replacement buttons;
     * every colour comes from session.color, which Color.parseColor must accept (for example
     * "#FF5722"), or it throws IllegalArgumentException.
     */
    @NonNull
    private View bindEventSession(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.fragment_schedule_session_info, container, false);
        View cancel = view.findViewById(R.id.ibt_cancel);
        View cancel_big = view.findViewById(R.id.iv_cancel_big);
        // Both the small and the large close control go to the listener; the fragment does not
        // dismiss itself here.
        cancel.setOnClickListener(v -> mListener.onCloseClick(SessionInfoFragment.this));
        cancel_big.setOnClickListener(v -> mListener.onCloseClick(SessionInfoFragment.this));

        TextView tvActivityName = view.findViewById(R.id.tv_schedule_session_info_activity_name);
        tvActivityName.setText(session.title);

        TextView tvEnd = view.findViewById(R.id.tv_schedule_session_info_end);
        // The quoted h is a literal suffix, so an end time of 18:30 shows as "18:30h", formatted
        // in the default time zone.
        tvEnd.setText(new SimpleDateFormat("HH:mm'h'").format(session.end));

        TextView tvStart = view.findViewById(R.id.tv_schedule_session_info_start);
        tvStart.setText(new SimpleDateFormat("HH:mm'h'").format(session.start));

        TextView tvTarget = view.findViewById(R.id.tv_schedule_session_info_target);
        tvTarget.setText(String.valueOf(session.target));

        View vLine = view.findViewById(R.id.v_schedule_session_info_line);
        vLine.setBackgroundColor(Color.parseColor(session.color));

        TextView tvReserva = view.findViewById(R.id.tv_schedule_session_info_title);
        tvReserva.setTextColor(Color.parseColor(session.color));

        View btCancelReplacement = view.findViewById(R.id.bt_schedule_session_info_cancel_replacement);
        View btReplacement = view.findViewById(R.id.bt_schedule_session_info_replacement);

        btCancelReplacement.setOnClickListener(v -> {
            // Prefers the id cached from an earlier successful cancel reply; 0 or a negative value
            // means none is known yet, so it is looked up from the session for the stored user.
            int cancelRequestId = mCancelRequestId;
            if (cancelRequestId <= 0)
            {
                cancelRequestId = findCancelRequestId();
            }
            // The callbacks wrap the request in this fragment's progress dialog; shouldAbort
            // returning false means nothing here cuts the request short.
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String result)
                {
                    showProgressDialog(false);
                    try
                    {
                        JSONObject data = new JSONObject(result);
                        // A reply with no done key counts as success because of the true default.
                        // For example, {"done":false,"error":{"message":"X"}} shows X in a toast,
                        // while done false with no error object makes getJSONObject throw, which
                        // ends in the catch with no toast.
                        if (data.optBoolean("done", true))
                        {
                            // Caches the returned id for the next click; if the key is absent,
                            // optInt stores 0, which forces a fresh lookup next time.
                            mCancelRequestId = data.optInt("cancel_request_Id", 0);
                            btCancelReplacement.setVisibility(View.VISIBLE);
                            btReplacement.setVisibility(View.GONE);
                            // Hands the same Session instance back to the listener after the
                            // button visibilities are switched.
                            mListener.onSessionChanged(SessionInfoFragment.this, session);
                        } else
                        {
                            JSONObject error = data.getJSONObject("error");
                            Toast.makeText(getContext(), error.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void requestDidFailed(String result)
                {
                    // On failure only the progress dialog is hidden; the buttons and the cached id
                    // stay as they were and no message is shown.
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.eventSessionsCancelRequest(cancelRequestId);
        });

        // Colours the replacement button with the session colour; the cast needs the layout's view
        // to be a CustomButton, otherwise a ClassCastException is thrown.
        ContextResourceHelper.prepareCustomButton(getContext(), (CustomButton) btReplacement,
                Color.parseColor(session.color));
        // Replacement is offered only for sessions that have not started; a start equal to the
        // current millisecond already disables it.
        btReplacement.setEnabled(session.start.getTime() > System.currentTimeMillis());
        btReplacement.setOnClickListener(v -> {
            // Builds the confirmation text from the title and start. For example, a start of 5
            // March at 09:00 becomes "5 de March a las 09:00h" under an English default locale,
            // since the month name follows Locale.getDefault.
            String message = String
                    .format(getString(R.string.session_replacement_dialog_text),
                            session.title,
                            new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'").format(session.start));
            ConfirmationDialog
                    .newInstance(new ConfirmationDialog.ConfirmationDialogListener()
                                 {
                                     @Override
                                     public void onOkClick(ConfirmationDialog dialog)
                                     {
                                         // Runs inside the confirmation dialog, so progress is
                                         // shown on that dialog rather than on this fragment.
                                         HttpClient httpClient = new HttpClient(
                                                 new HttpClient.HttpClientListener()
                                                 {
                                                     @Override
                                                     public void requestDidStart()
                                                     {
                                                         dialog.showProgressDialog(true);
                                                     }

                                                     @Override
                                                     public void requestDidFinishOK(String result)
                                                     {
                                                         dialog.showProgressDialog(false);
                                                         try
                                                         {
                                                             JSONObject data = new JSONObject(result);
                                                             // Uses the same done-default rule as the cancel
                                                             // reply; success dismisses the confirmation and
                                                             // closes this fragment through the listener instead
                                                             // of switching buttons.
                                                             if (data.optBoolean("done", true))
                                                             {
                                                                 dialog.dismiss();
                                                                 mListener.onCloseClick(SessionInfoFragment.this);
                                                             } else
                                                             {
                                                                 JSONObject error = data.getJSONObject("error");
                                                                 Toast.makeText(SessionInfoFragment.this.getContext(), error.getString("message"), Toast.LENGTH_LONG).show();
                                                             }
                                                         } catch (JSONException e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                     }

                                                     @Override
                                                     public void requestDidFailed(String result)
                                                     {
                                                         dialog.showProgressDialog(false);
                                                     }

                                                     @Override
                                                     public boolean shouldAbort()
                                                     {
                                                         return false;
                                                     }
                                                 });
                                         // The session is identified to the event-session
                                         // substitution endpoint by session.id().
                                         httpClient.eventSessionsCreateRequestSubstitution(session.id());
                                     }

                                     @Override
                                     public void onCancelClick(ConfirmationDialog dialog)
                                     {
                                         // Cancelling closes only the confirmation; this fragment
                                         // stays open.
                                         dialog.dismiss();
                                     }
                                 }
                            , getString(R.string.request_replacement)
                            , message
                            , getString(R.string.session_replacement_dialog_highlighted_text)
                            , getString(R.string.request)
                            , getString(R.string.cancel)
                            , Color.parseColor(session.color)
                            , Color.parseColor(session.color))
                    .show(getParentFragmentManager(), "dialog");
        });
        return view;
    }

    /**
     * Reads the user id stored under key "id" in the default SharedPreferences, falling back to 0
     * when absent, and asks the session for that user's cancel request; getContext must be
     * non-null, so the fragment has to be attached.
     */
    private int findCancelRequestId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int userId = prefs.getInt("id", 0);
        return session.findCancelRequestForUser(userId);
    }

    /**
     * Journey variant of the same dialog: the same header fields plus a request-hours button, with
     * substitution and cancellation sent to the timetable-session endpoints.
     */
    @NonNull
    private View bindJourney(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.fragment_schedule_journey_info, container, false);
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> mListener.onCloseClick(SessionInfoFragment.this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> mListener.onCloseClick(SessionInfoFragment.this));

        TextView tvRole = view.findViewById(R.id.tv_schedule_journey_info_role);
        tvRole.setText(session.title);

        TextView tvEnd = view.findViewById(R.id.tv_schedule_journey_info_end);
        tvEnd.setText(new SimpleDateFormat("HH:mm'h'").format(session.end));

        TextView tvStart = view.findViewById(R.id.tv_schedule_journey_info_start);
        tvStart.setText(new SimpleDateFormat("HH:mm'h'").format(session.start));

        View vLine = view.findViewById(R.id.v_schedule_journey_info_line);
        vLine.setBackgroundColor(Color.parseColor(session.color));

        TextView tvReserva = view.findViewById(R.id.tv_schedule_journey_info_title);
        tvReserva.setTextColor(Color.parseColor(session.color));

        View btCancelReplacement = view.findViewById(R.id.bt_schedule_journey_info_cancel_replacement);
        View btReplacement = view.findViewById(R.id.bt_schedule_journey_info_replacement);

        CustomButton btRequestHours = view.findViewById(R.id.bt_schedule_journey_info_request_hours);
        // Request hours is styled by a different helper than the replacement button and only hands
        // control to the listener.
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btRequestHours);
        btRequestHours.setOnClickListener(v -> mListener.onRequestHours(SessionInfoFragment.this));

        ContextResourceHelper.prepareCustomButton(getContext(), (CustomButton) btReplacement,
                Color.parseColor(session.color));
        // Same rule as for events: the button is enabled only while the start lies in the future.
        btReplacement.setEnabled(session.start.getTime() > System.currentTimeMillis());
        btReplacement.setOnClickListener(v -> {
            String message = String
                    .format(getString(R.string.journey_replacement_dialog_text),
                            session.title,
                            new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'").format(session.start));
            ConfirmationDialog
                    .newInstance(new ConfirmationDialog.ConfirmationDialogListener()
                                 {
                                     @Override
                                     public void onOkClick(ConfirmationDialog dialog)
                                     {
                                         HttpClient httpClient = new HttpClient(
                                                 new HttpClient.HttpClientListener()
                                                 {
                                                     @Override
                                                     public void requestDidStart()
                                                     {
                                                         dialog.showProgressDialog(true);
                                                     }

                                                     @Override
                                                     public void requestDidFinishOK(String result)
                                                     {
                                                         dialog.showProgressDialog(false);
                                                         try
                                                         {
                                                             JSONObject data = new JSONObject(result);
                                                             if (data.optBoolean("done", true))
                                                             {
                                                                 dialog.dismiss();
                                                                 mListener.onCloseClick(SessionInfoFragment.this);
                                                             } else
                                                             {
                                                                 JSONObject error = data.getJSONObject("error");
                                                                 Toast.makeText(SessionInfoFragment.this.getContext(), error.getString("message"), Toast.LENGTH_LONG).show();
                                                             }
                                                         } catch (JSONException e)
                                                         {
                                                             e.printStackTrace();
                                                         }
                                                     }

                                                     @Override
                                                     public void requestDidFailed(String result)
                                                     {
                                                         dialog.showProgressDialog(false);
                                                     }

                                                     @Override
                                                     public boolean shouldAbort()
                                                     {
                                                         return false;
                                                     }
                                                 });
                                         // Timetable-session substitution endpoint; the
                                         // confirmation reuses the session highlighted-text string
                                         // while its body uses the journey text.
                                         httpClient.timetableSessionsCreateRequestSubstitution(session.id());
                                     }

                                     @Override
                                     public void onCancelClick(ConfirmationDialog dialog)
                                     {
                                         dialog.dismiss();
                                     }
                                 }
                            , getString(R.string.request_replacement)
                            , message
                            , getString(R.string.session_replacement_dialog_highlighted_text)
                            , getString(R.string.request)
                            , getString(R.string.cancel)
                            , Color.parseColor(session.color)
                            , Color.parseColor(session.color))
                    .show(getParentFragmentManager(), "dialog");
        });

        btCancelReplacement.setOnClickListener(v -> {
            // Unlike the event path, this ignores mCancelRequestId and looks the id up from the
            // session on every click.
            int cancelRequestId = findCancelRequestId();
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener()
            {
                @Override
                public void requestDidStart()
                {
                    showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String result)
                {
                    showProgressDialog(false);
                    try
                    {
                        JSONObject data = new JSONObject(result);
                        if (data.optBoolean("done", true))
                        {
                            // The returned id is still cached, though only the event cancel button
                            // reads mCancelRequestId back.
                            mCancelRequestId = data.optInt("cancel_request_Id", 0);
                            btCancelReplacement.setVisibility(View.VISIBLE);
                            btReplacement.setVisibility(View.GONE);
                            mListener.onSessionChanged(SessionInfoFragment.this, session);
                        } else
                        {
                            JSONObject error = data.getJSONObject("error");
                            Toast.makeText(getContext(), error.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void requestDidFailed(String result)
                {
                    showProgressDialog(false);
                }

                @Override
                public boolean shouldAbort()
                {
                    return false;
                }
            });
            httpClient.timetableSessionsCancelRequest(cancelRequestId);
        });
        return view;

    }

    /**
     * Every dismissal, including a back press or a touch outside, reaches onCloseClick, so the
     * listener also hears of closes that did not come from the close buttons; a null listener from
     * newInstance is tolerated here only.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null)
        {
            if (mListener != null)
            {
                mListener.onCloseClick(SessionInfoFragment.this);
            }
        }
    }

    /**
     * For a retained instance the dialog's dismiss message is cleared before the view goes, so
     * tearing the view down (for example on rotation) does not also dismiss the fragment.
     */
    @Override
    public void onDestroyView()
    {

        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Callbacks the host implements; each one passes this fragment back, so a single listener can
     * tell which dialog called it.
     */
    public interface SessionInfoListener
    {
        void onRequestHours(SessionInfoFragment sessionInfoFragment);

        void onCloseClick(SessionInfoFragment sessionInfoFragment);

        void onSessionChanged(SessionInfoFragment sessionInfoFragment, Session session);
    }

}
