/*
 * Sends a request asynchronously on a new OkHttp client with 10-second connect and write timeouts
 * and a 20-second read timeout. It reports the outcome once through HttpInvokeResult.On: true with
 * the body text, or false with an error text.
 */
package by.cysavik.trueClient.ApiCardCenter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpInvoke {

    public static void go(Request request, HttpInvokeResult result) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        // enqueue returns at once, and the callbacks run on an OkHttp worker thread, so On is not
        // called on the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                call.cancel();
                result.On(false,e.toString());
            }

            @Override public void onResponse(Call call, Response response) {
                String responseMessage = response.message();
                // A 401 is checked before the body, so an auth failure reports this fixed text
                // rather than whatever the server returned.
                if( response.code() == 401 ) {
                    response.close();
                    result.On(false,"Not auth 401!");
                    return;
                }
                // Any other status with a body counts as done, including a 500, so callers must
                // judge the body text themselves.
                if( response.body() != null ) {
                    try {
                        result.On(true,response.body().string());
                    } catch (IOException e) {
                        result.On(false,e.toString());
                    }
                    return;
                }
                response.close();
                // With no body, the reason phrase read before the close is reported as the failure
                // text.
                result.On(false,responseMessage);
            }
        });
    }

}
