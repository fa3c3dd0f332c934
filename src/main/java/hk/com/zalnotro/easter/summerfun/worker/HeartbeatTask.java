package hk.com.zalnotro.easter.summerfun.worker;

import android.os.AsyncTask;

import hk.com.zalnotro.easter.summerfun.controller.BGMManager;

/**
 * Keeps the background music alive while a screen is in front: reports a heartbeat to BGMManager
 * twice a second until setRunning(false).
 */
public class HeartbeatTask extends AsyncTask<Void, Void, Void> {

    private static final long INTERVAL = 500;

    private volatile boolean running;

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (running) {
            BGMManager.getInstance().heartbeat();
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }
}
