/*
 * Stand-in for the CutOS gateway, a host these machines lack; not the real gateway.
 * It runs the real MQTT broker Moquette on 127.0.0.1 (a WebSocket port for the apps, a TCP port for its
 * own Paho client), publishes its gwi for one user, answers the app-service requests of AppService and
 * hands the device requests to the fridge and printer stand-ins beside it.
 */
package gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Gateway implements MqttCallback {
    private static final Logger logger = LogManager.getLogger(Gateway.class.getName());

    public final String gwi = UUID.randomUUID().toString();
    private final String userId;
    private final Server broker = new Server();
    private final MqttClient client;
    private final Map<String, String> appAdminSession = new ConcurrentHashMap<>();
    private final Fridge fridge;
    private final Printer printer = new Printer(this);

    public static void main(String[] args) throws Exception {
        new Gateway(Integer.getInteger("wsPort", 61614), Integer.getInteger("tcpPort", 1883),
                System.getProperty("userId", "demo-user"), System.getProperty("fridgeData", "stubs/fridge-data.json"));
    }

    public Gateway(int wsPort, int tcpPort, String userId, String fridgeData) throws Exception {
        this.userId = userId;
        this.fridge = new Fridge(fridgeData);

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(tcpPort));
        config.setProperty("websocket_port", String.valueOf(wsPort));
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(config));

        client = new MqttClient("tcp://127.0.0.1:" + tcpPort, "gateway-" + gwi, new MemoryPersistence());
        client.setCallback(this);
        client.connect();
        client.subscribe(new String[]{topic("gw"), topic("lwa/" + Fridge.ID + "/mirror"), topic("lwa/" + Printer.ID)});
        for (String clientId : new String[]{Fridge.ID, Printer.ID}) {
            JSONObject lwa = new JSONObject().fluentPut("connection", "connected");
            publish(topic("lwa/" + clientId + "/state"), new JSONObject().fluentPut("clientId", clientId).fluentPut("lwa", lwa), true);
        }
        publish("gw/app/" + userId + "/gwi", new JSONObject().fluentPut("gwi", gwi), true);
        logger.info("gateway {} ready on ws://127.0.0.1:{} for user {}", gwi, wsPort, userId);
    }

    String topic(String path) {
        return "gw/" + gwi + "/" + path;
    }

    void publish(String topic, JSONObject payload, boolean retained) throws MqttException {
        client.publish(topic, payload.toJSONString().getBytes(StandardCharsets.UTF_8), 1, retained);
    }

    static JSONObject success(Object data) {
        return new JSONObject().fluentPut("result", "success").fluentPut("data", data);
    }

    static JSONObject failure(String reason) {
        return new JSONObject().fluentPut("result", "failure").fluentPut("reason", reason);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        logger.info("request on {}: {}", topic, payload);
        JSONObject request = JSON.parseObject(payload);
        JSONObject context = request.getJSONObject("context");
        JSONObject data = request.getJSONObject("body").getJSONObject("data");
        String cmd = data.getString("cmd");
        JSONObject args = data.getJSONObject("args");

        JSONObject response;
        if (topic.equals(topic("gw"))) {
            response = appService(cmd, args);
        } else if (topic.endsWith("/mirror")) {
            response = fridge.request(cmd, args);
        } else {
            response = printer.request(cmd, args);
        }

        String ackTopic = context.getString("ackTopic");
        if (ackTopic != null) {
            publish(ackTopic, new JSONObject().fluentPut("response", response).fluentPut("context", context), false);
        }
        if ("appAdminRegister".equals(cmd)) {
            updateSession(args.getString("appId"));
        }
    }

    private JSONObject appService(String cmd, JSONObject args) {
        String appId = args.getString("appId");
        switch (cmd) {
            case "appAdminRegister":
                logger.info("app admin {} registered: {} at {}", appId, args.getString("name"), args.getString("home"));
                return success(new JSONObject().fluentPut("appId", appId));
            case "appAdminKeepSessionAlive":
                boolean alive = args.getString("session").equals(appAdminSession.get(appId));
                logger.info("keep session alive of {}: {}", appId, alive);
                return alive ? success(null) : failure("session is not valid");
            default:
                return failure("unknown cmd " + cmd);
        }
    }

    private void updateSession(String appId) throws MqttException {
        String session = UUID.randomUUID().toString();
        appAdminSession.put(appId, session);
        JSONObject data = new JSONObject().fluentPut("cmd", "appAdminUpdateSession")
                .fluentPut("args", new JSONObject().fluentPut("appId", appId).fluentPut("session", session));
        JSONObject body = new JSONObject().fluentPut("type", "app-service").fluentPut("data", data);
        JSONObject context = new JSONObject().fluentPut("id", UUID.randomUUID().toString());
        publish(topic("app/" + userId), new JSONObject().fluentPut("body", body).fluentPut("context", context), false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        logger.error("gateway connection lost", cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
