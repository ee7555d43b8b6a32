package com.tds.common.reactor.rxandroid.schedulers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Scheduler;

/** Small stand-in replacement for the Android main-thread scheduler of the outside shared library com.tds.common. */
public class AndroidSchedulers {

    public static Scheduler mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return rx.schedulers.Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
    }
}
