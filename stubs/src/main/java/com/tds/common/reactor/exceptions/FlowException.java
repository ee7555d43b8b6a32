package com.tds.common.reactor.exceptions;

/** Small stand-in replacement for the coded stream error of the outside shared library com.tds.common. */
public class FlowException extends RuntimeException {

    public FlowException(int code, String message) {
        super(message);
    }
}
