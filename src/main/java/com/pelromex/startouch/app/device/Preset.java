/*
 * Holds a named set of on/off, mode, fan and target-temperature codes identified by a numeric id,
 * loadable from JSON or an Android Parcel. The codes are kept as ints, and the is... predicates
 * test them against the same fixed values that DeviceStatus uses. Identity rests on id alone,
 * which defaults to 0.
 */
package com.pelromex.startouch.app.device;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Preset implements Parcelable {
    /**
     * Every Preset built with the no-arg constructor and no setId shares id 0, so all such presets
     * are equal and hash alike.
     */
    private long id = 0;
    private String name;
    private int onOff;
    private int mode;
    private int fan;
    private int tgtTemp;

    public Preset() {
    }

    /**
     * Reads in writeToParcel's order: id, name, then four ints.
     */
    public Preset(Parcel in) {
        id = in.readLong();
        name = in.readString();
        onOff = in.readInt();
        mode = in.readInt();
        fan = in.readInt();
        tgtTemp = in.readInt();
    }

    /**
     * Keys are id, name, onoff, mode, fan and tgtTemp; any missing one throws JSONException.
     */
    public static Preset fromJson(JSONObject json) throws JSONException {
        Preset preset = new Preset();
        preset.setId(json.getLong("id"));
        preset.setName(json.getString("name"));
        preset.setOnOff(json.getInt("onoff"));
        preset.setMode(json.getInt("mode"));
        preset.setFan(json.getInt("fan"));
        preset.setTgtTemp(json.getInt("tgtTemp"));
        return preset;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns this for chaining.
     */
    public Preset setName(String name) {
        this.name = name;
        return this;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : this.name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getFan() {
        return this.fan;
    }

    public void setTgtTemp(int tgtTemp) {
        this.tgtTemp = tgtTemp;
    }

    public int getTgtTemp() {
        return tgtTemp;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }

    // True unless the on/off code is 1 or 85
    public boolean isOn() {
        // As in DeviceStatus, a default onOff of 0 counts as on.
        return 1 != this.onOff && 85 != this.onOff;
    }

    public boolean isHeatMode() {
        return 34 == this.mode;
    }

    public boolean isCoolMode() {
        return 17 == this.mode;
    }

    public boolean isFanMode() {
        return 68 == this.mode;
    }

    public boolean isAutoMode() {
        return 51 == this.mode;
    }

    public boolean isDryMode() {
        return 85 == this.mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its halves; id 5 gives 31 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Preset other = (Preset) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Returns the raw name, which may be null, unlike getName.
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // Writes getName, so a null name is read back as an empty string.
        dest.writeString(getName());
        dest.writeInt(onOff);
        dest.writeInt(mode);
        dest.writeInt(fan);
        dest.writeInt(tgtTemp);
    }

    public static final Parcelable.Creator<Preset> CREATOR = new Parcelable.Creator<Preset>() {

        @Override
        public Preset createFromParcel(Parcel source) {
            return new Preset(source);
        }

        @Override
        public Preset[] newArray(int size) {
            return new Preset[size];
        }
    };
}
