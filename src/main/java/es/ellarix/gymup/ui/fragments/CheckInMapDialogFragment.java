/*
 * Shows a map dialog that plots geolocated check-ins from a list of InOutsIconsInfo entries.
 * onViewCreated starts the Maps SDK with the latest renderer; its callback finds the child
 * SupportMapFragment and requests the map, and onMapReady adds the markers. Each entry whose icon
 * class contains "geolocation" becomes one of three shapes: an in-only marker, two markers for in
 * and out joined by a hidden polyline, or one combined marker. Tapping a marker shows its info
 * window and any polyline for that entry, and tapping the map hides the polyline. The camera is
 * then fitted to all markers. The listener hears onClose from the cancel icon and from dismissal.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.ui.views.InOutMarkerInfoWindowView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckInMapDialogFragment extends BaseDialogFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapsSdkInitializedCallback {

    /**
     * Set only by newInstance and read in onMapReady, so it must be non-null by the time the map
     * is ready.
     */
    private List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> mInOutsIconInfo;

    public static CheckInMapDialogFragment newInstance(List<Checkin.InOutsReport.Report.Data.InOutsIconsInfo> inOutsIconsInfo, CheckInMapDialogFragmentListener listener) {
        CheckInMapDialogFragment newFragment = new CheckInMapDialogFragment();
        newFragment.mListener = listener;
        newFragment.mInOutsIconInfo = inOutsIconsInfo;
        return newFragment;
    }

    CheckInMapDialogFragmentListener mListener;

    private GoogleMap mMap;
    /**
     * Holds the last tapped marker so its info window can be hidden when another marker is tapped.
     */
    private Marker mMarker;
    /**
     * Holds the polyline currently shown, or null when the tapped marker has none.
     */
    private Polyline mPolyline;
    /**
     * Both markers of a separated in/out pair map to the same polyline, while single markers have
     * no entry.
     */
    private final Map<Marker, Polyline> mPolylines = new HashMap<>();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);

        InOutMarkerInfoWindowView informationInOutWindow = new InOutMarkerInfoWindowView();
        mMap.setInfoWindowAdapter(informationInOutWindow);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng last = null;
        // Only plotted entries increase the count, so labels stay consecutive. For example,
        // entries A, B and C with B not geolocated are labelled 1 and 2.
        int number = 1;
        for (Checkin.InOutsReport.Report.Data.InOutsIconsInfo inOutsIconInfo : mInOutsIconInfo) {
            // Any class string containing "geolocation", at its start too, is plotted.
            if (inOutsIconInfo.deviceInfo.iconClass != null &&
                    inOutsIconInfo.deviceInfo.iconClass.indexOf("geolocation") >= 0) {
                // A null, zero or NaN exit latitude is treated as having no check-out, so only the
                // entry point is plotted.
                if (inOutsIconInfo.deviceInfo.dataPosition.latitudeOut == null ||
                        inOutsIconInfo.deviceInfo.dataPosition.latitudeOut == 0 ||
                        Double.isNaN(inOutsIconInfo.deviceInfo.dataPosition.latitudeOut)) {
                    last = new LatLng(inOutsIconInfo.deviceInfo.dataPosition.latitudeIn,
                            inOutsIconInfo.deviceInfo.dataPosition.longitudeIn);
                    BitmapDescriptor iconDescriptor =  BitmapDescriptorFactory.fromResource(R.drawable.icon_map_in);
                    Marker markIn = mMap.addMarker(new MarkerOptions().icon(iconDescriptor).position(last).anchor(0.5f, 1)
                            .title("CHECK IN " + number));
                    markIn.setTag(inOutsIconInfo);
                    builder.include(markIn.getPosition());
                }
                else {
                    // Location.distanceBetween writes the distance in metres into results[0].
                    float[] results = new float[]{0};
                    Location.distanceBetween(inOutsIconInfo.deviceInfo.dataPosition.latitudeIn, inOutsIconInfo.deviceInfo.dataPosition.longitudeIn,
                            inOutsIconInfo.deviceInfo.dataPosition.latitudeOut, inOutsIconInfo.deviceInfo.dataPosition.longitudeOut, results);
                    // Points more than 20 m apart get separate markers joined by a polyline, so 35
                    // m gives two markers. At 12 m or less, one combined marker is placed at the
                    // entry point.
                    if (results[0] > 20) {
                        LatLng posIn = new LatLng(inOutsIconInfo.deviceInfo.dataPosition.latitudeIn,
                                inOutsIconInfo.deviceInfo.dataPosition.longitudeIn);
                        BitmapDescriptor iconDescriptor =  BitmapDescriptorFactory.fromResource(R.drawable.icon_map_in);
                        Marker markIn = mMap.addMarker(new MarkerOptions().icon(iconDescriptor).position(posIn).anchor(0.5f, 1)
                                .title("CHECK IN " + number));
                        markIn.setTag(inOutsIconInfo);
                        builder.include(markIn.getPosition());

                        // `last` ends at the exit point, so the camera fallback centres on the
                        // most recently plotted position.
                        last = new LatLng(inOutsIconInfo.deviceInfo.dataPosition.latitudeOut,
                                inOutsIconInfo.deviceInfo.dataPosition.longitudeOut);
                        iconDescriptor =  BitmapDescriptorFactory.fromResource(R.drawable.icon_map_out);
                        Marker markOut = mMap.addMarker(new MarkerOptions().icon(iconDescriptor).position(last).anchor(0.5f, 1)
                                .title("CHECK OUT " + number));
                        markOut.setTag(inOutsIconInfo);
                        builder.include(markOut.getPosition());

                        // The polyline starts hidden and is registered under both markers, so
                        // tapping either marker reveals it.
                        Polyline polyline = mMap.addPolyline(new PolylineOptions()
                                .clickable(false)
                                .add(
                                        markIn.getPosition(),
                                        markOut.getPosition()));
                        mPolylines.put(markIn, polyline);
                        mPolylines.put(markOut, polyline);
                        polyline.setVisible(false);

                    } else {
                        last = new LatLng(inOutsIconInfo.deviceInfo.dataPosition.latitudeIn,
                                inOutsIconInfo.deviceInfo.dataPosition.longitudeIn);
                        BitmapDescriptor iconDescriptor =  BitmapDescriptorFactory.fromResource(R.drawable.icon_map_in_out);
                        Marker mark = mMap.addMarker(new MarkerOptions().icon(iconDescriptor).position(last).anchor(0.5f, 1)
                                .title("CHECK IN / OUT " + number));
                        mark.setTag(inOutsIconInfo);
                        builder.include(mark.getPosition());

                    }
                }
                number++;
            }
        }
        // Centrar mapa o situar marcador(es)
        if (last != null) {
            LatLngBounds bounds = builder.build();
            final LatLng center = last;
            // The 50 dp padding is converted to pixels, so a density of 2.0 gives 100 px.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int)(50*getResources().getDisplayMetrics().density));
            // Posting to the view defers the move until after layout, because newLatLngBounds
            // fails on a map with no size yet. On failure, the camera centres on `last` at zoom
            // 16.
            getView().post(() -> {
                try {
                    mMap.moveCamera(cameraUpdate);
                } catch (Exception e) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
                }
            });
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mMarker != null) {
            mMarker.hideInfoWindow();
        }
        mMarker = marker;
        marker.showInfoWindow();

        if (mPolyline != null) {
            mPolyline.setVisible(false);
        }
        // Markers without a pair return null, so tapping them leaves no polyline visible.
        mPolyline = mPolylines.get(marker);
        if (mPolyline != null) {
            mPolyline.setVisible(true);
        }

        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mPolyline != null) {
            mPolyline.setVisible(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is not requested here; the request waits until the SDK reports its renderer in
        // onMapsSdkInitialized.
        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, this);
    }


    @Override
    public void onMapsSdkInitialized(final MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
            default:
                break;
        }

        // The layout must contain a SupportMapFragment with id map among this fragment's children,
        // otherwise the cast or the call fails.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // If inflation throws, any child fragment already registered under the map id is removed
        // and the layout is inflated once more. A second failure is not caught.
        try {
            view = inflater.inflate(R.layout.fragment_check_in_map_dialog_fragment, container, false);
        }
        catch (Exception e) {
            Fragment fragment1 = getChildFragmentManager().findFragmentById(R.id.map);
            if (fragment1 != null) {
                FragmentTransaction ft1 = getChildFragmentManager().beginTransaction();
                ft1.remove(fragment1);
                ft1.commit();
            }
            view = inflater.inflate(R.layout.fragment_check_in_map_dialog_fragment, container, false);
        }
        // The cancel icon only notifies the listener and clears it; it does not dismiss the
        // dialog.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onClose(this);
            mListener = null;
        });
        return view;
    }

    @Override
    public void onActivityCreated() {

    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unlike the cancel icon, this path leaves mListener set.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, the dismiss message is cleared so that destroying the view does
        // not send it.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();

        // After the view is destroyed, the map fragment is removed, and any exception from the
        // lookup or removal is ignored so teardown continues.
        try {
            Fragment fragment1 = getChildFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft1 = getActivity().getSupportFragmentManager().beginTransaction();
            ft1.remove(fragment1);
            ft1.commit();
        }
        catch (Exception e) {
        }
    }

    public interface CheckInMapDialogFragmentListener {
        void onClose(CheckInMapDialogFragment dialog);
    }
}
