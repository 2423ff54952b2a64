/*
 * Connects to the gateway and, when initialization succeeds, queries one fridge's mirrored data
 * over the range from 0 to the current time, logging each reply.
 */
package com.galvedex.cutos.gw.app;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttException;

public class CloudDeviceFridgeMain {

    private static final Logger logger = LogManager.getLogger(CloudDeviceFridgeMain.class.getName());
    private static CloudDeviceFridge cloudFridge;

    private static String gwUrl = System.getProperty("gwUrl", "ws://192.168.1.85:61614");
    private static String userId = "demo-user";
    private static String password = "<password>";
    private static String fridgeId = "1036";

    public static void main(String[] args) throws InterruptedException {
        System.out.println("hello world.");

        IPC gwIPC = new IPC(gwUrl, userId, password);

        cloudFridge = new CloudDeviceFridge(gwIPC);

        gwIPC.connect((String status, String message)->{

            logger.info("on ready {} {}", status, message);
            if (!"success".equals(status)) {
                return;
            }

            // Called only from the success branch because the mirror topic is built from the
            // gateway identifier, which IPC learns during initialization.
            doWhenReady();

        });
    }

    private static void doWhenReady() {
        try {
            // from and to are millisecond timestamps sent as beginDate and endDate, so 0 to now
            // requests every record up to this moment.
            cloudFridge.readData(fridgeId, 0, System.currentTimeMillis(), (String topic, String payload)->{
                logger.debug("readDeviceInfo \n client {} \n topic {} \n payload {}", fridgeId, topic, payload);
            });
        } catch (MqttException e) {
            throw new RuntimeException(e);
        }
    }


}
