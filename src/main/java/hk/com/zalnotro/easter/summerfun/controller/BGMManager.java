/*
 * Plays a background track through a single shared instance and pauses it automatically once
 * heartbeats stop. start works only while the played flag is clear. It replaces any earlier player
 * with a new non-looping one, then starts a pool task that checks every second whether heartbeat
 * was called within the last second, pausing playback and ending the loop if not. Callers must
 * call heartbeat at least once a second to keep the music going, and must call start before pause
 * or resume.
 */
package hk.com.zalnotro.easter.summerfun.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

public class BGMManager {

    private static BGMManager instance = null;
    
    private static final String TAG = BGMManager.class.getSimpleName();
    
    private MediaPlayer bgmPlayer;
    
    private boolean played = false;
    
    private boolean running;
    
    /**
     * Volatile because heartbeat writes it on the caller's thread while AutoStopTask reads it on a
     * pool thread.
     */
    private volatile long lastBeat;
    
    public static synchronized BGMManager getInstance(){
        if ( instance ==null){
            instance = new BGMManager();
        }
        return instance;
    }
    
    private BGMManager() {
        
    }
    
    public void setPlayed(boolean value){
        this.played = value;
    }
    
    private void checkBeat(){
        if ( System.currentTimeMillis() > lastBeat + 1000){
            pause();
            running = false;
        }
    }
    
    public void start( Context context, int bgmRes){
        if ( !played ){
            if ( bgmPlayer != null ){
                bgmPlayer.stop();
                bgmPlayer.release();
            }
            
            bgmPlayer = MediaPlayer.create(context, bgmRes);
            bgmPlayer.setLooping(false);
            bgmPlayer.start();
            
            played = true;
            running = true;
            new AutoStopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    public void pause(){
        bgmPlayer.pause();
    }

    public void resume(){
        if ( !bgmPlayer.isPlaying() ){
            bgmPlayer.start();
        }
    }
    
    public void heartbeat(){
        Log.i(TAG, "heartbeat reported");
        lastBeat = System.currentTimeMillis();
    }
    
    private class AutoStopTask extends AsyncTask<Void, Void, Void>{
        
        @Override
        protected Void doInBackground(Void... params) {
            while ( running ){
                try {
                    Thread.sleep(1000);
                } catch ( Exception e ){
                    e.printStackTrace();
                }
                checkBeat();
            }
            return null;
        }
    
    
    }
}
