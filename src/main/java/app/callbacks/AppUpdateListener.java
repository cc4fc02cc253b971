package app.callbacks;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/**
 * Base of the intro screens (through ViewReleasingActivity): an app screen with the shell's
 * toolbar and navigation.
 */
public class AppUpdateListener extends AGActionBarActivity {
}
