/*
 * Runs a WebSocket server that takes JSON commands from a browser terminal, drives a TEF client
 * with them, and also posts transaction outcomes to an ERP over HTTP. Each text message, or binary
 * message decoded as UTF-8, is routed on its "command" field to a handler that gets a fresh
 * TerminalWebSocket around a DebuggedWebSocket wrapper, so replies go back to the sender. The
 * fields client, url, session and interactive are set by configure and read by later handlers.
 * Most handlers show a "not initialized" prompt until a client exists. Settings are cached in
 * setup, read from tef.properties in the working directory, and written back after a successful
 * init.
 */
package br.com.elnonix.tef;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server extends WebSocketServer {

	/**
	 * Stays null until configure runs, and handlers test it before touching the TEF client.
	 */
	private Client client;
	private String tefClass;
	/**
	 * The ERP base address from configure; "WsTransacoesIntegracao" is appended to it directly, so
	 * it must end with a slash.
	 */
	private String url;
	/**
	 * Sent to the ERP as the ELIGO.SID cookie; startTransaction, processPendings and
	 * cancelTransaction overwrite it from their messages.
	 */
	private String session;
	private final OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Cached settings; getConfig loads them only while this is null, and requestStatus swaps in an
	 * empty Setup when loading fails.
	 */
	private Setup setup;
	private boolean interactive;

	/**
	 * When tef.properties can be read, its saved settings are replayed through configure, so
	 * "tef-class" must be among them and the client is set up before any browser connects; a
	 * missing file leaves client null.
	 */
	public Server(int port) {
		super(new InetSocketAddress(port));
		try {
			setup = loadConfig();
			JSONObject json = new JSONObject(setup);
			configure(new TerminalWebSocket(null), json);
		} catch (IOException ex) {
			// Arquivo de configurações não existe
		}
	}

	@Override
	public void onOpen(WebSocket ws, ClientHandshake handshake) {
		debug("OPEN", "Socket opened");
		requestStatus(debug(ws));
	}

	@Override
	public void onClose(WebSocket ws, int code, String reason, boolean remote) {
		debug("CLOSE", "");

	}

	@Override
	public void onMessage(WebSocket socket, String message) {
		debug("RECV", message);
		try {
			WebSocket ws = debug(socket);
			Terminal terminal = new TerminalWebSocket(ws);
			JSONObject json = new JSONObject(message);
			String cmd = json.getString("command");
			if (cmd != null) {
				switch (cmd) {
					case "getStatus":
						requestStatus(ws);
						break;
					case "configure":
						configure(terminal, json);
						break;
					case "display":
						executeDisplay(ws, json);
						break;
					case "authorize":
						executeAuthorize(terminal, json);
						break;
					case "commit":
						commit(terminal);
						break;
					case "abort":
						abort(terminal, json);
						break;
					case "cancel":
						cancel(terminal);
						break;
					case "response":
						setTerminalResponse(json);
						break;
					case "startTransaction":
						startTransaction(terminal, json);
						break;
					case "openInteractiveMenu":
						openInteractiveMenu(terminal);
						break;
					case "processPendings":
						processPendings(terminal, json);
						break;
					case "cancelTransaction":
						cancelTransaction(terminal, json);
						break;
					default:
						debug("ERROR", "Comando " + cmd + " não reconhecido!");
						break;
				}
			}
		} catch (JSONException ex) {
			debug("ERROR", "Invalid message: " + ex);
		}
	}

	@Override
	public void onMessage(WebSocket ws, ByteBuffer message) {
		// Binary frames are decoded as UTF-8 and handled exactly like text frames.
		onMessage(ws, StandardCharsets.UTF_8.decode(message).toString());
	}

	@Override
	public void onError(WebSocket socket, Exception ex) {
		WebSocket ws = debug(socket);
		// The raw socket is tested because the debug wrapper is always a new object, even for a
		// null socket; a null socket means the error has no connection to report to.
		if (socket != null) {
			sendStatus(ws, "ERRO: " + ex.getMessage());
		}
		debug("ERROR", ex.getMessage());
	}

	@Override
	public void onStart() {
		debug("OPEN", "Server started!");
		// In Java-WebSocket a value of zero or less turns off the lost-connection ping check, so
		// idle terminals are not dropped.
		setConnectionLostTimeout(-1);
	}

	private void configure(Terminal terminal, JSONObject json) {
		terminal.status("Configurando...", "time").send();
		// getString throws when "tef-class" is absent, so nothing else changes in that case.
		tefClass = json.getString("tef-class");
		url = json.optString("url");
		session = json.optString("session");
		// Interactive mode is on unless the message sets it to false.
		interactive = json.optBoolean("interactive", true);
		client = Client.getInstance(tefClass);
		Setup cfg;
		try {
			cfg = getConfig();
		} catch (IOException ex) {
			terminal.status("Erro de configuração: " + ex.getMessage(), "check").button("Continuar", "start").send();
			return;
		}
		// Message keys override stored keys of the same name; stored url "a/" plus message url
		// "b/" saves "b/".
		cfg.putAll(json.toMap());
		try {
			terminal.status("Inicializando...", "time").send();
			client.setup(cfg);
			client.init(terminal);
			terminal.status("Cliente TEF configurado com sucesso!", "check").button("Continuar", "start").send();
			// Runs only after init succeeds, so a failed setup never overwrites the stored file.
			saveConfig(cfg);
		} catch (ClientInitException ex) {
			terminal.status(ex.getMessage(), "warning-sign").send();
		}
	}

	/**
	 * Replies with "setStatus" and configured "N" when there is no client, otherwise with "start",
	 * the client version and its pending count; config errors travel in "config-error".
	 */
	private void requestStatus(WebSocket ws) {
		JSONObject json;
		try {
			setup = getConfig();
			json = new JSONObject(setup);
		} catch (IOException ex) {
			setup = new Setup();
			json = new JSONObject();
			json.put("config-error", ex.getMessage());
		}
		if (client == null) {
			json.put("configured", "N");
			json.put("command", "setStatus");
		} else {
			json.put("configured", "S");
			json.put("version", client.getVersion());
			json.put("pending-transactions", client.getPendingTransactionsQuantity());
			json.put("command", "start");
		}
		ws.send(json.toString());
	}

	private void openInteractiveMenu(Terminal terminal) {
		if (client != null) {
			// Lists the client's manager functions with a free value field for an operator-chosen
			// run.
			terminal.status("Modo interativo", "reorder").menu("Transação").options(client.getManagerFunctions()).value("Valor", null).button("Executar", "terminalTransaction").send();
		} else {
			clienteNaoInicializado(terminal);
		}
	}

	private void startTransaction(Terminal terminal, JSONObject json) {
		SimpleDateFormat sdf = getSimpleDateFormat();
		if (client != null) {
			// O endereço do ERP é o da configuração (configure); a mensagem só traz a sessão
			session = json.optString("session");
			// Captured into locals so the worker thread posts with the values current when the
			// transaction started, even if later messages change the fields.
			String erpUrl = url;
			String erpSession = session;
			Request req = new Request();
			req.setTerminal(terminal);
			req.setOperation(json.optInt("operation"));
			String val = json.optString("value");
			// Only a non-empty value is parsed; "12.50" is accepted, while "abc" makes getDouble
			// throw and shows "Valor inválido!".
			if (val != null && !val.isEmpty()) {
				try {
					req.setValue(json.getDouble("value"));
				} catch (Exception ex) {
					exitTransaction(terminal, "Valor inválido!");
					return;
				}
			}
			try {
				// "function-id" is required; the payment type and mode default to 0, and
				// invoice-date must match yyyy-MM-dd HH:mm:ss.
				req.setFunctionId(json.getString("function-id"));
				req.setPaymentType(json.optInt("payment-type", 0));
				req.setPaymentMode(json.optInt("payment-mode", 0));
				req.setCashierOperator(json.optString("cashier-operator"));
				req.setInvoiceNumber(json.optString("invoice-number"));
				String dt = json.optString("invoice-date");
				if (dt != null && !dt.isEmpty()) {
					req.setInvoiceDate(sdf.parse(dt));
				}
			} catch (ParseException | JSONException ex) {
				exitTransaction(terminal, ex.getMessage());
				return;
			}
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Runs on its own thread, so the socket thread stays free to receive "abort"
					// while client.transaction blocks.
					terminal.clearButtons().button("Cancelar", "abort").send();
					Response resp = client.transaction(terminal, req);
					sendResponseToErp(resp, erpUrl, erpSession);
				}
			};
			new Thread(r).start();
		} else {
			clienteNaoInicializado(terminal);
		}
	}

	private void sendResponseToErp(Response resp, String url, String session) {
		// Without both an ERP url and a session, results stay local.
		if (url == null || session == null || url.isEmpty() || session.isEmpty()) {
			return;
		}
		SimpleDateFormat sdf = getSimpleDateFormat();
		String validade = nvl(resp.getValidade());
		if (!validade.isEmpty()) {
			// Card expiry is read as MMYY and widened, so "1226" becomes "12/2026".
			validade = resp.getValidade().substring(0, 2) + "/20" + resp.getValidade().substring(2);
		}
		String data;
		if (resp.getDate() != null) {
			data = sdf.format(resp.getDate());
		} else {
			data = "";
		}
		FormBody.Builder builder = new FormBody.Builder();
		addToPost(builder, "Z_ACTION", "INSERT:SAVE");
		addToPost(builder, "A_DATA_EMISSAO", data);
		addToPost(builder, "A_DATA_INTEGRACAO", data);
		// Situation code 4 marks an approved transaction and 5 any other outcome.
		addToPost(builder, "A_SITUACAO", resp.isOk() ? "4" : "5");
		addToPost(builder, "A_TID", "");
		addToPost(builder, "A_NUMERO_DOCUMENTO", nvl(resp.getNsuCompleto()));
		addToPost(builder, "A_CARTAO", nvl(resp.getCartao()));
		addToPost(builder, "A_VALIDADE_CARTAO", nvl(validade, ""));
		addToPost(builder, "A_BANDEIRA", nvl(resp.getBandeira(), ""));
		addToPost(builder, "A_FORMA_PAGAMENTO", "?");
		addToPost(builder, "A_MEIO_PAGAMENTO", resp.getMeioPagamento());
		addToPost(builder, "A_MODO_PAGAMENTO", resp.getModoPagamento());
		addToPost(builder, "A_PARCELAS", nvl(resp.getParcelas(), ""));
		addToPost(builder, "A_VALOR", String.valueOf(resp.getRequest().getValue()));
		addToPost(builder, "A_NUMERO_PEDIDO", nvl(resp.getRequest().getInvoiceNumber()));
		addToPost(builder, "A_DESCRICAO", "...");
		addToPost(builder, "A_MODO_PAGAMENTO_ID", "");
		addToPost(builder, "A_DOCUMENTO_ID", nvl(resp.getRequest().getInvoiceNumber()));
		addToPost(builder, "A_NUMERO_AUTORIZACAO", nvl(resp.getCodigoAutorizacao()));
		addToPost(builder, "A_MENSAGEM_RETORNO_INTEGRACAO", nvl(resp.getRespostaAutorizador()));
		addToPost(builder, "A_COMPROVANTE_CLIENTE", nvl(resp.getComprovanteCliente()));
		addToPost(builder, "A_COMPROVANTE_ESTABELECIMENTO", nvl(resp.getComprovanteEstabelecimento()));
		RequestBody formBody = builder.build();
		// A base of "…/app/" yields "…/app/WsTransacoesIntegracao".
		okhttp3.Request request = new okhttp3.Request.Builder().
				url(url + "WsTransacoesIntegracao").
				addHeader("User-Agent", "OkHttp Bot").
				addHeader("Cookie", "ELIGO.SID=" + session + ";").
				post(formBody).
				build();
		try {
			// A blocking call; the body is ignored and the response is closed to free the
			// connection, and an IOException is only logged, with no retry.
			okhttp3.Response response = httpClient.newCall(request).execute();
			response.close();
		} catch (IOException ex) {
			Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Changes the situation of an existing ERP record picked by A_ID; String.valueOf turns a null
	 * id into "null".
	 */
	private void updateErpTransaction(String documentoId, Long id, String situacao) {
		if (url == null || session == null || url.isEmpty() || session.isEmpty()) {
			return;
		}
		FormBody.Builder builder = new FormBody.Builder();
		addToPost(builder, "Z_ACTION", "UPDATE:SAVE");
		addToPost(builder, "A_ID", String.valueOf(id));
		addToPost(builder, "A_SITUACAO", situacao);
		addToPost(builder, "P_DOCUMENTO_ID", documentoId);
		RequestBody formBody = builder.build();
		okhttp3.Request request = new okhttp3.Request.Builder().
				url(url + "WsTransacoesIntegracao").
				addHeader("User-Agent", "OkHttp Bot").
				addHeader("Cookie", "ELIGO.SID=" + session + ";").
				post(formBody).
				build();
		try {
			okhttp3.Response response = httpClient.newCall(request).execute();
			response.close();
		} catch (IOException ex) {
			Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Runs on the socket thread and shows either "Concluído!" or the authorizer's reply.
	 */
	private void commit(Terminal terminal) {
		if (client != null) {
			debug("EXEC", "Start commit");
			Response response = client.commit(terminal);
			String icon = response.isOk() ? "thumbs-up-alt" : "warning-sign";
			String message = response.isOk() ? "Concluído!" : response.getRespostaAutorizador();
			terminal.status(message, icon).button("Continuar", "start").send();
		} else {
			clienteNaoInicializado(terminal);
		}
	}

	private void abort(Terminal terminal, JSONObject json) {
		if (client != null) {
			// cancel first loops until the client is IDLE, so client.abort runs at least twice
			// before this result is read.
			cancel(terminal);
			Response response = client.abort(terminal);
			String icon = response.isOk() ? "thumbs-up-alt" : "warning-sign";
			String message = response.isOk() ? "Cancelado!" : response.getRespostaAutorizador();
			terminal.status(message, icon).button("Continuar", "start").send();
		} else {
			clienteNaoInicializado(terminal);
		}
	}

	private void executeDisplay(WebSocket ws, JSONObject json) {
		// With no client the message is dropped and no reply is sent.
		if (client != null) {
			client.getPinPad().display(json.getString("message"));
		}
	}

	private void executeAuthorize(Terminal terminal, JSONObject json) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (client == null) {
			clienteNaoInicializado(terminal);
			return;
		}
		Request req = new Request();
		// Every field is read with a strict getter; a missing one throws JSONException to
		// onMessage, where it is only logged.
		req.setPaymentType(json.getInt("payment-type"));
		req.setPaymentMode(json.getInt("payment-mode"));
		req.setValue(json.getDouble("value"));
		req.setCashierOperator(json.getString("cashier-operator"));
		req.setInvoiceNumber(json.getString("invoice-number"));
		try {
			req.setInvoiceDate(sdf.parse(json.getString("invoice-date")));
		} catch (ParseException ex) {
			exitTransaction(terminal, error(ex));
			return;
		}
		// The authorization runs on its own thread, and its result is not reported from here.
		new Thread(() -> {
			client.authorize(terminal, req);
		}).start();
	}

	private void cancel(Terminal terminal) {
		if (client != null) {
			// Repete o abort até o cliente voltar ao status IDLE
			while (client.getStatus() != Client.IDLE) {
				client.abort(terminal);
				try {
					Thread.sleep(300);
				} catch (InterruptedException ex) {
				}
			}
			// One more abort is sent after the client reaches IDLE.
			client.abort(terminal);
		}
	}

	private String status(String message) {
		JSONObject json = new JSONObject();
		json.put("command", "status");
		json.put("message", message);
		return json.toString();
	}

	private String error(Exception ex) {
		return "ERROR: " + ex.getMessage();
	}

	private void debug(String type, String message) {
		Debug.log(type, message);
		// Adds a state line after each entry, with pending count and status text only when a
		// client exists.
		Debug.log("", "interactive: " + interactive + (client != null ? ", pending:" + client.getPendingTransactionsQuantity() : "") + (client != null ? ", status:" + client.getStatusText() : ""));
	}

	public static void sendStatus(WebSocket ws, String message) {
		JSONObject json = new JSONObject();
		json.put("command", "status");
		json.put("message", message);
		ws.send(json.toString());
	}

	/**
	 * Answers a prompt the client is waiting on. "cancel" true sends CANCELLED, otherwise "text"
	 * is required and "type" defaults to 0.
	 */
	private void setTerminalResponse(JSONObject json) {
		if (client != null) {
			boolean cancel = json.optBoolean("cancel", false);
			if (cancel) {
				client.setTerminalResponse(TerminalResponse.CANCELLED);
			} else {
				int type = json.optInt("type", 0);
				String text = json.getString("text");
				client.setTerminalResponse(new TerminalResponse(text, type));
			}
		}
	}

	/**
	 * Overwrites the file with JSON despite its .properties name; write errors are logged, and the
	 * finally block still closes the writer.
	 */
	private void saveConfig(Setup cfg) {
		FileWriter file = null;
		try {
			JSONObject json = new JSONObject(cfg);
			String fileName = getConfigFileName();
			file = new FileWriter(fileName);
			file.write(json.toString());
		} catch (IOException ex) {
			Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private Setup loadConfig() throws IOException {
		// Throws an IOException when the file is absent; the bytes are decoded with the platform
		// default charset.
		String content = new String(Files.readAllBytes(Paths.get(getConfigFileName())));
		JSONObject json = new JSONObject(content);
		return new Setup(json.toMap());
	}

	private String getConfigFileName() {
		return System.getProperty("user.dir") + "/tef.properties";
	}

	private WebSocket debug(WebSocket ws) {
		return new DebuggedWebSocket(ws);
	}

	private void clienteNaoInicializado(Terminal terminal) {
		terminal.status("Cliente TEF não foi inicializado!", "error").button("Inicializar TEF", "configure").send();
	}

	private void exitTransaction(Terminal terminal, String message) {
		terminal.status(message, "warning-sign").button("Voltar", "openTransaction").send();
	}

	/**
	 * Builds a new instance per call, since SimpleDateFormat must not be shared between threads.
	 */
	private SimpleDateFormat getSimpleDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private String nvl(String value) {
		return nvl(value, "");
	}

	private String nvl(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * After the first load, edits to the file are not seen until setup is cleared.
	 */
	private Setup getConfig() throws IOException {
		if (setup == null) {
			setup = loadConfig();
		}
		return setup;
	}

	private void processPendings(Terminal terminal, JSONObject json) {
		if (client != null) {
			// The given transactions are committed first, each marked situation 6 in the ERP; then
			// every transaction the client still lists as pending is cancelled and marked 6 as
			// well.
			session = json.getString("session");
			JSONArray arr = json.getJSONArray("transactions");
			for (int i = 0; i < arr.length(); i++) {
				Transaction t = new Transaction(arr.getJSONObject(i));
				client.commitTransaction(t, terminal);
				updateErpTransaction(t.getInvoiceNumber(), t.getId(), "6");
			}
			client.setWebSocket(client.getWebSocket(terminal));
			client.getPendingTransactions().forEach(transaction -> {
				client.cancelTransaction(transaction);
				updateErpTransaction(transaction.getInvoiceNumber(), transaction.getId(), "6");
			});
		} else {
			clienteNaoInicializado(terminal);
		}
	}

	private void addToPost(FormBody.Builder builder, String parameter, String value) {
		// Null values are left out of the form, while empty strings are still sent.
		if (value != null) {
			builder.add(parameter, value);
		}
	}

	private void cancelTransaction(Terminal terminal, JSONObject json) {
		if (client != null) {
			// Defaults to "", and startTransaction reads "session" again from the same message.
			session = json.optString("session", "");
			Transaction t = new Transaction();
			try {
				t.parse(json.getString("transaction"));
			} catch (ParseException ex) {
				debug("ERR", ex.getMessage());
				exitTransaction(terminal, ex.getMessage());
				return;
			}
			terminal.status("Cancelando transação...", "").send();
			client.cancelTransaction(t);
			// After the cancel, the same message is reused as a function 130 transaction, so it
			// must carry the fields startTransaction reads.
			json.put("function-id", "130");
			startTransaction(terminal, json);
		} else {
			clienteNaoInicializado(terminal);
		}
	}
	
}
