/*
 * Builds an OkHttp POST that sends a support message as a URL-encoded query parameter to the
 * api/Mobile endpoint, with an empty form body and a Basic Authorization header.
 */
package by.cysavik.trueClient.ApiCardCenter;

import android.net.Uri;

import okhttp3.FormBody;
import okhttp3.Request;

public class HttpApiBuilder {

    public static Request MobileSupportMessage(String message) {
        FormBody body = new FormBody.Builder()
                .build();
        return new Request.Builder()
                .header("Authorization","Basic BASE64_CREDENTIALS")
                .url(System.getProperty("trueClient.serviceUrl", "https://api.service.example/")+"api/Mobile?supportMessage="+Uri.encode(message))
                .post(body)
                .build();
    }

}
