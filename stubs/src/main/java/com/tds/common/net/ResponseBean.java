package com.tds.common.net;

/** Small stand-in replacement for the response wrapper of the outside shared library com.tds.common. */
public class ResponseBean<T> {
    public boolean success;
    public T data;
}
