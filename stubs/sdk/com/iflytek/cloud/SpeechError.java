// Stand-in for the iFlytek speech and face SDK's SpeechError (closed SDK, no registry serves it).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(\u9519\u8bef\u7801:" + errorCode + ")" : getMessage();
    }
}
