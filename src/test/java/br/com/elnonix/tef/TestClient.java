/*
 * A WebSocket client that plays the web page in tests. The constructor blocks until the connection
 * is open. onMessage queues each incoming message on the client library's thread, and await drains
 * that queue on the test thread until a message matches or 15 seconds pass. answer and pay are
 * scripted replies to prompts. freePort and waitListening let a test start a server on an unused
 * port and wait until it accepts connections.
 */
package br.com.elnonix.tef;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The ERP's web page, for the tests: sends JSON messages and waits for the screens that come back.
 */
class TestClient extends WebSocketClient {

    /**
     * Filled by onMessage and drained by await on another thread, so the hand-over between the two
     * threads goes through this blocking queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    TestClient(int port) throws Exception {
        super(new URI("ws://127.0.0.1:" + port));
        // connectBlocking gives false if the handshake takes more than 10 seconds, and fail then
        // throws, so a constructed client is always connected.
        if (!connectBlocking(10, TimeUnit.SECONDS)) {
            fail("no connection on port " + port);
        }
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed before returning, so the
        // port can still be taken before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitListening(int port) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds, until a TCP connect succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        fail("nothing listens on port " + port);
    }

    void send(JSONObject json) {
        send(json.toString());
    }

    void clear() {
        received.clear();
    }

    /**
     * The next message that holds every part, skipping those before it.
     */
    String await(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each poll waits only for the time left before the deadline, and at least 1 ms; null
            // means the 15 seconds ran out.
            String message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (message == null) {
                fail("no message with " + Arrays.toString(parts));
            }
            // Messages that don't match are consumed and lost for later calls.
            if (Arrays.stream(parts).allMatch(message::contains)) {
                return message;
            }
        }
    }

    /**
     * Answers the prompt on screen, as the operator does after reading it.
     */
    void answer(String text) throws InterruptedException {
        Thread.sleep(150);
        send(new JSONObject().put("command", "response").put("text", text));
    }

    /**
     * Types a card number and says yes to the amount.
     */
    void pay(String card) throws InterruptedException {
        await("Número do cartão");
        answer(card);
        await("Confirma o valor");
        answer("0");
    }

    @Override
    public void onMessage(String message) {
        received.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
