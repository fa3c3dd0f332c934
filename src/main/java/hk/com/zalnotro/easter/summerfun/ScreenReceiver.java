package hk.com.zalnotro.easter.summerfun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.com.zalnotro.easter.summerfun.controller.BGMManager;

/**
 * Pauses the background music when the screen goes off and resumes it when it comes on.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            BGMManager.getInstance().pause();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            BGMManager.getInstance().resume();
        }
    }
}
