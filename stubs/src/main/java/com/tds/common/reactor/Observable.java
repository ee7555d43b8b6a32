/*
 * Operators rewrap the RxJava result; subscribe forwards items and errors to the given actions.
 */
package com.tds.common.reactor;

import com.tds.common.reactor.functions.Action1;

import rx.Scheduler;

/** Small stand-in replacement for the reactive stream of the outside shared library com.tds.common, wrapping an RxJava 1 Observable. */
public class Observable<T> {

    private final rx.Observable<T> source;

    public Observable(rx.Observable<T> source) {
        this.source = source;
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(source.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(source.observeOn(scheduler));
    }

    public void subscribe(final Action1<? super T> onNext, final Action1<Throwable> onError) {
        source.subscribe(new rx.functions.Action1<T>() {
            @Override
            public void call(T t) {
                onNext.call(t);
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onError.call(throwable);
            }
        });
    }
}
