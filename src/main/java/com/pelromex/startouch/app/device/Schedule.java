/*
 * Holds a weekly schedule entry: start and end time strings, a day bit mask, an enabled flag, and
 * mode, fan and target-temperature bytes. Entries load from JSON or an Android Parcel, and the
 * setters narrow integer inputs to bytes. The valid flag is set only through withValid and is
 * neither parcelled nor read from JSON, so it is false on any object those produce.
 */
package com.pelromex.startouch.app.device;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Parcelable {
    private long id;
    private String startTime;
    private String endTime;
    private byte days = 0;
    private boolean enabled;
    /**
     * mode and fan start at -1 for a Schedule made with the no-arg constructor; fromJson and the
     * parcel constructor overwrite them.
     */
    private byte mode = -1;
    private byte fan = -1;
    private byte targetTemp;

    private boolean valid;

    public Schedule() {
    }

    /**
     * Order matches writeToParcel: id, days, two strings, enabled as 1 or 0, then mode, fan and
     * target temperature.
     */
    public Schedule(Parcel in) {
        id = in.readLong();
        days = in.readByte();
        startTime = in.readString();
        endTime = in.readString();
        enabled = in.readByte() == 1;
        mode = in.readByte();
        fan = in.readByte();
        targetTemp = in.readByte();
    }

    public static Schedule fromJson(JSONObject json) throws JSONException {
        Schedule schedule = new Schedule();
        schedule.setId(json.getLong("id"));
        schedule.setStartTime(json.getString("startTime"));
        schedule.setEndTime(json.getString("endTime"));
        schedule.setDays(json.getInt("days"));
        schedule.setFan(json.getInt("fan"));
        schedule.setMode(json.getInt("mode"));
        schedule.setEnabled(json.getBoolean("enabled"));
        // The temperature is read as a double and narrowed to byte through int, so 22.5 becomes
        // 22; the key is "targettemp" in lower case.
        schedule.setTargetTemp((byte) json.getDouble("targettemp"));
        return schedule;
    }

    public Schedule withValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    /**
     * ORs bits into the mask, so adding 0x01 then 0x04 leaves 0x05; existing bits are never
     * cleared here.
     */
    public Schedule addDays(byte days) {
        this.days |= days;
        return this;
    }

    public void setDays(int days) {
        this.days = (byte) days;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Keeps the low 8 bits of the int; fromJson uses this overload.
     */
    public void setMode(int mode) {
        this.mode = (byte) mode;
    }

    public byte getDays() {
        return days;
    }

    public void setTargetTemp(byte temp) {
        this.targetTemp = temp;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTargetTemp(int tgtTemp) {
        this.targetTemp = (byte) tgtTemp;
    }

    public void setFan(int fan) {
        this.fan = (byte) fan;
    }

    public String getStartTime() {
        return startTime == null ? "" : startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEndTime() {
        return endTime == null ? "" : endTime;
    }

    public byte getMode() {
        return mode;
    }

    public byte getFan() {
        return fan;
    }

    public byte getTargetTemp() {
        // Raises anything below 16 to 16, so an unset target of 0 reads as 16.
        return (byte) Math.max(targetTemp, 16);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeByte(days);
        dest.writeString(getStartTime());
        dest.writeString(getEndTime());
        // Writes the raw targetTemp, not the floored getter value.
        dest.writeByte(enabled ? (byte) 1 : 0);
        dest.writeByte(mode);
        dest.writeByte(fan);
        dest.writeByte(targetTemp);
    }

    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {

        @Override
        public Schedule createFromParcel(Parcel source) {
            return new Schedule(source);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

}
