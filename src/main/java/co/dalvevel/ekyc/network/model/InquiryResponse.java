/*
 * Inquiry result with a process, its InquiryStatus and a date; it extends BaseResponse directly,
 * so it has no next-step token.
 */
package co.dalvevel.ekyc.network.model;

import java.util.Date;

public final class InquiryResponse extends BaseResponse {

    private final String process;
    private final InquiryStatus processStatus;
    private final Date date;

    public InquiryResponse(String process, InquiryStatus processStatus, Date date) {
        this.process = process;
        this.processStatus = processStatus;
        this.date = date;
    }

    public final String getProcess() {
        return process;
    }

    public final InquiryStatus getProcessStatus() {
        return processStatus;
    }

    public final Date getDate() {
        return date;
    }
}
