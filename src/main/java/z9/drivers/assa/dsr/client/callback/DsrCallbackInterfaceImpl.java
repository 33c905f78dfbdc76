/*
 * SOAP endpoint for DSR callbacks that passes each incoming call on to every registered listener,
 * in registration order.
 */
package z9.drivers.assa.dsr.client.callback;

import com.assaabloy.xml.dsr._2.*;

import jakarta.jws.WebService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@WebService(endpointInterface = "com.assaabloy.xml.dsr._2.CallbackInterface", targetNamespace = "http://www.assaabloy.com/xml/dsr/2",
        serviceName = "DsrCallbackService", portName = "CallbackInterfacePort")
public class DsrCallbackInterfaceImpl implements CallbackInterface {
    /**
     * Copy-on-write, so listeners can be added while server threads deliver callbacks; adding a
     * listener twice makes it fire twice.
     */
    private final List<AssaDsrCallbackListener> listeners = new CopyOnWriteArrayList<>();

    public void addCallbackListener(AssaDsrCallbackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void newEvent(LogEntry logEntry) {
        // With no listeners, the call is dropped; a listener that throws stops the listeners after
        // it and fails the SOAP call.
        listeners.forEach(listener -> listener.onNewEvent(logEntry));
    }

    @Override
    public void accessPointUpdated(AccessPoint accessPoint) {
        listeners.forEach(listener -> listener.onAccessPointUpdated(accessPoint));
    }
}
