/*
 * Builds form parameters for id and code and posts them asynchronously to the URL in the
 * post_redeem_url string resource. record returns at once, and the handler ignores both outcomes,
 * so callers learn nothing of whether the server stored the redemption.
 */
package hk.com.zalnotro.easter.summerfun.worker;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import hk.com.zalnotro.easter.eggHunt2014.R;

import org.apache.http.Header;

/**
 * Records a redeemed prize on the server: posts its id and code to post_redeem_url.
 */
public class PostRedeemRecorder {

    public void record(Context context, int id, String code) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("code", code);
        new AsyncHttpClient().post(context.getResources().getString(R.string.post_redeem_url), params,
                new TextHttpResponseHandler() {

                    /**
                     * Failures are dropped, as AvailabilityChecker drops its own.
                     */
                    @Override
                    public void onFailure(int status, Header[] headers, String resp, Throwable throwable) {
                    }

                    // Success needs no action either; the response body is not read.
                    @Override
                    public void onSuccess(int status, Header[] headers, String resp) {
                    }
                });
    }
}
