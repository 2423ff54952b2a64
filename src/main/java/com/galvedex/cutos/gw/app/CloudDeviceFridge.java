/*
 * Reads a fridge's recorded data by sending a database query for the "data" table of its mirror
 * through the shared gateway connection.
 */
package com.galvedex.cutos.gw.app;

import org.eclipse.paho.client.mqttv3.MqttException;

public class CloudDeviceFridge {

    IPC gwIPC;

    final String lwaName = "cut-os-fridge-lwa";

    public CloudDeviceFridge(IPC gwIPC){
        this.gwIPC = gwIPC;
    }

    public void readData(String clientId, long from, long to, IPC.Callback callback) throws MqttException {
        gwIPC.queryMirror(clientId, lwaName, "data", from, to, callback);
    }
}
