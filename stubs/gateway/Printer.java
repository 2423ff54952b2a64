/*
 * Stand-in for a printer device (client 1037) with one printer, "office", a device these machines lack.
 * It answers readDeviceInfo, queues printTestPage and printDataUrl as jobs and publishes each job as a value.
 */
package gateway;

import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttException;

class Printer {
    static final String ID = "1037";

    private final Gateway gateway;
    private final JSONObject office = new JSONObject().fluentPut("name", "office").fluentPut("status", "idle").fluentPut("jobs", 0);

    Printer(Gateway gateway) {
        this.gateway = gateway;
    }

    JSONObject request(String cmd, JSONObject args) throws MqttException {
        String printer = args.getString("printer");
        if (!"office".equals(printer)) {
            return Gateway.failure("unknown printer " + printer);
        }
        switch (cmd) {
            case "readDeviceInfo":
                return Gateway.success(office);
            case "printTestPage":
            case "printDataUrl":
                int jobId = office.getIntValue("jobs") + 1;
                office.put("jobs", jobId);
                gateway.publish(gateway.topic("lwa/" + ID + "/value"), new JSONObject().fluentPut("printer", printer)
                        .fluentPut("jobId", jobId).fluentPut("cmd", cmd).fluentPut("status", "printed"), false);
                return Gateway.success(new JSONObject().fluentPut("jobId", jobId));
            default:
                return Gateway.failure("unknown cmd " + cmd);
        }
    }
}
