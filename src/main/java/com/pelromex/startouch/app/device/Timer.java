/*
 * Holds a timer entry: a time string, a day bit mask built from DAY_MASKS and an enabled flag. It
 * is keyed by a numeric id and loadable from JSON or an Android Parcel. It does not override
 * equals or hashCode, so two Timers compare by reference.
 */
package com.pelromex.startouch.app.device;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Timer implements Parcelable {

    private long id;
    private String time;
    private byte days = 0;
    private boolean enabled;

    // Day bit masks; index 0 covers all seven days
    public final static byte[] DAY_MASKS = {0X7F, 0X01, 0X02, 0X04, 0X08, 0X10, 0X20, 0X40};

    public Timer() {
    }

    /**
     * Reads id, days, time and enabled in the order writeToParcel writes them; enabled is true
     * only for byte 1.
     */
    public Timer(Parcel in) {
        id = in.readLong();
        days = in.readByte();
        time = in.readString();
        enabled = in.readByte() == 1;
    }

    public static Timer fromJson(JSONObject json) throws JSONException {
        Timer timer = new Timer();
        timer.setId(json.getLong("id"));
        timer.setTime(json.getString("time"));
        timer.setDays(json.getInt("days"));
        timer.setEnabled(json.getBoolean("enabled"));
        return timer;
    }

    public long getId() {
        return id;
    }

    /**
     * Combines masks by OR: DAY_MASKS[1] then DAY_MASKS[3] give 0x05, and DAY_MASKS[0] sets all
     * seven low bits, 0x7F.
     */
    public Timer addDays(byte days) {
        this.days |= days;
        return this;
    }

    /**
     * Narrows to byte, so only the low 8 bits of the int survive.
     */
    public void setDays(int days) {
        this.days = (byte) days;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte getDays() {
        return days;
    }

    /**
     * Unlike Schedule's time getters, returns null when no time was set.
     */
    public String getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeByte(days);
        dest.writeString(getTime());
        dest.writeByte(enabled ? (byte) 1 : 0);
    }

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {

        @Override
        public Timer createFromParcel(Parcel source) {
            return new Timer(source);
        }

        @Override
        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

}
