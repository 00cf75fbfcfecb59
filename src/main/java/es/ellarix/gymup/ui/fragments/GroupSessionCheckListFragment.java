/*
 * Shows a dialog listing a group session's participants in a two-column grid, where each tap
 * cycles a participant's attendance state. The participant objects are changed in place, and the
 * same list is held by the adapter and by the session that the save button sends through
 * HttpClient.passAssistanceGroupSession. The save result is reported with a toast on success or an
 * alert otherwise. Both close controls and any dismissal report to the listener's onCloseClick.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.adapter.GroupSessionCheckListUserAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSessionCheckListFragment extends BaseDialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments. Its participants list is mutated by
     * grid taps and later read by the save request.
     */
    Session session;
    GroupSessionCheckListFragmentListener mListener;
    private GroupSessionCheckListUserAdapter mAdapter;
    private RecyclerView rv;


    public static GroupSessionCheckListFragment newInstance(Session session, GroupSessionCheckListFragmentListener listener ) {

        GroupSessionCheckListFragment fragment = new GroupSessionCheckListFragment();
        fragment.mListener = listener;
        fragment.session = session;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for the session, no view is built and null is
        // returned.
        if (closedAfterProcessEnd(session))
            return null;
        View v = inflater.inflate(R.layout.fragment_group_session_check_list, container, false);

        View ibCancel = v.findViewById(R.id.ibt_cancel);
        View ivCancel = v.findViewById(R.id.iv_cancel_big);

        // Both close controls go to the same callback, and the fragment does not dismiss itself
        // from these clicks.
        ibCancel.setOnClickListener(v1 -> mListener.onCloseClick(this));
        ivCancel.setOnClickListener(v1 -> mListener.onCloseClick(this));

        TextView mTvTitle = v.findViewById(R.id.tv_group_session_check_list_title);
        // The attendee count is taken once, when the view is built. Example: with 5 participants
        // of whom 3 are marked attendee, the title is formatted with 3 and 5. Later taps do not
        // update it.
        int attendee = 0;
        for(Summon.SummonedGroupSessionParticipant.Participant participant : session.participants) {
            if(participant.attendee) attendee++;
        }
        mTvTitle.setText(String.format(getString(R.string.group_session_check_list_title), attendee, session.participants.size()));

        View btGroupSave = v.findViewById(R.id.bt_group_session_save);
        // Each click builds a new client. shouldAbort always returns false, so this listener never
        // cancels the request.
        btGroupSave.setOnClickListener(v1 -> new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFailed(String message) {
                // Hides the progress dialog and shows a fixed message. Any exception while
                // building or showing the alert is ignored.
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("Error confirmando no asistencia")
                            .setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ignored) {

                }
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "success" key throws JSONException, which falls to the generic
                    // alert in the outer catch.
                    boolean success = json.getBoolean("success");
                    if(success) {
                        Toast.makeText(getContext(), "Participantes guardados correctamente", Toast.LENGTH_LONG).show();
                    } else {
                        String error = "Error guardando asistentes";
                        try {
                            // The first entry of "errors" replaces the default text. If the array
                            // is missing or empty, the default message stays.
                            JSONArray array = json.getJSONArray("errors");
                            error = array.getString(0);
                        } catch (Exception ignored) { }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(error)
                                .setTitle("Error").setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch(Exception e) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("Error guardando asistentes")
                            .setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            }
        }).passAssistanceGroupSession(session));

        rv = v.findViewById(R.id.rv_group_session_participants);
        // Two columns per row; the cache keeps up to 12 off-screen row views without rebinding.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rv.setHasFixedSize(true);
        rv.setNestedScrollingEnabled(false);
        rv.setItemViewCacheSize(12);
        // Each tap cycles (attendee, delay): (false,false) goes to (true,false), then to
        // (true,true), then back to (false,false). An odd (false,true) state falls to the else
        // branch and becomes (true,false).
        mAdapter = new GroupSessionCheckListUserAdapter(session.participants, participant -> {
            if(participant.attendee && participant.delay) {
                participant.attendee = false;
                participant.delay = false;
            } else if(participant.attendee && !participant.delay) {
                participant.attendee = true;
                participant.delay = true;
            } else {
                participant.attendee = true;
                participant.delay = false;
            }
            // Rebinds every row so the new state shows. The title count is left unchanged.
            mAdapter.notifyDataSetChanged();
        });
        rv.setAdapter(mAdapter);

        return v;
    }

    /**
     * Casts the host to MainActivity to hide the system UI, then hides the keyboard. It relies on
     * getView() being non-null, so it only works while the view exists.
     */
    @Override
    protected void hideKeyboard() {
        ((MainActivity)getActivity()).hideSystemUI();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);
        // Any dismissal, not only the close controls, also reports onCloseClick when a listener is
        // set.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, clears the dialog's dismiss message so that destroying the view
        // does not send a dismissal through it.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    public interface GroupSessionCheckListFragmentListener {
        void onCloseClick(GroupSessionCheckListFragment fragment);
    }
}
