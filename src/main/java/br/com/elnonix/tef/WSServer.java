package br.com.elnonix.tef;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that represents a WebsocketServer.
 *
 */
public class WSServer  extends WebSocketServer {

    private final Class<TefServer> tefClass;
    private final TefServer tef;
    private Properties properties;
    
    public WSServer(Properties props) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(new InetSocketAddress(Integer.parseInt(props.getProperty("port", "8887"))));
        this.properties = props;
        tefClass = (Class<TefServer>) Class.forName(props.getProperty("driver", "br.com.elnonix.tef.TefServerSitef"));
        tef = tefClass.newInstance();
        tef.setProperties(properties);
        tef.init();
    }

    /**
     * Called after an opening handshake has been performed and the given websocket is ready to be written on.
     *
     * @param ws the {@link WebSocket} instance this event is occuring on.
     * @param handshake the handshake of the websocket instance
     */
    @Override
    public void onOpen( WebSocket ws, ClientHandshake handshake ) {
        debug("OPEN", "Socket opened");
        tef.open(terminal(ws));
    }

    /**
     * Called after the websocket connection has been closed.
     *
     * @param ws the {@link WebSocket} instance this event is occuring on.
     * @param code the close code
     * @param reason the reason in a human readable form
     * @param remote returns whether or not the closing of the connection was initiated by the remote host.
     */
    @Override
    public void onClose( WebSocket ws, int code, String reason, boolean remote ) {
        tef.abort(null);
        debug( "CLOSE", "" );
    }

    /**
     * Callback for string messages received from the remote host
     *
     * @param ws the {@link WebSocket} instance this event is occuring on.
     * @param message the Message
     * @see #onMessage(WebSocket, ByteBuffer)
     **/
    @Override
    public void onMessage( WebSocket ws, String message ) {
        debug("RECV", message);
        execute(terminal(ws), message);
    }

    /**
     * Callback for binary messages received from the remote host
     *
     * @param ws the {@link WebSocket} instance this event is occuring on.
     * @param message The binary message
     * @see #onMessage(WebSocket, String)
     **/
    @Override
    public void onMessage( WebSocket ws, ByteBuffer message ) {
        onMessage(ws, StandardCharsets.UTF_8.decode(message).toString());
    }

    /**
     * Called on exception
     *
     * @param ws the {@link WebSocket} instance this event is occuring on. Might be null if the error happened wasn't
     * related to any specific WebSocket connection
     * @param ex exception that occured
     */
    @Override
    public void onError( WebSocket ws, Exception ex ) {
        debug("ERROR", ex.getMessage());
        tef.socketError(terminal(ws), ex);
    }

    /**
     * called once the server socket has been bound to the address.
     */
    @Override
    public void onStart() {
        debug("OPEN", "Server started!");
        setConnectionLostTimeout(-1);
    }

    public void execute(Terminal terminal, String message) {
        tef.setTerminal(terminal);
        try {
            JSONObject json = new JSONObject(message);
            String cmd = json.getString("command").toLowerCase();
            if (cmd != null) switch (cmd) {
                case "get-properties":
                    tef.sendProperties(terminal);
                    break;
                case "admin":
                    ErpService erp = erpService(json);
                    tef.admin(terminal, erp);
                    break;
                case "capture":
                    try{
                        erp = erpService(json);
                        Request req = request(terminal, json);
                        // The listed transactions are confirmed before the capture starts, so
                        // that confirm does not change the status while the capture waits.
                        JSONArray arr = json.optJSONArray("transactions");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                Transaction transaction = new Transaction(arr.getJSONObject(i));
                                tef.confirm(terminal, transaction, erp);
                            }
                        }
                        tef.capture(terminal, req, erp);
                    } catch (Exception e){
                        terminal.clearButtons().status(e.getMessage(), "warning-sign").button("Continuar", "start").send();
                    }
                    break;
                case "confirm":
                    erp = erpService(json);
                    JSONArray arr = json.getJSONArray("transactions");
                    for (int i = 0; i < arr.length(); i++) {
                        Transaction transaction = new Transaction(arr.getJSONObject(i));
                        tef.confirm(terminal, transaction, erp);
                    }
                    terminal.close();
                    break;
                case "cancel":
                    erp = erpService(json);
                    arr = json.getJSONArray("transactions");
                    for (int i = 0; i < arr.length(); i++) {
                        Transaction transaction = new Transaction(arr.getJSONObject(i));
                        tef.cancel(terminal, transaction, erp);
                    }
                    terminal
                    .clearButtons()
                    .status(arr.length() + " transações canceladas!", "thumbs-up-alt")
                    .button("Continuar", "continue")
                    .send();
                    break;
                case "abort":
                    tef.abort(terminal);
                    break;
                case "response":
                    tef.response(terminal, new TerminalResponse(json));
                    break;
                case "reset":
                    tef.reset(terminal);
                    break;
                case "flush":
                    flush(json);
                    break;
                case "exit":
                    flush(json);
                    try {
                        stop(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(WSServer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // stop() interrupts the worker that runs this message, so the program ends
                    // here whether or not the wait for the server was cut short.
                    System.exit(0);
                    break;
                default:
                    tef.execute(terminal, json);
                    break;
            }
        } catch(JSONException ex) {
            debug("ERROR", "Invalid message: " + ex);
        }
    }
    
    private void debug(String type, String message) {
        Debug.log(type, message);
    }
    
    private Terminal terminal(WebSocket ws) {
        return new TerminalWebSocket(new DebuggedWebSocket(ws));
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
    
    private ErpService erpService(JSONObject json) {
        return new ErpService(json);
    }

    private Request request(Terminal terminal, JSONObject json) {
        Request request = new Request();
        request.setTerminal(terminal);
        request.setOperation(json.optInt("operation"));
        String val = json.optString("value");
        if (val != null && !val.isEmpty()) {
            try{
                request.setValue(json.getDouble("value"));
            } catch (JSONException ex) {
                throw new RuntimeException("Valor inválido!");
            }
        }
        
        SimpleDateFormat sdf = getSimpleDateFormat();

        try {
            request.setFunctionId(json.getString("function-id"));
            request.setPaymentType(json.optInt("payment-type", 0));
            request.setPaymentMode(json.optInt("payment-mode", 0));
            request.setCashierOperator(json.optString("cashier-operator"));
            request.setInvoiceNumber(json.optString("invoice-number"));
            String dt = json.optString("invoice-date");
            if (dt != null && !dt.isEmpty()) {
                request.setInvoiceDate(sdf.parse(dt));
            }
            request.setAutoFinish(json.optBoolean("auto-finish"));
            return request;
        } catch (ParseException | JSONException ex) {
            throw new RuntimeException(ex);
        }
                
    }

    private SimpleDateFormat getSimpleDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private void flush(JSONObject json) {
        ErpService erp = erpService(json);
        erp.sendLogs(Debug.flush());
    }

}
