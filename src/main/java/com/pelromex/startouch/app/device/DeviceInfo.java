/*
 * Describes one networked device and moves it between JSON, a string map and an Android Parcel.
 * Instances come from create, which fills only type, MAC and private IP; from fromJson, which
 * needs every descriptive key plus index; or from CREATOR reading a parcel. The name, series
 * number, model and manufacturer getters turn null into an empty string. writeToParcel and toMap
 * both read through those getters, so a null in any of the four leaves as "". equals and hashCode
 * look only at the MAC, so a set or map holds one entry per MAC.
 */
package com.pelromex.startouch.app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable device description whose identity is its MAC alone. ready, selected and order are
 * runtime state: they are not parcelled, serialised or compared, so they reset to defaults after a
 * parcel round trip.
 */
public class DeviceInfo implements Parcelable {

    private String type;
    private String mac;
    private String privateIp;
    private String name;
    private String seriesNumber;
    private String model;
    private String manufacturer;
    private int index;
    private int order;

    private boolean ready = false;
    private boolean selected = false;

    /**
     * Private, so outside code goes through create, fromJson or CREATOR; string fields stay null
     * and index stays 0 until one of those fills them.
     */
    private DeviceInfo() {
    }

    public static DeviceInfo create(String type, String mac, String privateIp) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setType(type);
        deviceInfo.setMac(mac);
        deviceInfo.setPrivateIp(privateIp);

        return deviceInfo;
    }

    /**
     * Each getString or getInt throws JSONException when its key is absent, so a JSON object
     * missing any of the eight keys yields no DeviceInfo; fields are assigned directly rather than
     * through the setters.
     */
    public static DeviceInfo fromJson(JSONObject json) throws JSONException {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.type = json.getString("type");
        deviceInfo.mac = json.getString("mac");
        deviceInfo.privateIp = json.getString("privateIp");
        deviceInfo.name = json.getString("name");
        deviceInfo.seriesNumber = json.getString("seriesNumber");
        deviceInfo.model = json.getString("model");
        deviceInfo.manufacturer = json.getString("manufacturer");
        deviceInfo.index = json.getInt("index");

        return deviceInfo;
    }

    /**
     * Holds seven string entries and leaves out index, order, ready and selected. type, mac and
     * privateIp go in as stored, possibly null, while the other four come through getters and are
     * never null.
     */
    public Map<String, String> toMap() {
        Map<String, String> data = new HashMap<>();
        data.put("mac", getMac());
        data.put("type", getType());
        data.put("privateIp", getPrivateIp());
        data.put("name", getName());
        data.put("seriesNumber", getSeriesNumber());
        data.put("model", getModel());
        data.put("manufacturer", getManufacturer());
        return data;
    }

    /**
     * Reads in exactly the order writeToParcel writes: seven strings, then index. Reordering
     * either side alone shifts every later field.
     */
    private DeviceInfo(Parcel in) {
        type = in.readString();
        mac = in.readString();
        privateIp = in.readString();
        name = in.readString();
        seriesNumber = in.readString();
        model = in.readString();
        manufacturer = in.readString();
        index = in.readInt();
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getType() {
        return type;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getMac() {
        return mac;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    /**
     * Returns this so a name can be chained onto create(...).
     */
    public DeviceInfo setName(String name) {
        this.name = name;
        return this;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getSeriesNumber() {
        return seriesNumber == null ? "" : seriesNumber;
    }

    public String getModel() {
        return model == null ? "" : model;
    }

    public String getManufacturer() {
        return manufacturer == null ? "" : manufacturer;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the null-to-empty getters, so a device whose name was null comes back with name "",
        // and toString on that copy then returns "" instead of the MAC.
        dest.writeString(getType());
        dest.writeString(getMac());
        dest.writeString(getPrivateIp());
        dest.writeString(getName());
        dest.writeString(getSeriesNumber());
        dest.writeString(getModel());
        dest.writeString(getManufacturer());
        dest.writeInt(getIndex());
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {

        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int hashCode() {
        // Hash depends on the MAC alone, matching equals; a null MAC gives 31.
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
        DeviceInfo other = (DeviceInfo) obj;
        if (mac == null) {
            if (other.mac != null)
                return false;
        } else if (!mac.equals(other.mac))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Falls back to the MAC only when name is null, not when it is empty.
        return this.name == null ? this.mac : this.name;
    }
}
