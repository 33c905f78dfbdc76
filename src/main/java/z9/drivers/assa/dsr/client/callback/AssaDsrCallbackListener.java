/*
 * Receiver for the two DSR callbacks: new log entries and access point updates.
 */
package z9.drivers.assa.dsr.client.callback;

import com.assaabloy.xml.dsr._2.*;

public interface AssaDsrCallbackListener {
    void onNewEvent(LogEntry logEntry);

    void onAccessPointUpdated(AccessPoint accessPoint);
}
