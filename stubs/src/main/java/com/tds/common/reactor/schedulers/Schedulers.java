package com.tds.common.reactor.schedulers;

import rx.Scheduler;

/** Small stand-in replacement for the schedulers of the outside shared library com.tds.common, handing on to RxJava 1. */
public class Schedulers {

    public static Scheduler newThread() {
        return rx.schedulers.Schedulers.newThread();
    }
}
