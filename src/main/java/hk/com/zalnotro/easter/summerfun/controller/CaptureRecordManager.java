package hk.com.zalnotro.easter.summerfun.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * This class manages the capture record. Mainly a wrapper to SharedPreference.
 * 
 * 
 */
public class CaptureRecordManager {

    private SharedPreferences pref;
    
    private static final String PREF_NAME = "capture_record";

    public CaptureRecordManager(Context context){
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE); 
    }
    
    public void markCaptured( int day ){
        SharedPreferences.Editor editor = pref.edit();
        // Capture is keyed by the bare day and redemption by "d" plus the prize id, so both
        // kinds of record live side by side in one file.
        editor.putBoolean(String.valueOf(day), true);
        editor.apply();
    }
    
    public void markRedeemed( int id, String code){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(String.format(Locale.ENGLISH, "d%d", id), code);
        editor.apply();
    }
    
    /**
     * Only the key's presence counts here; the stored code value is not read.
     */
    public boolean isRedeemed( int id ){
        String key = String.format(Locale.ENGLISH, "d%d", id);
        return pref.contains(key);
    }
    
    public boolean isCaptured( int day ){
        String key = String.valueOf(day);
        return pref.contains(key);
    }
}
