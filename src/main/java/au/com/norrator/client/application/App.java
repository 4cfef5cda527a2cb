package au.com.norrator.client.application;

import android.app.Activity;
import android.app.Application;

public class App extends Application {
    private Activity currentActivity;

    /**
     * The AppActivity in front, or null when none is resumed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
