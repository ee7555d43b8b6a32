package com.tds.common.reactor.functions;

/** Small stand-in replacement for the one-argument action of the outside shared library com.tds.common. */
public interface Action1<T> {
    void call(T t);
}
