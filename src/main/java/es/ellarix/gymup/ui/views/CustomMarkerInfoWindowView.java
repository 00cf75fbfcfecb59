/*
 * Builds the Google Maps info window for participant markers. getInfoWindow fills one view,
 * inflated once in the constructor and reused for every marker, with the tag's subtitle as the
 * title and its parsed date and start time as the subtitle. It returns that view as the whole
 * window, and getInfoContents returns null.
 */
package es.ellarix.gymup.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Summon;

import java.text.SimpleDateFormat;

public class CustomMarkerInfoWindowView implements GoogleMap.InfoWindowAdapter {
    private final View markerItemView;

    public CustomMarkerInfoWindowView() {
        markerItemView = LayoutInflater.from(App.getInstance()).inflate(R.layout.marker_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Every marker using this adapter must carry a SummonedGroupSessionParticipant tag, or the
        // cast fails.
        Summon.SummonedGroupSessionParticipant summon = (Summon.SummonedGroupSessionParticipant) marker.getTag();
        TextView tvTitle = (TextView) markerItemView.findViewById(R.id.tv_title);
        TextView tvSubtitle = (TextView) markerItemView.findViewById(R.id.tv_subtitle);

        tvTitle.setText(summon.subtitle);
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            tvSubtitle.setText(formatter.format(JSONParser.parseDate(summon.initialDate)) + " · " + summon.startTime);
        } catch (Exception e) {
            // Clearing the subtitle keeps text from the previously shown marker out of the reused
            // view.
            tvSubtitle.setText("");
        }

        return markerItemView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
