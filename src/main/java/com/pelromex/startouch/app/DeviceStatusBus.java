/*
 * Holds one PublishSubject: getObservable returns it, and publish passes each object to its
 * onNext method.
 */
package com.pelromex.startouch.app;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class DeviceStatusBus {
    private PublishSubject<Object> subject = PublishSubject.create();

    public Observable<Object> getObservable() {
        return subject;
    }

    public void publish(Object o) {
        subject.onNext(o);
    }
}
