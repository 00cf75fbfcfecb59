/*
 * Lets the user report a check-in incident by choosing one of four types, optionally attaching a
 * file, and sending the report through HttpClient.punchIncident. Each type has an on and an off
 * button that toggle each other, and the chosen type lives in `type`, where 0 means none and keeps
 * Report disabled. Picking a file through the inherited document-or-camera dialog stores its URI
 * in mDocumentUri, which the next report sends. A response with status 200 updates MainActivity's
 * check-in status and opens a confirmation dialog whose callback closes both dialogs.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.ui.activities.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CheckInIncidentFragment extends BaseDialogFragment {
    static final int SUBTYPE_MANUAL_REPORT_ILLNESS = 1;
    static final int SUBTYPE_MANUAL_REPORT_ACCIDENT = 2;
    static final int SUBTYPE_MANUAL_REPORT_DELAY = 3;
    static final int SUBTYPE_MANUAL_REPORT_OTHER = 4;

    /**
     * ON_IDS, OFF_IDS and TYPES are parallel by index in the order illness, delay, accident,
     * other, which differs from the constant numbering: index 1 is the delay pair and maps to type
     * 3.
     */
    static final List<Integer> ON_IDS = Arrays.asList(R.id.bt_checkin_incident_illness_on, R.id.bt_checkin_incident_delay_on, R.id.bt_checkin_incident_accident_on, R.id.bt_checkin_incident_other_on);
    static final List<Integer> OFF_IDS = Arrays.asList(R.id.bt_checkin_incident_illness_off, R.id.bt_checkin_incident_delay_off, R.id.bt_checkin_incident_accident_off, R.id.bt_checkin_incident_other_off);
    static final int[] TYPES = new int[]{SUBTYPE_MANUAL_REPORT_ILLNESS, SUBTYPE_MANUAL_REPORT_DELAY, SUBTYPE_MANUAL_REPORT_ACCIDENT, SUBTYPE_MANUAL_REPORT_OTHER};
    /**
     * 0 means no type chosen, and onOffClick puts it back to 0.
     */
    int type = 0;
    private Button mBtAttach;
    private Button mBtReport;

    public CheckInIncidentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkin_incident, container, false);
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> dismiss());
        mBtAttach = view.findViewById(R.id.bt_checkin_incident_attach_file);
        mBtAttach.setOnClickListener(v -> attachDocument());
        mBtReport = view.findViewById(R.id.bt_checkin_incident_report);
        // A new HttpClient is built on every tap and sends the current type and mDocumentUri as
        // they are at that moment.
        mBtReport.setOnClickListener(v -> new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(final String response) {
                try {
                    // Only a body whose "status" is 200 has any effect; other statuses do nothing,
                    // while unparsable JSON or any exception in this block shows the error toast.
                    JSONObject jsonResponse = new JSONObject(response);
                    int status = jsonResponse.getInt("status");
                    if (status == 200) {

                        ((MainActivity)getActivity()).updateCheckInStatus("REPORTED_PUNCH_IN_OUT_INCIDENT");

                        // The confirmation's callback dismisses the confirmation first and then
                        // this incident dialog.
                        CheckInReportedIncidentFragment.newInstance(c -> {
                            c.dismiss();
                            CheckInIncidentFragment.this.dismiss();
                        }).show(getParentFragmentManager(), "dialog");
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.report_incident_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(final String errorMessage) {
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).punchIncident(type, mDocumentUri));


        // Each click finds its pair by index. Tapping the illness on-button gives pos 0 and type
        // TYPES[0] = 1, while the delay on-button gives pos 1 and type 3.
        for (Integer on : ON_IDS) {
            view.findViewById(on).setOnClickListener(v -> {
                int pos = ON_IDS.indexOf(on);
                onOnClick(ON_IDS.get(pos), OFF_IDS.get(pos), TYPES[pos]);
            });
        }
        for (Integer off : OFF_IDS) {
            view.findViewById(off).setOnClickListener(v -> {
                int pos = OFF_IDS.indexOf(off);
                onOffClick(ON_IDS.get(pos), OFF_IDS.get(pos));
            });
        }
        return view;
    }

    /**
     * Works like a radio group: every off-button is hidden and every on-button shown, then only
     * the chosen pair is flipped, so at most one type appears selected.
     */
    private void onOnClick(int idOn, int idOff, int type) {
        mBtReport.setEnabled(true);
        this.type = type;
        for (int id : OFF_IDS) {
            getView().findViewById(id).setVisibility(View.GONE);
        }
        getView().findViewById(idOff).setVisibility(View.VISIBLE);
        for (int id : ON_IDS) {
            getView().findViewById(id).setVisibility(View.VISIBLE);
        }
        getView().findViewById(idOn).setVisibility(View.GONE);
    }

    /**
     * Deselects the pair and sets type back to 0, which disables Report until another type is
     * picked.
     */
    private void onOffClick(int idOn, int idOff) {
        mBtReport.setEnabled(false);
        this.type = 0;
        getView().findViewById(idOn).setVisibility(View.VISIBLE);
        getView().findViewById(idOff).setVisibility(View.GONE);
    }

    // document -----------------------------------------------------------------------------------

    private void attachDocument() {
        // Accepts images, videos and PDF files.
        openDocumentOrCameraDialog(true, new String[]{"image/*", "video/*", "application/pdf"});
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the document-or-camera request is handled, and other
        // results leave the attach state unchanged.
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA && resultCode == Activity.RESULT_OK) {
            // When data is null, mDocumentUri keeps whatever value it already had, but the button
            // below is still marked as attached.
            if (data != null) {
                mDocumentUri = data.getData();
            }

            mBtAttach.setText(R.string.document_attached);
            // Disabling the button limits each report to one attachment.
            mBtAttach.setEnabled(false);
            getView().findViewById(R.id.tv_checkin_incident_attached).setVisibility(View.VISIBLE);
        }
    }
}
