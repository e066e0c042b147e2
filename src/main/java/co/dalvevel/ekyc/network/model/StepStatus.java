/*
 * Steps a KYC process passes through, listed in order from START through payment, verification,
 * upload and contract to END.
 */
package co.dalvevel.ekyc.network.model;

public enum StepStatus {
    START,
    AGAH_INQUIRY,
    REQUEST_OTP,
    OTP_DONE,
    REQUEST_PAYMENT,
    REDIRECT_PAYMENT,
    PAYMENT_DONE,
    PAYMENT_VERIFIED,
    AUTO_KYC_START,
    AUTO_KYC_DONE,
    UPLOAD,
    SIGN_CONTRACT,
    MANUAL_INSPECTION,
    SEJAM_SYNCED,
    END
}
