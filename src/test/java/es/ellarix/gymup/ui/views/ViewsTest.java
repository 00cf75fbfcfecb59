/*
 * Robolectric checks of the custom views: CalendarDay ordering and equality with months counted
 * from zero, MaterialCalendarView tap reporting, day decorators and month changes, CropImageView's
 * fixed-ratio crop and rotation, and OnOneOffClickListener ignoring repeated clicks. Each view
 * test builds a bare Activity and sets the view as its content. The calendar and cropper tests
 * then idle the main looper, so work queued on the main thread runs before the assertions.
 */
package es.ellarix.gymup.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.DayViewDecorator;
import es.ellarix.gymup.ui.views.calendar.DayViewFacade;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;
import es.ellarix.gymup.ui.views.cropper.CropImageView;


/** The rules of the views that the calendar, profile-photo and punch screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void calendarDaysCompareByValueWithMonthsFromZero() {
        CalendarDay lastOfJanuary = CalendarDay.from(2026, 0, 31);
        CalendarDay firstOfFebruary = CalendarDay.from(2026, 1, 1);
        List<CalendarDay> days = new ArrayList<>(Arrays.asList(firstOfFebruary, lastOfJanuary));
        // The list starts with February, so January coming first shows the order comes from the
        // dates, not from the insertion order.
        Collections.sort(days);
        assertEquals(lastOfJanuary, days.get(0));
        assertTrue(lastOfJanuary.isBefore(firstOfFebruary));
        // A fresh instance with the same date is found, so CalendarDay equality is by value.
        assertTrue(days.contains(CalendarDay.from(2026, 1, 1)));
        // Month 1 maps to java.util.Calendar.FEBRUARY, whose value is also 1, so no offset is
        // added.
        assertEquals(java.util.Calendar.FEBRUARY, firstOfFebruary.getCalendar().get(java.util.Calendar.MONTH));
    }

    @Test
    public void calendarReportsTheTappedDayAndDecoratesOnlyTheChosenDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialCalendarView calendar = new MaterialCalendarView(activity);
        activity.setContentView(calendar);
        // Month 5 counted from zero is June 2026.
        calendar.setCurrentDate(CalendarDay.from(2026, 5, 1));
        // One-element arrays let the anonymous listener and the lambda store results, since
        // captured locals must be effectively final.
        CalendarDay[] picked = new CalendarDay[1];
        CalendarDay[] shownMonth = new CalendarDay[1];
        calendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                picked[0] = date;
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {
            }
        });
        calendar.setOnMonthChangedListener((widget, date) -> shownMonth[0] = date);
        calendar.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                // This matches the 15th of any month the calendar builds.
                return day.getDay() == 15;
            }

            @Override
            public void decorate(DayViewFacade view) {
                view.addSpan(new ForegroundColorSpan(Color.RED));
            }
        });
        // Queued main-thread work runs here, before any tile is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // Day tiles are found by tag with an equal CalendarDay, so tiles are tagged by value.
        View fifteenth = calendar.findViewWithTag(CalendarDay.from(2026, 5, 15));
        fifteenth.performClick();
        assertEquals(CalendarDay.from(2026, 5, 15), picked[0]);
        assertTrue(hasColorSpan((TextView) fifteenth));
        // The 16th gets no span, so decorate runs only for days where shouldDecorate is true.
        assertFalse(hasColorSpan(calendar.findViewWithTag(CalendarDay.from(2026, 5, 16))));

        // Moving to July 10 reports the first of the shown month, July 1, not the date passed in.
        calendar.setCurrentDate(CalendarDay.from(2026, 6, 10));
        assertEquals(6, calendar.getCurrentDate().getMonth());
        assertEquals(CalendarDay.from(2026, 6, 1), shownMonth[0]);
    }

    private static boolean hasColorSpan(TextView tile) {
        CharSequence text = tile.getText();
        // A plain String is not Spanned, so an undecorated tile counts as having no color span.
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length > 0;
    }

    @Test
    public void cropperKeepsTheFixedRatioAndRotatesACopy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView cropper = new CropImageView(activity);
        activity.setContentView(cropper);
        cropper.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // A 10:10 ratio is square, so with the ratio fixed the crop must be square too.
        cropper.setAspectRatio(10, 10);
        cropper.setFixedAspectRatio(true);
        cropper.setCropMinSize(150, 150);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap cropped = cropper.getCroppedImage();
        assertEquals(cropped.getWidth(), cropped.getHeight());
        // A square inside 400x300 cannot exceed the height of 300, and the minimum size of 150
        // gives the lower bound.
        assertTrue(cropped.getWidth() >= 150 && cropped.getWidth() <= 300);
        Bitmap rotated = cropper.getRotatedImage(90);
        // Rotating the whole 400x300 image by 90 degrees swaps its sides to 300x400, whatever the
        // crop window is.
        assertEquals(300, rotated.getWidth());
        assertEquals(400, rotated.getHeight());
    }

    @Test
    public void oneOffClickIgnoresASecondQuickClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        List<Long> clicks = new ArrayList<>();
        button.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                clicks.add(SystemClock.elapsedRealtime());
            }
        });
        button.performClick();
        // The clock has not moved between these two clicks, so only the first reaches
        // onSingleClick.
        button.performClick();
        assertEquals(1, clicks.size());
        // Advancing the main looper by 1500 ms also moves SystemClock, so the third click counts
        // and the list grows to two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        button.performClick();
        assertEquals(2, clicks.size());
    }
}
