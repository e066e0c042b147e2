package co.dalvevel.ekyc.network.model;

/**
 * Runtime error that carries its status, error and message in a BaseResponse, starting from the
 * default status of 200.
 */
public final class CustomException extends RuntimeException {
    private final BaseResponse response = new BaseResponse();

    public CustomException(int status, String error) {
        // The status and error are set after the super call, because a RuntimeException cannot
        // take them directly.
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
        this(message, null);
        response.setMyStatus(status);
        response.setError(error);
        response.setMessage(message);
    }

    /**
     * With this constructor the wrapped response keeps a null message, so getMessage returns null
     * even when a message is passed here.
     */
    public CustomException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public final int getStatus() {
        return response.getMyStatus();
    }

    public final String getError() {
        return response.getError();
    }

    /**
     * Reads the message from the wrapped response, not from the one passed to super.
     */
    @Override
    public String getMessage() {
        return response.getMessage();
    }
}
