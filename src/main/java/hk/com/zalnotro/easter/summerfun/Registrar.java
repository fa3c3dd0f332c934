/*
 * Process-wide singleton that registers a ScreenReceiver for screen on and screen off broadcasts.
 * Only the context passed on the first getInstance call is kept. register acts only while
 * registered is false and a context is held, and it drops the context after acting, so later calls
 * do nothing.
 */
package hk.com.zalnotro.easter.summerfun;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class Registrar {
    private static Registrar instance = null;
    private Boolean registered = false;
    private Context context = null;

    public static synchronized Registrar getInstance(Context context)
    {
        if(instance == null)
            instance = new Registrar(context);
        return instance;
    }

    private Registrar(Context context)
    {
        this.context = context;
    }

    public void register()
    {
    	
    	Log.i("register", "calling register with " + registered);
        synchronized(registered)
        {
            if(registered == false && context != null)
            {
                registered = true;

                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                ScreenReceiver mReceiver = new ScreenReceiver();
                try{
                    // Any exception from registration is swallowed while registered stays true, so
                    // no retry happens.
                    context.registerReceiver(mReceiver, filter);
                }catch(Exception e){
                    //ignore
                }
                context = null;
            }
        }
    }


}
