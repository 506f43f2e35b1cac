package com.pelromex.startouch.app.device;

/**
 * Outside temperature reported for one unit: the text shown (null or "--" when unknown) and when
 * it was read, in epoch milliseconds.
 */
public class OutsideTemp {

    private String temp;
    private long timestamp;

    public OutsideTemp(String temp, long timestamp) {
        this.temp = temp;
        this.timestamp = timestamp;
    }

    public String getTemp() {
        return temp;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
