/*
 * Shows one summoned group-session participant in a dialog: labelled text fields, a map of the
 * summon place, and buttons to close, report non-attendance or get directions. Setting up the map
 * is a chain of calls: onViewCreated initialises the Maps SDK, its callback looks up the child
 * SupportMapFragment and requests the map, and onMapReady adds the marker. sgp and the listener
 * are set only in newInstance. Every dismissal passes through onDismiss and reports onCloseClick,
 * so the non-attendance path reports a close before onNoAttendanceNotified.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomMarkerInfoWindowView;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as both the SDK initialisation callback and the map-ready callback.
 */
public class SummonDetailFragment extends BaseDialogFragment implements OnMapReadyCallback, OnMapsSdkInitializedCallback {

    private GoogleMap mMap;
    SummonDetailListener mListener;
    /**
     * Source of every shown value and of the coordinates; it must be set before onCreateView runs.
     */
    Summon.SummonedGroupSessionParticipant sgp;

    public static SummonDetailFragment newInstance(Summon.SummonedGroupSessionParticipant sgp,
                                                   SummonDetailListener listener) {
        SummonDetailFragment fragment = new SummonDetailFragment();
        fragment.mListener = listener;
        fragment.sgp = sgp;
        return fragment;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        mMap = map;
        CustomMarkerInfoWindowView customMarkerInfoWindowView = new CustomMarkerInfoWindowView();
        mMap.setInfoWindowAdapter(customMarkerInfoWindowView);
        // With valid coordinates, the marker is tagged with sgp for the custom info window and the
        // camera zooms to street level (16). Otherwise there is no marker and the camera shows the
        // whole world at zoom 1 around 0,0.
        if (hasValidMarker()) {
            LatLng summonLocation = new LatLng(sgp.summon_latitude, sgp.summon_longitude);
            mMap.addMarker(new MarkerOptions()
                    .position(summonLocation)
                    .title(sgp.subtitle))
                    .setTag(sgp);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(summonLocation, 16));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 1));
        }
    }

    /**
     * Rejects null or NaN coordinates and any coordinate equal to exactly 0; for example, latitude
     * 40.4 with longitude 0.0 counts as invalid. The directions button uses the same test, so the
     * map and the button always agree.
     */
    private boolean hasValidMarker() {
        return sgp.summon_latitude != null
                && sgp.summon_longitude != null
                && sgp.summon_latitude != 0
                && sgp.summon_longitude != 0
                && !Double.isNaN(sgp.summon_latitude)
                && !Double.isNaN(sgp.summon_longitude);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback receives the renderer that was actually chosen, which can be LEGACY even
        // though LATEST is requested.
        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
        // Expects the layout to contain a SupportMapFragment with id map; getMapAsync later calls
        // onMapReady on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summon_detail, container, false);
        // After the layout: onDestroyView removes the map that it holds.
        if (closedAfterProcessEnd(sgp))
            return view;

        View cancelButton = view.findViewById(R.id.ibt_cancel);

        View cancelBigButton = view.findViewById(R.id.iv_cancel_big);
        cancelButton.setOnClickListener(v -> mListener.onCloseClick(this));
        cancelBigButton.setOnClickListener(v -> mListener.onCloseClick(this));
        TextView titleTV = view.findViewById(R.id.tv_summon_title);
        TextView subtitleTV = view.findViewById(R.id.tv_summon_subtitle);
        TextView summoned = view.findViewById(R.id.tv_summon_summoned);
        TextView location = view.findViewById(R.id.tv_summon_location);
        TextView responsible = view.findViewById(R.id.tv_summon_responsible);
        TextView summonComment = view.findViewById(R.id.tv_summon_comments);
        TextView dateTV = view.findViewById(R.id.tv_summon_date);
        TextView activity = view.findViewById(R.id.tv_summon_activity);
        TextView calendarIconTV = view.findViewById(R.id.tv_summon_calendar_icon);

        titleTV.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        subtitleTV.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        subtitleTV.setText(sgp.title);

        // The second argument is the formatted text with the name removed. If the text reads
        // "Label: NAME", getSpannableString receives "Label: ". The responsible, activity and
        // location lines below follow the same pattern.
        String summonedText = String.format(getString(R.string.summoned_name), sgp.participantName);
        summoned.setText(ContextResourceHelper.getSpannableString(getContext(),
                summonedText, summonedText.replace(sgp.participantName, "")));

        summonComment.setText(sgp.observations);

        List<String> responsibleNames = new ArrayList<>();
        for (Summon.SummonedGroupSessionParticipant.ResponsibleEmployee responsibleEmployee : sgp.responsibleEmployees) {
            responsibleNames.add(responsibleEmployee.fullname);
        }
        // Arrays.toString yields "[A, B]", and stripping the brackets leaves "A, B"; an empty list
        // yields "". Brackets inside a name are removed as well.
        String responsibles = Arrays.toString(responsibleNames.toArray())
                .replace("[", "")
                .replace("]", "");

        String responsibleText = String.format(getString(R.string.responsible_name), responsibles);
        responsible.setText(ContextResourceHelper.getSpannableString(getContext(),
                responsibleText, responsibleText.replace(responsibles, "")));

        String activityText = String.format(getString(R.string.activity_name), sgp.subtitle);
        activity.setText(ContextResourceHelper.getSpannableString(getContext(),
                activityText, activityText.replace(sgp.subtitle, "")));

        String locationText = String.format(getString(R.string.summon_location), sgp.location);
        location.setText(ContextResourceHelper.getSpannableString(getContext(),
                locationText, locationText.replace(sgp.location, "")));

        // Shows the date as day/month/year, a middle dot and then startTime; a date that
        // JSONParser cannot parse leaves the field empty.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateTV.setText(dateFormat.format(
                            JSONParser.parseDate(sgp.initialDate))
                    + " · "
                    + sgp.startTime);
        } catch (ParseException e) {
            dateTV.setText("");
        }

        calendarIconTV.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        dateTV.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        AppCompatImageButton howToArrive = view.findViewById(R.id.ibt_summon_how_to_arrive);
        howToArrive.setBackgroundTintList(ContextResourceHelper
                .getPrincipalColorStateList(getContext()));
        // Shown only for valid coordinates, so the geo URI built below never carries null or zero
        // values.
        howToArrive.setVisibility(hasValidMarker() ?
                View.VISIBLE : View.GONE);

        Button okButton = view.findViewById(R.id.bt_summon_ok);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) okButton);

        okButton.setOnClickListener(v -> mListener.onCloseClick(this));

        // The child dialog is shown through the parent fragment manager. Its close only dismisses
        // itself, while a successful notification dismisses this dialog too and then informs the
        // listener.
        view.findViewById(R.id.bt_summon_no_att).setOnClickListener(
                v -> SummonNotifyNoAttendanceFragment.newInstance(sgp,
                        new SummonNotifyNoAttendanceFragment.SummonNotifyNoAttendanceFragmentListener() {
                            @Override
                            public void onCloseClick(SummonNotifyNoAttendanceFragment
                                                             summonNotifyNoAttendanceFragment) {
                                summonNotifyNoAttendanceFragment.dismiss();
                            }

                            @Override
                            public void onNoAttendanceNotified(SummonNotifyNoAttendanceFragment summonNotifyNoAttendanceFragment) {
                                SummonDetailFragment.this.dismiss();
                                mListener.onNoAttendanceNotified(SummonDetailFragment.this);
                            }
                        })
                        .show(getParentFragmentManager(), "dialog"));

        view.findViewById(R.id.ibt_summon_how_to_arrive).setOnClickListener(view1 -> {
            // Locale.ENGLISH keeps the decimal point. Example: latitude 40.5, longitude -3.7 and
            // location "Main Hall" give "geo:40.5,-3.7?q=40.5,-3.7(Main+Hall)", with the label
            // URL-encoded in the platform default charset.
            Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH,
                    "geo:%s,%s?q=%s,%s(%s)",
                    sgp.summon_latitude,
                    sgp.summon_longitude,
                    sgp.summon_latitude,
                    sgp.summon_longitude,
                    URLEncoder.encode(sgp.location)));
            Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Limits the intent to the Google Maps app; startActivity throws
            // ActivityNotFoundException when that app is not installed.
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        });

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers every way the dialog closes, including a back press and a touch outside, and also
        // runs after onNoAttendanceNotified has called dismiss.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    /**
     * Clears the dismiss message for a retained instance, then removes the child map fragment.
     * commitAllowingStateLoss lets the removal go through even after the state has been saved.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    public interface SummonDetailListener {
        public void onCloseClick(SummonDetailFragment fragment);
        public void onNoAttendanceNotified(SummonDetailFragment fragment);
    }
}
