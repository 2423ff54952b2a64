/*
 * Connects to a gateway over IPC and drives printer "office" on device 1037 through a
 * CloudDevicePrinter. The gateway URL comes from the "gwUrl" system property and the credentials
 * are fixed. Once the connect callback reports "success", it registers a state listener and sends
 * three printer commands without waiting for any answer in between. Every answer is only logged.
 */
package com.galvedex.cutos.gw.app;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttException;

public class CloudDevicePrinterMain {

    private static final Logger logger = LogManager.getLogger(CloudDevicePrinterMain.class.getName());
    private static CloudDevicePrinter cloudPrinter;

    private static String gwUrl = System.getProperty("gwUrl", "ws://192.168.1.85:61614");
    private static String userId = "demo-user";
    private static String password = "<password>";
    private static String printerId = "1037";
    private static String printer = "office";

    public static void main(String[] args) throws MqttException {
        System.out.println("hello world.");

        IPC gwIPC = new IPC(gwUrl, userId, password);

        // Assigned before connect so that doWhenReady, run from the ready callback, finds the
        // printer already set.
        cloudPrinter = new CloudDevicePrinter(gwIPC);

        gwIPC.connect((String status, String message)->{

            logger.info("on ready {} {}", status, message);
            // Any other status, such as the "failure" seen when no broker listens, is logged and
            // then dropped with no retry, so no command is sent.
            if (!"success".equals(status)) {
                return;
            }

            doWhenReady();

        });
    }

    private static void doWhenReady() {
        cloudPrinter.onState((String topic, String payload)->{
            logger.debug("state \n topic {} \n payload {}", topic, payload);
        });
        cloudPrinter.readDeviceInfo(printerId, printer, (String topic, String payload)->{
            logger.debug("readDeviceInfo \n client {} \n payload {}", printerId, payload);
        });
        cloudPrinter.printTestPage(printerId, printer, (String topic, String payload)->{
            logger.debug("printTestPage \n client {} \n payload {}", printerId, payload);
        });
        // The data URL is passed on as an unchanged string together with the printer name.
        cloudPrinter.printDataUrl(printerId, "data:text/plain;base64,aGVsbG8gY3V0b3M=", printer, (String topic, String payload)->{
            logger.debug("printDataUrl \n client {} \n payload {}", printerId, payload);
        });
    }
}
