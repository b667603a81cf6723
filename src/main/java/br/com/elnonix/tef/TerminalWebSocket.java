/*
 * Sends the terminal state over a WebSocket as compact JSON, tagged with a command field of
 * terminal for send() and continue for close(). When no socket is given, the same text is printed
 * to standard output instead.
 */
package br.com.elnonix.tef;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

public class TerminalWebSocket extends Terminal {

    private final WebSocket ws;
    
    public TerminalWebSocket(WebSocket ws) {
        this.ws = ws;
    }

    @Override
    public void send() {
        JSONObject json = new JSONObject(this);
        json.put("command", "terminal");
        // Drops the entry that getWebSocket() adds to the bean snapshot, so the socket object is
        // not serialized.
        json.remove("webSocket");
        send(json);
    }

    public WebSocket getWebSocket() {
        return ws;
    }

    @Override
    public void close() {
        JSONObject json = new JSONObject(this);
        json.put("command", "continue");
        json.remove("webSocket");
        String message = json.toString();
        if (ws == null) {
            System.out.println(message);
        } else {
            ws.send(message);
        }
    }

    @Override
    public void send(JSONObject json) {
        String message = json.toString();
        if (ws == null) {
            System.out.println(message);
        } else {
            
            ws.send(message);
        }
    }

}
