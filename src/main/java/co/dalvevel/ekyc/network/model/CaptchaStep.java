/*
 * Process steps at which a captcha can be requested.
 */
package co.dalvevel.ekyc.network.model;

public enum CaptchaStep {
    AGAH_INQUIRY,
    VALIDATE_OTP,
    COMPLETE_OTP
}
