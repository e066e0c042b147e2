/*
 * Reply holding a captcha Bitmap; its status fields keep the BaseResponse defaults, with status
 * 200.
 */
package co.dalvevel.ekyc.network.model;

import android.graphics.Bitmap;

public final class CaptchaResponse extends BaseResponse {
    private final Bitmap captcha;

    public CaptchaResponse(Bitmap captcha) {
        this.captcha = captcha;
    }

    public final Bitmap getCaptcha() {
        return captcha;
    }
}
