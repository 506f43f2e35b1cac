// Stand-in for the EsptouchForAndroid library (com.espressif.iot.esptouch): one unit that
// answered a provisioning task.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {

    /** The unit's BSSID (its MAC): 12 hex digits, lower case, as the unit sent them. */
    String getBssid();

    /** The unit's address on the router's network. */
    InetAddress getInetAddress();
}
