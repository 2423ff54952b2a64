/*
 * Wraps a Paho MQTT client for talking to a gateway: it connects, learns the gateway identifier,
 * sends JSON requests to gateway, client and mirror topics, and routes incoming messages. After
 * each connection, connectComplete subscribes to the per-user gwi topic; the first message there
 * sets gwi, builds the other topic strings, subscribes to client state, client value and the
 * user's ack topic, and reports success to the ready callback. Requests carry a context with a
 * random id, and replies on the ack topic are matched by that id to pending callbacks; other
 * messages there go to the app request listener.
 */
package com.galvedex.cutos.gw.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class IPC {
    private static final Logger logger = LogManager.getLogger(IPC.class.getName());

    public interface Callback {
        void listener(String topic, String payload);
    }

    public interface OnReady {
        void listener();
    }

    /**
     * Each %s takes the gateway identifier; the + wildcard matches any client id, so one
     * subscription covers all clients.
     */
    private static final String APP_TOPIC_CLIENTS_STATE = "gw/%s/lwa/+/state";
    private static final String APP_TOPIC_CLIENTS_VALUE = "gw/%s/lwa/+/value";
    private static final String APP_TOPIC_USER = "gw/%s/app/";
    private static final String CLIENT_TOPIC_CLIENT = "gw/%s/lwa/";
    /**
     * Takes the gateway identifier, then the client id, for example gw/abc/lwa/1036/mirror.
     */
    private static final String CLIENT_TOPIC_CLIENTS_MIRROR = "gw/%s/lwa/%s/mirror";
    private static final String GW_TOPIC_GW = "gw/%s/gw";

    /**
     * Each listener slot holds one callback, and setting it again replaces the previous one;
     * onReady receives the status and message from connect and initialization.
     */
    Callback clientStateCallback = null;
    Callback clientValueCallback = null;
    Callback appRequestCallback = null;
    Callback onReady = null;

    /**
     * Pending request callbacks keyed by context id; an entry is removed when its reply arrives
     * or, once older than 5000 ms, during the expiry sweep that runs when some other reply is
     * matched.
     */
    private final ConcurrentHashMap<String, CallbackItem> callbackMap = new ConcurrentHashMap<>();
    /**
     * Maps a client id to the lwa JSON of each client whose last state message reported connection
     * "connected".
     */
    HashMap<String, JSONObject> clientState = new HashMap<>();

    private class CallbackItem {
        public long timeStamp;
        public Callback callback;
        public CallbackItem(Callback callback) {
            this.callback = callback;
            this.timeStamp = System.currentTimeMillis();
        }
    }

    private IMqttClient client;
    private final String gwUrl;
    private String gwi;
    private final String userId;
    private final MqttConnectOptions mqttConnectOptions;
    private final String appTopicUserGwi;
    private String appTopicUserIdGwi;
    private String appTopicClientsStateGwi;
    private String appTopicClientsValueGwi;
    private String clientTopicClientGwi;
    private String gwTopicGwGwi;

    /**
     * False from each connection or reconnection until initGwApp has subscribed to the
     * gateway-specific topics.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);

    public IPC(String gwUrl, String userId, String password) {
        this.gwUrl = gwUrl;
        this.userId = userId;
        // The only topic known before connecting, since it depends on the user id alone; a JSON
        // message with a gwi field is expected here.
        this.appTopicUserGwi = "gw/app/" + userId + "/gwi";
        this.mqttConnectOptions = setUpOptions(userId, password);
    }

    /**
     * A successful connect does not call the callback by itself; it runs with "success" only after
     * the gwi message is handled, and with "failure" if connecting or the first subscribe throws.
     */
    public void connect(Callback callback) {
        this.onReady = callback;
        try {
            // A fresh random client id is used on every connect, and in-flight message state is
            // kept only in memory.
            client = new MqttClient(gwUrl,
                    UUID.randomUUID().toString(),
                    new MemoryPersistence());
            // Set before connect so connectComplete fires for the first connection and starts
            // initialization.
            client.setCallback(createCallback());
            client.connect(mqttConnectOptions);
        } catch (Exception e) {
            sendReady("failure", "Connection failed.");
            logException(e);
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void onClientState(Callback callback) {
        this.clientStateCallback = callback;
    }

    public void onClientValue(Callback callback) {
        this.clientValueCallback = callback;
    }

    public void onAppRequest(Callback callback) {
        this.appRequestCallback = callback;
    }

    public boolean isReady() {
        return isReady.get();
    }

    /**
     * True only while the latest state message for this client reported "connected"; unknown
     * clients give false.
     */
    public boolean getClientState(String clientId) {
        return clientState.get(clientId) != null;
    }

    public void close() {
        if (client == null) {
            return;
        }

        try {
            client.disconnect();
        } catch (MqttException me) {
            logException(me);
        }
    }

    // mqtt publish

    public void queryMirror(String clientId, String lwaName, String tableName, long from, long to, Callback callback) throws MqttException {

        // Builds a db.table.query command whose conditions bound the table's rows by beginDate and
        // endDate, and passes lwaName in the request context rather than in the body.
        String cmd = "db.table.query";

        HashMap<String, Object> data = new HashMap<>();
        HashMap<String, Object> args = new HashMap<>();

        data.put("cmd", cmd);
        data.put("args", args);

        args.put("name", tableName);

        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("beginDate", from);
        conditions.put("endDate", to);
        args.put("conditions", conditions);

        HashMap<String, Object> userContext = new HashMap<>();

        userContext.put("lwaName", lwaName);

        mirror(clientId, data, callback, userContext);
    }

    public void mirror(String clientId, Map<String, Object> data, Callback callback, Map<String, Object> userContext) throws MqttException {

        String mirrorTopic = String.format(CLIENT_TOPIC_CLIENTS_MIRROR, gwi, clientId);

        HashMap<String, Object> body = new HashMap<>();
        body.put("type", "mirror");
        body.put("data", data);

        publishRequest(mirrorTopic, body, callback, userContext);
    }

    public void sendToGw(Map<String, Object> body, Callback callback) throws MqttException {
        publishRequest(String.format(GW_TOPIC_GW, gwi), body, callback, Collections.emptyMap());
    }

    public void sendToClient(String clientId, Map<String, Object> body, Callback callback) throws MqttException {
        sendToClient(clientId, body, callback, Collections.emptyMap());
    }

    public void sendToClient(String clientId, Map<String, Object> body, Callback callback, Map<String, Object> userContext) throws MqttException {
        // clientTopicClientGwi ends in a slash, so client 1036 with gwi abc is addressed on
        // gw/abc/lwa/1036.
        publishRequest(clientTopicClientGwi + clientId, body, callback, userContext);
    }

    /**
     * The message is {"body": body, "context": context}; the context holds a fresh id, the
     * caller's userContext entries and, when a callback is given, the ackTopic where the reply is
     * expected.
     */
    private void publishRequest(String topic, Map<String, Object> body, Callback callback, Map<String, Object> userContext) throws MqttException {
        HashMap<String, Object> context = new HashMap<>();
        context.put("id", UUID.randomUUID().toString());

        // userContext is round-tripped through fastjson so its values become JSON values; entries
        // are copied after the id, so a userContext key named id would replace the generated one.
        JSONObject jsonObj = JSONObject.parseObject(JSON.toJSONString(userContext));
        for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }

        // Without a callback no ackTopic is sent, so a responder using publishResponse sends no
        // reply.
        if (callback != null) {
            context.put("ackTopic", appTopicUserIdGwi);
            callbackMap.put(context.get("id").toString(), new CallbackItem(callback));
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("body", body);
        payload.put("context", context);

        MqttMessage message = new MqttMessage(
                new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8));

        client.publish(topic, message);
    }

    // responded by mqtt

    public void publishSuccessResponse(Map<String, Object> data, Map<String, Object> context) throws MqttException {
        HashMap<String, Object> response = new HashMap<>();
        response.put("result", "success");
        response.put("data", data);

        publishResponse(response, context);
    }

    public void publishFailureResponse(String reason, Map<String, Object> context) throws MqttException {
        HashMap<String, Object> response = new HashMap<>();
        response.put("result", "failure");
        response.put("reason", reason);

        publishResponse(response, context);
    }

    private void publishResponse(Map<String, Object> response, Map<String, Object> context) throws MqttException {
        // The context is the one received with the request; replying on its ackTopic and echoing
        // the whole context lets the requester match the reply by id. A missing or empty ackTopic
        // means nothing is sent.
        String ackTopic = (String)context.get("ackTopic");
        if (ackTopic == null || ackTopic.length() == 0) {
            return;
        }

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("response", response);
        payload.put("context", context);

        MqttMessage message = new MqttMessage(
                new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8));

        client.publish(ackTopic, message);
    }

    // private

    private MqttConnectOptions setUpOptions(String username, String password) {
        MqttConnectOptions opts = new MqttConnectOptions();
        // Clean session drops subscriptions on each connection, which is why connectComplete
        // subscribes again; automatic reconnect brings connectComplete back with reconnect set to
        // true.
        opts.setCleanSession(true);
        opts.setAutomaticReconnect(true);
        opts.setUserName(username);
        opts.setPassword(password.toCharArray());
        opts.setKeepAliveInterval(30);
        opts.setConnectionTimeout(10);
        return opts;
    }

    private void sendReady(String status, String message) {
        if (!"success".equals(status)) {
            logger.error("{} {}", status, message);
        }
        if (this.onReady != null) {
            this.onReady.listener(status, message);
        }
    }

    private MqttCallback createCallback() {
        return new MqttCallbackExtended() {

            @Override
            public void connectionLost(Throwable cause) {
                logger.debug("connectionLost: " + cause.getMessage());
                cause.printStackTrace();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws MqttException {
                String payload = new String(message.getPayload());
                logger.debug("topic: {} payload: {}", topic, payload);

                if (topic.equals(appTopicUserGwi)) {
                    // app message
                    initGwApp(topic, payload);
                } else if (topic.equals(appTopicUserIdGwi)) {
                    processAppData(topic, payload);
                } else {
                    // device message
                    String[] item = topic.split("/");
                    String appTopic = "";
                    // Example: gw/abc/lwa/1036/state splits into five parts and becomes
                    // gw/abc/lwa/+/state, which equals the subscribed state pattern; any other
                    // shape leaves appTopic empty.
                    if (item.length == 5) {
                        // topic format gw(0)/gwi(1)/lwa(2)/client(3)/state or value or mirror(4)
                        appTopic = item[0] + "/" + item[1] + "/" + item[2] + "/+/" + item[4];
                    }

                    // A topic matching neither pattern makes messageArrived throw
                    // IllegalStateException.
                    if (appTopicClientsStateGwi.equals(appTopic)) {
                        processClientState(topic, payload);
                    } else if (appTopicClientsValueGwi.equals(appTopic)) {
                        processClientValue(topic, payload);
                    } else {
                        throw new IllegalStateException("Unexpected topic: " + topic);
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                logger.debug("deliveryComplete: " + token.isComplete());
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Each connection resets state: pending callbacks and client states from the
                // previous session are dropped without being notified, and readiness is withdrawn
                // until the gwi message arrives again.
                isReady.set(false);
                callbackMap.clear();
                clientState.clear();
                try {
                    // Only the gwi topic is subscribed here, at QoS 0; the other subscriptions
                    // wait for the identifier.
                    client.subscribe(appTopicUserGwi, 0);
                } catch (MqttException me) {
                    sendReady("failure", "Subscribe gwi failed.");
                    logException(me);
                }
            }

            private void initGwApp(String topic, String payload) throws MqttException {
                // The isReady check ignores repeated gwi messages until the next connectComplete
                // resets it.
                if (topic.equals(appTopicUserGwi) && !isReady.get()) {
                    JSONObject jsonObject = JSONObject.parseObject(payload);
                    gwi = jsonObject.getString("gwi");

                    // Example: gwi abc and user demo-user give the ack topic gw/abc/app/demo-user.
                    appTopicUserIdGwi = String.format(APP_TOPIC_USER, gwi) + userId;
                    appTopicClientsStateGwi = String.format(APP_TOPIC_CLIENTS_STATE, gwi);
                    appTopicClientsValueGwi = String.format(APP_TOPIC_CLIENTS_VALUE, gwi);
                    clientTopicClientGwi = String.format(CLIENT_TOPIC_CLIENT, gwi);
                    gwTopicGwGwi = String.format(GW_TOPIC_GW, gwi);

                    client.subscribe(new String[]{appTopicClientsStateGwi, appTopicClientsValueGwi, appTopicUserIdGwi});
                    isReady.set(true);

                    sendReady("success", "Initialization succeeded.");
                } else {
                    logger.warn("init gw app multiple times");
                }
            }

            private void processClientState(String topic, String payload) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(payload);
                    String clientId = jsonObject.getString("clientId");
                    // Expects clientId and an lwa object with a connection field; any connection
                    // value other than "connected" removes the client.
                    JSONObject jsonLwa = jsonObject.getJSONObject("lwa");
                    String connection = jsonLwa.getString("connection");
                    if ("connected".equals(connection)) {
                        clientState.put(clientId, jsonLwa);
                    } else {
                        clientState.remove(clientId);
                    }
                } catch (Exception e) {
                    // A malformed payload only skips the state map update; the listener below
                    // still receives it.
                    e.printStackTrace();
                }

                if (clientStateCallback != null) {
                    clientStateCallback.listener(topic, payload);
                }

                logger.debug("processClientState: " + payload);
            }

            private void processClientValue(String topic, String payload) {
                if (clientValueCallback != null) {
                    clientValueCallback.listener(topic, payload);
                }

                logger.debug("processClientValue: " + payload);
            }

            private void processAppData(String topic, String payload) {
                JSONObject jsonObject = JSONObject.parseObject(payload);

                CallbackItem ci = null;
                String contextId = null;

                // A reply is recognized by a context id that is still pending; the context is
                // stripped before the payload reaches the callback, so the callback sees the
                // remaining fields such as response.
                JSONObject context = jsonObject.getJSONObject("context");
                if (context != null) {
                    contextId = context.getString("id");
                    if (contextId != null) {
                        ci = callbackMap.get(contextId);
                    }
                }

                if (ci != null && ci.callback != null) {
                    jsonObject.remove("context");

                    ci.callback.listener(topic, jsonObject.toJSONString());

                    // Removed after the callback returns, so a later reply with the same id is
                    // treated as unmatched.
                    callbackMap.remove(contextId);

                    // expire pending callbacks older than 5 seconds
                    Iterator<String> ids = callbackMap.keySet().iterator();
                    // The sweep runs only when a matched reply arrives; each entry older than 5000
                    // ms gets a failure response with reason "callback is timeout！" and an empty
                    // topic, then is removed through the iterator.
                    while (ids.hasNext()) {
                        String id = ids.next();
                        CallbackItem item = callbackMap.get(id);
                        if (item == null || System.currentTimeMillis() - item.timeStamp > 5000) {
                            HashMap<String, Object> failurePayload = new HashMap<>();
                            HashMap<String, Object> response = new HashMap<>();
                            failurePayload.put("response", response);
                            response.put("result", "failure");
                            response.put("reason", "callback is timeout！");
                            if (item != null) {
                                item.callback.listener("", new JSONObject(failurePayload).toString());
                            }
                            ids.remove();
                        }
                    }
                } else if (jsonObject.getJSONObject("response") != null) {
                    logger.info("callback is not found! " + payload);
                } else {
                    // Anything else on the ack topic is treated as an incoming request and passed
                    // whole, context included, so the handler can answer with
                    // publishSuccessResponse or publishFailureResponse.
                    logger.debug("processAppData: " + payload);
                    if (appRequestCallback != null) {
                        appRequestCallback.listener(topic, payload);
                    }
                }
            }
        };
    }

    /**
     * Writes the full stack trace at debug level only.
     */
    public static void logException(Exception e) {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        logger.debug(stack.toString());
    }
}
