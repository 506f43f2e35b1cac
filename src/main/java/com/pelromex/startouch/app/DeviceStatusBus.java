/*
 * Holds one a.a.h.a_2 made by its b method: getObservable returns it, and publish passes each
 * object to its a_ method.
 */
package com.pelromex.startouch.app;

public class DeviceStatusBus {
    private a.a.h.a_2<Object> subject = a.a.h.a_2.b();

    public a.a.b_2<Object> getObservable() {
        return subject;
    }

    public void publish(Object o) {
        subject.a_(o);
    }
}
