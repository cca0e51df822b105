/*
 * Creates an update helper when the activity starts, registers itself as its observer, and logs a
 * line for each of two known notification messages. The helper is unregistered when the activity
 * is destroyed.
 */
package com.dravelix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanbelia.player.MainActivity;

import java.util.Observable;
import java.util.Observer;

public class DraveLixActivity extends Activity implements Observer{
    private DraveLix updater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = new DraveLix(this, MainActivity.UPDATE_PATH_URL, MainActivity.UPDATE_SERVER_URL);
        updater.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Runs before the superclass teardown, while the helper created in onCreate is still
        // referenced.
        updater.unregister();
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Notifications are expected to carry a String; matching ignores case, and any other
        // message is ignored.
        String message = (String) data;
        if (message.equalsIgnoreCase("autoupdate_got_update")){
            Log.i("DraveLixActivity", "Have just received update!");
        }
        if (message.equalsIgnoreCase("autoupdate_have_update")){
            Log.i("DraveLixActivity", "There's an update available!");
        }

    }


}
