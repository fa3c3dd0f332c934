/*
 * Fetches a count as plain text from a URL kept in the app's string resources and hands it to a
 * listener. check starts an asynchronous GET on a new client. On success the body is parsed as an
 * int and passed to onResult, while failures and non-numeric bodies produce no callback.
 */
package hk.com.zalnotro.easter.summerfun.worker;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import hk.com.zalnotro.easter.eggHunt2014.R;

import org.apache.http.Header;

/**
 * This checker fetches the availability count from the server
 * 
 * 
 */
public class AvailabilityChecker {

    private String url;
    private AsyncHttpClient client;
    private AvailabilityListener listener;

    
    public AvailabilityChecker(Context context) {
        url = context.getResources().getString(R.string.availability_url);
    }
    
    public AvailabilityListener getListener() {
        return listener;
    }

    public void setListener(AvailabilityListener listener) {
        this.listener = listener;
    }

    public void check() {
        client = new AsyncHttpClient();
        // The listener is read when the response arrives, so one set after check still receives
        // the result if it is set before the reply.
        client.get(url, new HttpResponseHandler());
    }

    public interface AvailabilityListener {
        public void onResult(int value);
    }

    private class HttpResponseHandler extends TextHttpResponseHandler {

        @Override
        public void onFailure(int status, Header[] headers, String resp, Throwable throwable) {
            
        }

        @Override
        public void onSuccess(int status, Header[] headers, String resp) {
            if (resp != null) {
                try {
                    int value = Integer.parseInt(resp);
                    if (listener != null)
                        listener.onResult(value);
                } catch (Exception e) {
                    // non-numeric response is ignored
                }
            }
        }
    }
}
