package es.ellarix.gymup.ui.views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Checkin;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Info window of the punch-in/out markers of the in-outs map. One view is inflated once and reused
 * for every marker: the title is the marker's ("CHECK IN n", "CHECK OUT n" or "CHECK IN / OUT n")
 * and the subtitle the device name and the punch time(s) that marker stands for.
 */
public class InOutMarkerInfoWindowView implements GoogleMap.InfoWindowAdapter {
    private final View markerItemView;

    public InOutMarkerInfoWindowView() {
        markerItemView = LayoutInflater.from(App.getInstance()).inflate(R.layout.marker_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView tvTitle = markerItemView.findViewById(R.id.tv_title);
        TextView tvSubtitle = markerItemView.findViewById(R.id.tv_subtitle);
        String title = marker.getTitle() != null ? marker.getTitle() : "";
        tvTitle.setText(title);

        // The tag is the InOutsIconsInfo the marker was plotted from. Missing data leaves the
        // subtitle empty instead of failing.
        String subtitle = "";
        if (marker.getTag() instanceof Checkin.InOutsReport.Report.Data.InOutsIconsInfo) {
            Checkin.InOutsReport.Report.Data.InOutsIconsInfo info = (Checkin.InOutsReport.Report.Data.InOutsIconsInfo) marker.getTag();
            if (info.deviceInfo != null) {
                Checkin.InOutsReport.Report.Data.InOutsIconsInfo.DeviceInfo.DataPosition position = info.deviceInfo.dataPosition;
                String time = "";
                if (position != null) {
                    if (title.startsWith("CHECK IN / OUT")) {
                        time = format(position.datetimeIn) + " - " + format(position.datetimeOut);
                    } else if (title.startsWith("CHECK OUT")) {
                        time = format(position.datetimeOut);
                    } else {
                        time = format(position.datetimeIn);
                    }
                }
                String device = info.deviceInfo.deviceName != null ? info.deviceInfo.deviceName : "";
                subtitle = device.isEmpty() ? time : (time.isEmpty() ? device : device + " · " + time);
            }
        }
        tvSubtitle.setText(subtitle);

        return markerItemView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private static String format(Date date) {
        return date != null ? new SimpleDateFormat("HH:mm'h'").format(date) : "";
    }
}
