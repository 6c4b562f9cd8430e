package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Facebook's SDK, which is not served here; its sign-in is not rebuilt. The login
 * signs nobody in and answers with no access token; the share hands the text and the picture to
 * Android's own share sheet.
 */
public class FacebookStandIn {

    public interface LoginCallback {
        void onLogin(String accessToken);
    }

    public static void login(Activity activity, LoginCallback callback) {
        callback.onLogin(null);
    }

    public static void share(Activity activity, String text, String picture) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(picture));
        activity.startActivity(Intent.createChooser(send, null));
    }
}
