package com.elranix.krest.base;

/**
 * HTTP status codes set on a {@link Result}: the numeric code goes to resultCode and the reason
 * phrase to resultMessage.
 */
public enum StatusCode {

    /**
     * Each constant pairs a code with its reason phrase; changing either changes every Result
     * built from it.
     */
    OK(200, "OK"),
    CREATED(201, "Created"),
    ACCEPTED(202, "Accepted"),
    BAD_REQUEST(400, "Bad Request"),
    UNAUTHORIZED(401, "Unauthorized"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    NOT_ACCEPTABLE(406, "Not Acceptable"),
    IM_A_TEAPOT(418, "I'm a teapot"),
    LOCKED(423, "Locked"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error");

    private final int statusCode;
    private final String statusMsg;

    private StatusCode(int statusCode, String statusMsg) {
        this.statusCode = statusCode;
        this.statusMsg = statusMsg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }
}
