/*
 * Runs a local OkHttp MockWebServer that answers every request with the current reply text and
 * queues the requests. take decodes posted urlencoded bodies into forms and picks them by
 * Z_ACTION, parking the rest in unread for later calls, and drain empties both unread and the
 * server's queue between tests.
 */
package br.com.elnonix.tef;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The ERP's WsTransacoesIntegracao endpoint, for the tests: records the forms posted to it.
 */
class Erp {

    private final MockWebServer server = new MockWebServer();
    /**
     * Forms already decoded but not yet asked for, in the order they arrived.
     */
    private final List<Map<String, String>> unread = new ArrayList<>();

    /** What the ERP answers to the next posts. */
    volatile String reply = "{\"success\":true}";

    Erp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher runs on the server's thread and reads reply at each request,
                // which is why reply is volatile and why a value set by a test applies to the next
                // post.
                return new MockResponse().setBody(reply);
            }
        });
        server.start();
    }

    void shutdown() throws Exception {
        server.shutdown();
    }

    /** Drops what was posted so far; true when nothing was. */
    boolean drain() throws InterruptedException {
        boolean none = unread.isEmpty();
        unread.clear();
        // Keeps taking until a 200 ms wait gets nothing, so posts still in flight from an earlier
        // test are dropped too.
        while (server.takeRequest(200, TimeUnit.MILLISECONDS) != null) {
            none = false;
        }
        return none;
    }

    String url() {
        return server.url("/erp/").toString();
    }

    /**
     * The first form posted with that Z_ACTION and not taken yet; "Cookie" holds the cookie header.
     */
    Map<String, String> take(String action) throws InterruptedException {
        while (true) {
            for (Map<String, String> form : unread) {
                if (action.equals(form.get("Z_ACTION"))) {
                    unread.remove(form);
                    return form;
                }
            }
            RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
            assertNotNull(request, "nothing posted with " + action);
            Map<String, String> form = new HashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                // The limit of 2 keeps any '=' inside a value; "A_CARTAO=" and a bare "A_CARTAO"
                // both map to an empty value.
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            // Stored like a field so tests can check the session cookie; it is null when the
            // request had no Cookie header.
            form.put("Cookie", request.getHeader("Cookie"));
            unread.add(form);
        }
    }
}
