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
        pref = context.getSharedPreferences(PREF_NAME, 0); 
    }
    
    public void markCaptured( int w ){
        SharedPreferences.Editor editor = pref.edit();
        // Capture is keyed by the bare number and redemption by "d" plus the number, so both
        // records for one w live side by side in one file.
        editor.putBoolean(String.valueOf(w), true);
        editor.apply();
    }
    
    public void markRedeemed( int w, String code){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(String.format(Locale.ENGLISH, "d%d", w), code);
        editor.apply();
    }
    
    /**
     * Only the key's presence counts here; the stored code value is not read.
     */
    public boolean isRedeemed( int w ){
        String key = String.format(Locale.ENGLISH, "d%d", w);
        return pref.contains(key);
    }
    
    public boolean isCaptured( int w ){
        String key = String.valueOf(w);
        return pref.contains(key);
    }
}
