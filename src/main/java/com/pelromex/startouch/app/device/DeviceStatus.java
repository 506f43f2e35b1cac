/*
 * Holds one device's live status readings, keyed by MAC, and converts them among JSON, a map of
 * boxed values and an Android Parcel. fromJson and the setters narrow the on/off, mode and fan
 * codes to bytes, and the is... predicates compare those bytes with fixed codes. copy builds a
 * second instance by passing toMap through a JSONObject back into fromJson. getTgtTemp raises
 * values below 16 to 16, and writeToParcel writes through it, so the floor applies after a parcel
 * round trip but not after copy.
 */
package com.pelromex.startouch.app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelromex.startouch.app.h.Logger;

public class DeviceStatus implements Parcelable {
    private String mac;
    private byte onOff;
    private byte mode;
    private byte fan;
    private int envTemp;
    private int tgtTemp;
    private int envTempShow;

    public DeviceStatus() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: MAC, three bytes, three ints.
     */
    public DeviceStatus(Parcel in) {
        mac = in.readString();
        onOff = in.readByte();
        mode = in.readByte();
        fan = in.readByte();
        envTemp = in.readInt();
        tgtTemp = in.readInt();
        envTempShow = in.readInt();
    }

    /**
     * envTemp and tgtTemp are read as doubles and truncated toward zero, so 23.7 becomes 23; the
     * code fields go through Integer setters that keep only the low 8 bits. Any missing key throws
     * JSONException.
     */
    public static DeviceStatus fromJson(JSONObject json) throws JSONException {
        DeviceStatus status = new DeviceStatus();
        status.setMac(json.getString("mac"));
        status.setOnOff(json.getInt("onoff"));
        status.setMode(json.getInt("mode"));
        status.setFan(json.getInt("fan"));
        status.setEnvTemp((int) json.getDouble("envTemp"));
        status.setTgtTemp((int) json.getDouble("tgtTemp"));
        status.setEnvTempShow(json.getInt("envTempShow"));
        return status;
    }

    /**
     * Keys match those fromJson reads, which copy relies on; the byte fields are boxed as Byte and
     * the temperatures as Integer.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();
        data.put("mac", mac);
        data.put("onoff", onOff);
        data.put("mode", mode);
        data.put("fan", fan);
        data.put("envTemp", envTemp);
        data.put("tgtTemp", tgtTemp);
        data.put("envTempShow", envTempShow);
        return data;
    }

    public void setEnvTemp(int envTemp) {
        this.envTemp = envTemp;
    }

    /**
     * byteValue keeps the low 8 bits, so 300 is stored as 44; a null argument throws
     * NullPointerException on unboxing.
     */
    public void setOnOff(Integer onOff) {
        this.onOff = onOff.byteValue();
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Returns null, after logging, when the JSON round trip fails.
     */
    public DeviceStatus copy() {
        try {
            return fromJson(new JSONObject(toMap()));
        } catch (JSONException e) {
            Logger.logErrorWithTrace("copy DeviceSttus failed!", e);
        }
        return null;
    }

    public DeviceStatus setTgtTemp(int tgtTemp) {
        this.tgtTemp = tgtTemp;
        return this;
    }

    public void setMode(Integer mode) {
        this.mode = mode.byteValue();
    }

    public void setEnvTempShow(int envTempShow) {
        this.envTempShow = envTempShow;
    }

    public void setFan(Integer fan) {
        this.fan = fan.byteValue();
    }

    // True unless the on/off code is 1 or 85
    public boolean isOn() {
        // A new DeviceStatus has onOff 0 and so reports on.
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

    public String getMac() {
        return mac;
    }

    public byte getOnOff() {
        return onOff;
    }

    public byte getFan() {
        return fan;
    }

    /**
     * Widens the stored whole-degree value to double; any fraction was already dropped in
     * fromJson.
     */
    public double getEnvTemp() {
        return envTemp;
    }

    public int getTgtTemp() {
        // Floor at 16: a stored 10 reads as 16, a stored 24 as 24.
        return Math.max(tgtTemp, 16);
    }

    public int getEnvTempShow() {
        return envTempShow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // envTempShow is not included.
        return "DeviceStatus [mac=" + mac + ", onoff=" + onOff + ", mode=" + mode + ", fan=" + fan + ", envTemp=" + envTemp + ", tgtTemp=" + tgtTemp + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMac());
        dest.writeByte(onOff);
        dest.writeByte(mode);
        dest.writeByte(fan);
        dest.writeInt(envTemp);
        // Writes the floored target, so a stored 10 comes back from the parcel as 16.
        dest.writeInt(getTgtTemp());
        dest.writeInt(envTempShow);
    }

    public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>() {

        @Override
        public DeviceStatus createFromParcel(Parcel source) {
            return new DeviceStatus(source);
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    @Override
    public int hashCode() {
        // MAC-only hash, consistent with equals below, which ignores every reading.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mac == null) ? 0 : mac.hashCode());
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
        DeviceStatus other = (DeviceStatus) obj;
        if (mac == null) {
            if (other.mac != null)
                return false;
        } else if (!mac.equals(other.mac))
            return false;
        return true;
    }
}
