package com.tds.common.isc;

/** Small stand-in replacement for the ISC exception of the outside shared library com.tds.common. */
public class IscException extends Exception {

    public IscException(String message) {
        super(message);
    }

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
