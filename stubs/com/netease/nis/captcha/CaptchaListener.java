/* Stand-in for the NetEase captcha SDK's listener (see Captcha). */
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onValidate(String validate);

    void onError(int code, String msg);
}
