package au.com.norrator.client.application;

import android.app.Activity;

/**
 * Base of the app's screens: tells App which one is in front.
 */
public class AppActivity extends Activity {

    public boolean inForeground() {
        return ((App) getApplication()).getCurrentActivity() == this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        ((App) getApplication()).setCurrentActivity(null);
        super.onPause();
    }
}
