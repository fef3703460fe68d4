package com.talvifen.error;

/**
 * Error raised by the app's parsers when the server's answer cannot be used.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    public AppException(String message) {
        super(message);
    }
}
