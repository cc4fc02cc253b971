/*
 * Turns the hour and minute picked in a time picker dialog into milliseconds and hands the total
 * to an EditTextDialog as its duration.
 */
package app.hotels.filter;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cyrotia.audioguide.ui.components.hotels.EditTextDialog;

import java.util.concurrent.TimeUnit;

public final class EditTextTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final EditTextDialog dialog;

    public EditTextTimeSetListener(EditTextDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // For example, 0 h 45 min gives 0 + 2,700,000 = 2,700,000 ms.
        dialog.setDuration(TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute));
    }
}
