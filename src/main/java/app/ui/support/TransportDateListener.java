/*
 * Date-picker callback that sets the year, month and day of the settings view's start calendar,
 * keeping its time of day. It saves the resulting instant in AppData as the transport start time,
 * refreshes the display and asks the host to recompute the route. The host must be a
 * FastMapActivity.
 */
package app.ui.support;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.TransportSettingsView;

import java.util.Calendar;

public final class TransportDateListener implements DatePickerDialog.OnDateSetListener {

    public final TransportSettingsView settingsView;

    public TransportDateListener(TransportSettingsView stv) {
        settingsView = stv;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
        settingsView.startCalendar.set(Calendar.YEAR, year);
        // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
        settingsView.startCalendar.set(Calendar.MONTH, month);
        settingsView.startCalendar.set(Calendar.DAY_OF_MONTH, day);
        AppData.getInstance().setTransportStartTimeUTC(settingsView.startCalendar.getTimeInMillis());
        settingsView.refreshDateTime();
        ((FastMapActivity) settingsView.host).calculateTransportRoute();
    }
}
