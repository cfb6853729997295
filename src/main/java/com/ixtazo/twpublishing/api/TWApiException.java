package com.ixtazo.twpublishing.api;

public class TWApiException extends Exception {

    public TWApiException(String message) {
        super(message);
    }

    /**
     * The flag is false at every call site and changes nothing.
     */
    public TWApiException(String message, boolean flag) {
        super(message);
    }
}
