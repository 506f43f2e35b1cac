package com.pelromex.startouch.app.device;

import java.io.Serializable;

/**
 * Serializable holder with a name, a byte code and a remark. It has no setters: values come in
 * only through deserialisation.
 */
public class DeviceRecord implements Serializable {

    private String name;
    private Byte code;
    private String remark;

    public String getName() {
        return name;
    }

    public Byte getCode() {
        return code;
    }

    public String getRemark() {
        return remark;
    }

}
