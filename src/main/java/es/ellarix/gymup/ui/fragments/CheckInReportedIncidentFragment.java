/*
 * Shows the signed-in user's category, full name and avatar from the default shared preferences
 * after a check-in incident has been reported. Either close view tells the listener given to
 * newInstance. Any dismissal also calls MainActivity's onPopupClose, and if that call throws, the
 * exception is ignored.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

public class CheckInReportedIncidentFragment extends BaseDialogFragment {

    /**
     * Held only in this field, so it is lost if the system recreates the fragment.
     */
    private OnReportedCheckInIncidentListener mListener;

    public interface OnReportedCheckInIncidentListener {
        void onReportedIncident(CheckInReportedIncidentFragment fragment);
    }

    public CheckInReportedIncidentFragment() {
        // Required empty public constructor
    }

    public static CheckInReportedIncidentFragment newInstance(OnReportedCheckInIncidentListener listener) {
        CheckInReportedIncidentFragment fragment = new CheckInReportedIncidentFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view when closedAfterProcessEnd reports true for the listener.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_checkin_reported_incident, container, false);
        View button = view.findViewById(R.id.ibt_cancel);
        // The listener is null-checked here, but only null-checked here. Clicking close does not
        // dismiss the dialog by itself.
        button.setOnClickListener(v -> {
            if(mListener!=null)mListener.onReportedIncident(CheckInReportedIncidentFragment.this);
        });
        View button1 = view.findViewById(R.id.iv_cancel_big);
        button1.setOnClickListener(v -> {
            if(mListener!=null)mListener.onReportedIncident(CheckInReportedIncidentFragment.this);
        });

        TextView mTvCategory = view.findViewById(R.id.tv_checkin_reported_incident_category);
        mTvCategory.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing preferences give empty strings. A stored name without a surname therefore shows
        // the name followed by a trailing space.
        mTvCategory.setText(pref.getString("user_category", ""));
        ((TextView)view.findViewById(R.id.tv_checkin_reported_incident_name)).setText(pref.getString("user_name", "") + " " + pref.getString("user_surname", ""));

        ImageView mImageView = view.findViewById(R.id.iv_checkin_reported_incident_avatar);
        String picture = pref.getString("user_picture",null);
        // A missing or empty picture becomes a null path, so Picasso shows only the placeholder
        // and fetches nothing.
        Picasso.get().load(TextUtils.isEmpty(picture) ? null : picture).placeholder(R.drawable.staff_default_user).into(mImageView);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any failure here is swallowed, such as no attached activity or a host that is not a
        // MainActivity.
        try{
            ((MainActivity)getActivity()).onPopupClose();
        }catch (Exception ignored){
        }
    }
}
