// Stand-in for the EsptouchForAndroid library (com.espressif.iot.esptouch): told of each unit
// as soon as it answers.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {

    void onEsptouchResultAdded(IEsptouchResult result);
}
