/*
 * Time-picker callback that sets the 24-hour hour and minute of the settings view's start
 * calendar, leaving the date and seconds unchanged. It saves the instant in AppData as the
 * transport start time, refreshes the display and asks the host to recompute the route. The host
 * must be a FastMapActivity.
 */
package app.ui.support;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;

import java.util.Calendar;

public final class TransportTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final TransportSettingsView settingsView;

    public TransportTimeListener(TransportSettingsView stv) {
        settingsView = stv;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        settingsView.startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        settingsView.startCalendar.set(Calendar.MINUTE, minute);
        AppData.getInstance().setTransportStartTimeUTC(settingsView.startCalendar.getTimeInMillis());
        settingsView.refreshDateTime();
        ((FastMapActivity) settingsView.host).calculateTransportRoute();
    }
}
