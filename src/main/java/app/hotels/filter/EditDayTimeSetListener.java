/*
 * Turns the hour and minute picked in a time picker dialog into a length in milliseconds and hands
 * it to an EditDayDialog as its duration.
 */
package app.hotels.filter;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cyrotia.audioguide.ui.components.hotels.EditDayDialog;

import java.util.concurrent.TimeUnit;

public final class EditDayTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final EditDayDialog dialog;

    public EditDayTimeSetListener(EditDayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // For example, 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        dialog.setDuration(TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute));
    }
}
