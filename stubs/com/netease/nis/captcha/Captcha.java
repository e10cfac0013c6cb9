/*
 * Stand-in for the NetEase captcha SDK (not served by any registry here; a sign-in-like service is
 * not rebuilt). No dialog and no server: validation reports, on the main thread, a token made from
 * the captcha id, or an error for an empty id.
 */
package com.netease.nis.captcha;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Captcha {
    public static final int ERROR_NO_CAPTCHA_ID = 1;

    private static Captcha instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String captchaId;
    private CaptchaListener listener;

    public static synchronized Captcha getInstance() {
        if (instance == null) {
            instance = new Captcha();
        }
        return instance;
    }

    public void init(Context context, String captchaId, CaptchaListener listener) {
        this.captchaId = captchaId;
        this.listener = listener;
    }

    /** Does nothing until init has set the captcha up. */
    public void validate() {
        final CaptchaListener target = listener;
        if (target == null) {
            return;
        }
        final String id = captchaId;
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(id)) {
                target.onError(ERROR_NO_CAPTCHA_ID, "captcha id is empty");
            } else {
                target.onValidate("validate_" + id);
            }
        });
    }

    public void destroy() {
        captchaId = null;
        listener = null;
    }
}
