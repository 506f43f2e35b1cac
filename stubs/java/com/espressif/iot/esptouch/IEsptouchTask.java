// Stand-in for the EsptouchForAndroid library (com.espressif.iot.esptouch): a provisioning task
// that hands the router's SSID, BSSID and password to units waiting to be set up.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    /** Called with each new unit as it answers, on the thread running executeForResults. */
    void setEsptouchListener(IEsptouchListener listener);

    /** Blocks until expectCount units answered (0: until the timeout), the timeout, or interrupt(). */
    List<IEsptouchResult> executeForResults(int expectCount);

    /** Interrupts a running executeForResults, which then returns what it has; safe at any time. */
    void interrupt();
}
