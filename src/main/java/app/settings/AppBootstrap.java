package app.settings;

import com.cyrotia.audioguide.AGApplication;

public final class AppBootstrap {
    // Reading this field loads the class and runs the static block below.
    public static final int ZERO;

    static {
        ZERO = 0;
        AGApplication.getInstance();
        AGApplication.appContext.getPackageName();
    }
}
