/*
 * Sends printer commands to a printer client through IPC: print from a URL, print a test page and
 * read device info; it also lets callers watch client state changes. Each command builds a data
 * map holding cmd and args, places it in the shared body whose type is fixed, and sends it to the
 * printer's client topic. A non-null callback receives the printer's reply.
 */
package com.galvedex.cutos.gw.app;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttException;

public class CloudDevicePrinter {
    IPC gwIPC;

    static final String MESSAGE_TYPE = "device-printer";
    /**
     * Static, so one map is shared by every instance and every call; its type is set once here and
     * each command replaces its data entry just before sending.
     */
    static final HashMap<String, Object> body = new HashMap<>();

    static {
        body.put("type", MESSAGE_TYPE);
    }

    public CloudDevicePrinter(IPC gwIPC) throws MqttException {

        this.gwIPC = gwIPC;

    }

    public void printDataUrl(String printerId, String dataUrl, String printer, IPC.Callback callback) {
        String cmd = "printDataUrl";

        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> args = new HashMap<>();
        HashMap<String, Object> userContext = new HashMap<>();

        body.put("data", data);
        data.put("cmd", cmd);
        data.put("args", args);

        args.put("dataUrl", dataUrl);
        args.put("printer", printer);

        // IPC merges this into the request context next to the generated id, so content_type
        // travels in the message's context, not in the body.
        userContext.put("content_type", "url");

        try {
            gwIPC.sendToClient(printerId, body, callback, userContext);
        } catch (MqttException e) {
            throw new RuntimeException(e);
        }
    }

    public void printTestPage(String printerId, String printer, IPC.Callback callback) {
        String cmd = "printTestPage";

        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> args = new HashMap<>();

        body.put("data", data);
        data.put("cmd", cmd);
        data.put("args", args);

        args.put("printer", printer);

        try {
            gwIPC.sendToClient(printerId, body, callback);
        } catch (MqttException e) {
            throw new RuntimeException(e);
        }
    }

    public void readDeviceInfo(String printerId, String printer, IPC.Callback callback) {
        String cmd = "readDeviceInfo";

        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> args = new HashMap<>();

        body.put("data", data);
        data.put("cmd", cmd);
        data.put("args", args);

        args.put("printer", printer);

        try {
            gwIPC.sendToClient(printerId, body, callback);
        } catch (MqttException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces any earlier state listener, since IPC holds only one.
     */
    public void onState(IPC.Callback callback) {
        gwIPC.onClientState(callback);
    }

}
