/*
 * Runtime exception that wraps a BaseResponse, so a status code, error text and message travel
 * with it and callers read them through that response.
 */
package co.dalvevel.ekyc.network.model;

public final class CustomException extends RuntimeException {
    /**
     * Field initializers run before any constructor body, so the wrapped response already holds
     * status 200 when the status and error are overwritten; the (String, Throwable) constructor
     * leaves 200 in place.
     */
    private final BaseResponse response = new BaseResponse();

    public CustomException(int status, String error) {
        // Passes a null message to the base constructor, so getMessage returns null for this form.
        this(null, null);
        response.setMyStatus(status);
        response.setError(error);
    }

    public CustomException(int status, String error, Throwable throwable) {
        this(null, throwable);
        response.setMyStatus(status);
        response.setError(error);
    }

    public CustomException(int status, String error, String message) {
        // The message goes both to the Throwable and, through the delegated constructor and again
        // below, to the wrapped response.
        this(message, null);
        response.setMyStatus(status);
        response.setError(error);
        response.setMessage(message);
    }

    /**
     * The message is also copied into the wrapped response, which getMessage reads.
     */
    public CustomException(String message, Throwable throwable) {
        super(message, throwable);
        response.setMessage(message);
    }

    public final int getStatus() {
        return response.getMyStatus();
    }

    public final String getError() {
        return response.getError();
    }

    @Override
    public String getMessage() {
        // Reads the message from the wrapped response, not from the Throwable, so later setMessage
        // calls on the response change what is reported.
        return response.getMessage();
    }
}
