package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Root of the app's activities: an AppCompat activity, so screens get the support action bar
 * and fragment manager.
 */
public class ActivityBase extends AppCompatActivity {
}
