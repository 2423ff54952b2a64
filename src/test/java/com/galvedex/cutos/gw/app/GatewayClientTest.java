/*
 * Tests the program classes and IPC against an in-process Gateway started once on two free local
 * ports: a WebSocket port for the apps and a TCP port. A separate Paho "watcher" client subscribed
 * to every gw/ topic records each message in traffic. seen() polls traffic, so tests can check
 * what the gateway and the programs published. connect() gives an IPC whose ready callback has
 * already reported success, into() turns callback payloads into queue entries, and take() and
 * await() wait up to about ten seconds. All tests share one gateway and one traffic list that is
 * never cleared, so seen() can also match messages from earlier tests.
 */
package com.galvedex.cutos.gw.app;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import gateway.Gateway;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The programs and their IPC client, run against the gateway stand-in in stubs/, watched by a plain Paho client. */
class GatewayClientTest {
    static final String PRINTER_ID = "1037";
    static Gateway gateway;
    static MqttClient watcher;
    /**
     * A copy-on-write list, because the Paho callback thread appends to it while the test thread
     * iterates over it in seen().
     */
    static final List<String[]> traffic = new CopyOnWriteArrayList<>();
    static String gwUrl;
    /**
     * The topic "gw/<gwi>/app/demo-user" on which the gateway sends requests to this user's apps
     * and the tests publish requests of their own.
     */
    static String appTopic;

    @BeforeAll
    static void startGateway() throws Exception {
        // Each port comes from the OS via freePort, whose socket is closed again before the
        // gateway binds the port.
        int tcpPort = freePort();
        int wsPort = freePort();
        gwUrl = "ws://127.0.0.1:" + wsPort;
        // Set before any program class reads it, so that CloudDevicePrinterMain.gwUrl picks up
        // this WebSocket URL instead of its default.
        System.setProperty("gwUrl", gwUrl);
        gateway = new Gateway(wsPort, tcpPort, "demo-user", "stubs/fridge-data.json");
        // Built the same way as the gateway's own topic("app/" + userId), so the two match.
        appTopic = "gw/" + gateway.gwi + "/app/demo-user";
        watcher = new MqttClient("tcp://127.0.0.1:" + tcpPort, "watcher", new MemoryPersistence());
        watcher.connect();
        // The "gw/#" filter also catches topics outside the gwi tree, such as "gw/test/ack". Each
        // entry stores the topic and the UTF-8 payload.
        watcher.subscribe("gw/#", (topic, message) -> traffic.add(new String[]{topic, new String(message.getPayload(), "UTF-8")}));
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port, and try-with-resources releases it before
        // returning.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static IPC connect() throws InterruptedException {
        IPC ipc = new IPC(gwUrl, "demo-user", "<password>");
        BlockingQueue<String> ready = new LinkedBlockingQueue<>();
        // The status and the message are joined by one space, so a good connect yields "success
        // Initialization succeeded.".
        ipc.connect((String status, String message)->ready.add(status + " " + message));
        assertEquals("success Initialization succeeded.", take(ready));
        return ipc;
    }

    static IPC.Callback into(BlockingQueue<String> queue) {
        // The topic is dropped and only the payload is queued.
        return (String topic, String payload)->queue.add(payload);
    }

    static String take(BlockingQueue<String> queue) throws InterruptedException {
        // poll returns null after ten seconds, which fails the test with "no answer".
        String payload = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(payload, "no answer");
        return payload;
    }

    static JSONObject response(BlockingQueue<String> queue) throws InterruptedException {
        // Answers carry their outcome under "response", for example
        // {"response":{"result":"success","data":...},"context":...}.
        return JSON.parseObject(take(queue)).getJSONObject("response");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, which is about ten seconds. The final assert
        // evaluates the condition once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The first message seen on the topic that holds all the texts. */
    static JSONObject seen(String topic, String... texts) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable but can fill this
        // slot.
        String[] found = new String[1];
        await(()->{
            for (String[] message : traffic) {
                // Scans in arrival order, so the first matching message wins, even one from an
                // earlier test.
                if (message[0].equals(topic) && Arrays.stream(texts).allMatch(message[1]::contains)) {
                    found[0] = message[1];
                    return true;
                }
            }
            return false;
        });
        return JSON.parseObject(found[0]);
    }

    static void publish(String topic, String payload) throws MqttException {
        // QoS 1 and not retained, so only current subscribers get it.
        watcher.publish(topic, payload.getBytes(), 1, false);
    }

    @Test
    void appServiceMainRegistersAppAdmin() throws Exception {
        AppServiceMain.main(new String[0]);
        // The register request must reach the gateway topic, and its args give the appId that the
        // acknowledgement is matched on.
        JSONObject register = seen("gw/" + gateway.gwi + "/gw", "appAdminRegister", "cutos test");
        String appId = register.getJSONObject("body").getJSONObject("data").getJSONObject("args").getString("appId");
        JSONObject ack = seen(appTopic, "response", appId);
        assertEquals("success", ack.getJSONObject("response").getString("result"));
        // An equal context id shows that the acknowledgement answers this very request.
        assertEquals(register.getJSONObject("context").getString("id"), ack.getJSONObject("context").getString("id"));
    }

    @Test
    void appAdminSessionIsTheGatewaysSession() throws Exception {
        AppService appService = new AppService(connect());
        BlockingQueue<String> ack = new LinkedBlockingQueue<>();
        appService.registerAppAdmin("session test", "home", into(ack));
        // Registering makes the gateway push a fresh session for this appId on appTopic.
        String appId = response(ack).getJSONObject("data").getString("appId");
        String session = seen(appTopic, "appAdminUpdateSession", appId).getJSONObject("body").getJSONObject("data")
                .getJSONObject("args").getString("session");

        // Waits because AppService learns the session asynchronously from the
        // appAdminUpdateSession message.
        await(()->appService.validateAppAdminSession(appId, session));
        // AppService must then use that same session in a keep-alive request to the gateway.
        seen("gw/" + gateway.gwi + "/gw", "appAdminKeepSessionAlive", session);
        assertFalse(appService.validateAppAdminSession(appId, "wrong"));
        assertFalse(appService.validateAppAdminSession(appId, null));

        // Same shape as the gateway's update message but with an empty session, which must
        // invalidate the earlier one.
        publish(appTopic, "{\"body\":{\"type\":\"app-service\",\"data\":{\"cmd\":\"appAdminUpdateSession\","
                + "\"args\":{\"appId\":\"" + appId + "\",\"session\":\"\"}}},\"context\":{\"id\":\"clear\"}}");
        await(()->!appService.validateAppAdminSession(appId, session));
    }

    @Test
    void fridgeReadsMirrorRowsInRange() throws Exception {
        CloudDeviceFridgeMain.main(new String[0]);
        // Waits until the fridge program has published rows that include both of these timestamps.
        seen(appTopic, "\"rows\"", "1765440000000", "1765454400000");

        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        // Asks for one hour after 1765440000000 (1765443600000) up to 1765450800000. The gateway
        // stub keeps a row when beginDate <= date <= endDate.
        new CloudDeviceFridge(connect()).readData("1036", 1765443600000L, 1765450800000L, into(answer));
        JSONObject response = response(answer);
        assertEquals("success", response.getString("result"));
        // The three hourly rows, each 3600000 ms apart, show that both ends of the range are
        // included.
        assertEquals(Arrays.asList(1765443600000L, 1765447200000L, 1765450800000L), response.getJSONObject("data")
                .getJSONArray("rows").stream().map(row->((JSONObject) row).getLong("date")).collect(Collectors.toList()));
    }

    @Test
    void printerCommandsAreAnswered() throws Exception {
        CloudDevicePrinter printer = new CloudDevicePrinter(connect());
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        printer.readDeviceInfo(PRINTER_ID, "office", into(answers));
        assertEquals("office", response(answers).getJSONObject("data").getString("name"));
        printer.printTestPage(PRINTER_ID, "office", into(answers));
        assertEquals("success", response(answers).getString("result"));
        printer.printDataUrl(PRINTER_ID, "data:text/plain,hello", "office", into(answers));
        assertEquals("success", response(answers).getString("result"));
        // "cellar" is not a known printer, so the command fails instead of returning data.
        printer.printTestPage(PRINTER_ID, "cellar", into(answers));
        assertEquals("failure", response(answers).getString("result"));
    }

    @Test
    void deviceStateFollowsStateMessages() throws Exception {
        IPC ipc = connect();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        new CloudDevicePrinter(ipc).onState(into(states));
        // Both devices come up as connected from the retained state messages that the gateway
        // published at start. The queue is then cleared so that take sees only the disconnect
        // below.
        await(()->ipc.getClientState("1036") && ipc.getClientState(PRINTER_ID));
        states.clear();

        // Only the printer is reported as disconnected, so the fridge must stay connected.
        publish("gw/" + gateway.gwi + "/lwa/" + PRINTER_ID + "/state", "{\"clientId\":\"1037\",\"lwa\":{\"connection\":\"disconnected\"}}");
        assertTrue(take(states).contains("disconnected"));
        assertFalse(ipc.getClientState(PRINTER_ID));
        assertTrue(ipc.getClientState("1036"));
    }

    @Test
    void deviceValuesReachOnClientValue() throws Exception {
        IPC ipc = connect();
        BlockingQueue<String> values = new LinkedBlockingQueue<>();
        ipc.onClientValue(into(values));
        // No answer callback is given. The test waits only for the job value that the printer
        // publishes on its value topic.
        new CloudDevicePrinter(ipc).printTestPage(PRINTER_ID, "office", null);
        assertTrue(take(values).contains("\"printer\":\"office\""));
    }

    @Test
    void appRequestIsAnsweredOnItsAckTopicOnly() throws Exception {
        IPC ipc = connect();
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        ipc.onAppRequest((String topic, String payload)->{
            JSONObject context = JSON.parseObject(payload).getJSONObject("context");
            try {
                if (context.containsKey("ackTopic")) {
                    // Answers only requests whose context names an ackTopic. Otherwise it calls
                    // publishFailureResponse.
                    ipc.publishSuccessResponse(Collections.singletonMap("echo", context.getString("id")), context);
                } else {
                    ipc.publishFailureResponse("no ack topic", context);
                }
            } catch (MqttException e) {
                throw new RuntimeException(e);
            }
            requests.add(payload);
        });
        String body = "{\"body\":{\"type\":\"app-service\",\"data\":{\"cmd\":\"ping\"}},\"context\":";
        publish(appTopic, body + "{\"id\":\"no-ack\"}}");
        publish(appTopic, body + "{\"id\":\"with-ack\",\"ackTopic\":\"gw/test/ack\"}}");
        assertTrue(take(requests).contains("no-ack"));
        assertTrue(take(requests).contains("with-ack"));

        JSONObject answer = seen("gw/test/ack", "with-ack");
        assertEquals("with-ack", answer.getJSONObject("context").getString("id"));
        assertEquals("with-ack", answer.getJSONObject("response").getJSONObject("data").getString("echo"));
        // No failure text appears anywhere in traffic, so a response without an ackTopic was not
        // published.
        assertTrue(traffic.stream().noneMatch(message->message[1].contains("no ack topic")));
    }

    @Test
    void pendingCallbackTimesOutWhenALaterAnswerArrives() throws Exception {
        IPC ipc = connect();
        CloudDevicePrinter printer = new CloudDevicePrinter(ipc);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        BlockingQueue<String> late = new LinkedBlockingQueue<>();
        // Device 9999 never answers, so this callback stays pending.
        ipc.sendToClient("9999", Collections.singletonMap("type", "nobody"), (String topic, String payload)->{
            late.add(payload);
            printer.readDeviceInfo(PRINTER_ID, "office", into(answers));
        });
        // Sleeps just past five seconds, so the pending callback has outlived its timeout when the
        // next answer arrives.
        Thread.sleep(5100);

        printer.readDeviceInfo(PRINTER_ID, "office", into(answers));
        assertEquals("success", response(answers).getString("result"));
        // The timeout reaches the old callback only once another answer has come in. Its own
        // readDeviceInfo then causes the second success read below.
        JSONObject timeout = response(late);
        assertEquals("failure", timeout.getString("result"));
        assertEquals("callback is timeout！", timeout.getString("reason"));
        assertEquals("success", response(answers).getString("result"));
        // Nothing more reaches the timed-out callback, so it fires only once.
        assertNull(late.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void connectionFailureAndClose() throws Exception {
        // Nothing listens on this fresh port, so connect must report failure.
        IPC down = new IPC("ws://127.0.0.1:" + freePort(), "demo-user", "<password>");
        BlockingQueue<String> ready = new LinkedBlockingQueue<>();
        down.connect((String status, String message)->ready.add(status + " " + message));
        assertEquals("failure Connection failed.", take(ready));
        assertFalse(down.isConnected());

        IPC up = connect();
        assertTrue(up.isConnected());
        // After close, isConnected turns false.
        up.close();
        assertFalse(up.isConnected());
    }
}
