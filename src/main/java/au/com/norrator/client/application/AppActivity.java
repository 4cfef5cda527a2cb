package au.com.norrator.client.application;

import android.app.Activity;

/**
 * Base of the app's screens: tells App which one is in front.
 */
public class AppActivity extends Activity {
    private boolean inForeground;

    public boolean inForeground() {
        return inForeground;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        ((App) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        inForeground = false;
        ((App) getApplication()).setCurrentActivity(null);
        super.onPause();
    }
}
