/*
 * Starts a gateway connection with fixed demo credentials and, once initialization reports
 * success, registers an app admin entry through AppService and logs its acknowledgement.
 */
package com.galvedex.cutos.gw.app;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttException;

public class AppServiceMain {

    private static final Logger logger = LogManager.getLogger(AppServiceMain.class.getName());
    private static AppService appService;

    public static void main(String[] args) throws InterruptedException, MqttException {
        System.out.println("hello world.");

        String gwUrl = System.getProperty("gwUrl", "ws://192.168.1.85:61614");
        String appAdminName = "cutos test";
        String appAdminHome = "http://192.168.1.85/admin/index.html";
        String userId = "demo-user";
        String password = "<password>";

        IPC gwIPC = new IPC(gwUrl, userId, password);

        appService = new AppService(gwIPC);

        // The ready callback gets "success" only after the gateway identifier has been handled,
        // and again after every reconnect, so the registration below repeats on each
        // re-initialization; a failed connect passes "failure" and skips it.
        gwIPC.connect((String status, String message)->{

            logger.info("on ready {} {}", status, message);
            if (!"success".equals(status)) {
                return;
            }

            appService.registerAppAdmin(appAdminName, appAdminHome, (String topic, String payload)->{
                logger.debug("register ack {}", payload);
            });

        });
    }
}
