/*
 * Tests Server through its WebSocket messages. A Server started once on a free port is configured
 * with the Sitef client, and the shared page and Erp carry each test's messages and ERP posts.
 * user.dir points at a temporary directory for the whole class, where configure saves
 * tef.properties; tests that need their own server switch it to another directory and restore it
 * in finally. A few tests call Client and Transaction directly instead of sending messages.
 */
package br.com.elnonix.tef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of Server: a caller's new Server(port), configured with the Sitef client over
 * the CliSiTef stand-in.
 */
class ServerTest {

    static final String DATE = "2026-12-17 10:00:00";
    @TempDir
    static Path dir;
    static String userDir;
    static Erp erp;
    static Server server;
    static TestClient page;

    @BeforeAll
    static void start() throws Exception {
        userDir = System.getProperty("user.dir");
        // The server saves its configuration under user.dir, so this keeps tef.properties in the
        // temporary directory; stop restores the old value.
        System.setProperty("user.dir", dir.toString());
        erp = new Erp();
        int port = TestClient.freePort();
        server = new Server(port);
        server.start();
        TestClient.waitListening(port);
        page = new TestClient(port);
        // Every later test expects the shared server to be configured already, and the url here is
        // the ERP address it keeps.
        page.send(configure("00000000", "JAVA0001"));
        page.await("Cliente TEF configurado com sucesso!");
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("user.dir", userDir);
        page.closeBlocking();
        server.stop(1000);
        erp.shutdown();
    }

    @BeforeEach
    void clear() throws Exception {
        page.clear();
        erp.drain();
    }

    static JSONObject configure(String storeId, String terminalId) {
        return message("configure").put("tef-class", "Sitef").put("server-ip", "127.0.0.1")
                .put("store-id", storeId).put("terminal-id", terminalId);
    }

    static JSONObject message(String command) {
        return new JSONObject().put("command", command).put("url", erp.url()).put("session", "abc");
    }

    static JSONObject transaction(String function, String invoice) {
        return message("startTransaction").put("function-id", function).put("value", 12.5)
                .put("invoice-number", invoice).put("invoice-date", DATE).put("cashier-operator", "ana");
    }

    /** A payment left pending; gives what the ERP got for it. */
    static Map<String, String> pending(String invoice) throws Exception {
        page.send(transaction("3", invoice));
        page.pay("4111111111111111");
        page.await("Transação APROVADA!");
        // The payment is not committed, so it stays pending; INSERT:SAVE is the post that records
        // it with the ERP.
        return erp.take("INSERT:SAVE");
    }

    /** Sends the message and gives the screen that lists the pending transactions (function 130). */
    static JSONObject pendingList(JSONObject message) throws Exception {
        page.send(message);
        // Screens that end a query are answered with ok and skipped until one shows the pending
        // list or says none exist; other screens are ignored.
        while (true) {
            String screen = page.await("\"command\":\"terminal\"");
            if (screen.contains("Fim da consulta")) {
                page.answer("ok");
            } else if (screen.contains("Pendentes:") || screen.contains("Não existem transações pendentes!")) {
                return new JSONObject(screen);
            }
        }
    }

    static int pendingQuantity() throws Exception {
        page.send(new JSONObject().put("command", "getStatus"));
        return new JSONObject(page.await("pending-transactions")).getInt("pending-transactions");
    }

    @Test
    void statusAndConfigureSavedForTheNextServer(@TempDir Path other) throws Exception {
        // A separate directory gives this test's servers their own configuration, apart from the
        // class server's.
        System.setProperty("user.dir", other.toString());
        try {
            int port = TestClient.freePort();
            Server first = new Server(port);
            first.start();
            TestClient.waitListening(port);
            TestClient client = new TestClient(port);
            JSONObject status = new JSONObject(client.await("setStatus"));
            // An unconfigured server reports configured N with a config-error as soon as a client
            // connects.
            assertEquals("N", status.getString("configured"));
            assertTrue(status.has("config-error"));

            client.send(configure("00000000", "JAVA0001"));
            client.await("Cliente TEF configurado com sucesso!");
            assertTrue(Files.readString(other.resolve("tef.properties")).contains("\"store-id\":\"00000000\""));
            client.send(configure("00000000", "JAVA0001").put("tef-class", "Nenhum"));
            // An unknown tef-class makes the status carry ERRO: .
            assertTrue(client.await("\"command\":\"status\"").contains("ERRO: "));
            first.stop(1000);

            // A new Server in the same directory is expected to start configured from
            // tef.properties, with a version naming CliSiTef.
            Server next = new Server(port = TestClient.freePort());
            next.start();
            TestClient.waitListening(port);
            status = new JSONObject(new TestClient(port).await("\"command\":\"start\""));
            assertEquals("S", status.getString("configured"));
            assertTrue(status.getString("version").contains("CliSiTef"));
            next.stop(1000);
        } finally {
            System.setProperty("user.dir", dir.toString());
        }
    }

    @Test
    void configureDescribesWhatCliSiTefRefuses(@TempDir Path other) throws Exception {
        System.setProperty("user.dir", other.toString());
        int port = TestClient.freePort();
        Server refusing = new Server(port);
        try {
            refusing.start();
            TestClient.waitListening(port);
            TestClient client = new TestClient(port);
            client.send(configure("12", "JAVA0001"));
            // Each refused setting gets its own description: store 12, terminal AB and an empty
            // server-ip.
            client.await("Código da loja inválido");
            client.send(configure("00000000", "AB"));
            client.await("Código de terminal inválido");
            client.send(configure("00000000", "JAVA0001").put("server-ip", ""));
            client.await("Endereço IP inválido ou não resolvido");
        } finally {
            refusing.stop(1000);
            System.setProperty("user.dir", dir.toString());
        }
    }

    @Test
    void startTransactionPostsThePaymentAndListsItAsPending() throws Exception {
        // the ERP's address is the configured one, whatever the message says
        page.send(transaction("3", "L3").put("url", "http://127.0.0.1:" + TestClient.freePort() + "/outro/"));
        page.pay("4111111111111111");
        page.await("Transação APROVADA!");
        Map<String, String> saved = erp.take("INSERT:SAVE");
        assertEquals("4", saved.get("A_SITUACAO"));
        assertEquals("L3", saved.get("A_DOCUMENTO_ID"));
        assertEquals("CREDITO", saved.get("A_MEIO_PAGAMENTO"));
        // The session abc from the message travels as the cookie value.
        assertEquals("ELIGO.SID=abc;", saved.get("Cookie"));
        JSONObject list = pendingList(transaction("130", "0"));
        assertTrue(list.toString().contains("Cancelar transação"));
        JSONArray options = list.getJSONArray("menuOptions");
        boolean listed = false;
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            if (option.getString("label").contains(" L3 ")) {
                listed = true;
                // DATE 2026-12-17 10:00:00 shows as 17/12 10:00, followed by the invoice number
                // and the value.
                assertTrue(option.getString("label").startsWith("17/12 10:00 L3 12"));
                // Each option's value is the text of Transaction.toString, so parse restores the
                // value 12.5.
                Transaction t = new Transaction().parse(option.getString("value"));
                assertEquals(12.5, t.getValue());
            }
        }
        assertTrue(listed);

        // a denied one carries nothing of the approved one before it
        erp.take("INSERT:SAVE"); // the query's
        page.send(transaction("3", "L3X"));
        page.await("Número do cartão");
        // Card number 12 is expected to be denied with code -40.
        page.answer("12");
        page.await("Transação negada! Código -40");
        saved = erp.take("INSERT:SAVE");
        assertEquals("5", saved.get("A_SITUACAO"));
        // The denied payment's card and receipt are empty, so no field of the earlier approved one
        // is reused.
        assertEquals("", saved.get("A_CARTAO"));
        assertEquals("", saved.get("A_COMPROVANTE_CLIENTE"));
    }

    @Test
    void responseWithCancelEndsThePrompt() throws Exception {
        page.send(transaction("3", "L4"));
        page.await("Número do cartão");
        Thread.sleep(150);
        // A response with cancel true ends the waiting prompt as aborted by the operator.
        page.send(new JSONObject().put("command", "response").put("cancel", true));
        page.await("Transação abortada pelo operador!");
    }

    @Test
    void commitConfirmsThePaymentAndAbortCancels() throws Exception {
        pending("L5");
        int before = pendingQuantity();
        // commit confirms the payment just left pending, so the count drops by one.
        page.send(new JSONObject().put("command", "commit"));
        page.await("Concluído!");
        assertEquals(before - 1, pendingQuantity());
        // With nothing pending, abort is still expected to answer Cancelado!.
        page.send(new JSONObject().put("command", "abort"));
        page.await("Cancelado!");

        // abort while a prompt waits
        page.send(transaction("3", "L5B"));
        page.await("Número do cartão");
        page.send(new JSONObject().put("command", "abort"));
        page.await("Cancelado!");
        // An abort at the card prompt is saved with situation 5, like a denied payment.
        assertEquals("5", erp.take("INSERT:SAVE").get("A_SITUACAO"));
    }

    @Test
    void openInteractiveMenuListsTheManagerFunctions() throws Exception {
        page.send(new JSONObject().put("command", "openInteractiveMenu"));
        assertTrue(page.await("Modo interativo", "terminalTransaction").contains("Cancelamento de uma transação específica"));
    }

    @Test
    void displayShowsTheMessageOnThePinPad() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // System.out is swapped for a buffer because the pinpad display is expected to print there
        // with the [PINPAD] prefix.
        System.setOut(new PrintStream(shown, true));
        try {
            page.send(new JSONObject().put("command", "display").put("message", "Insira o cartão"));
            // Polls for up to 50 × 100 ms, about 5 seconds, for the line to appear.
            for (int i = 0; i < 50 && !shown.toString().contains("[PINPAD] Insira o cartão"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restored before asserting, so a failed check does not leave System.out pointing at
            // the buffer.
            System.setOut(out);
        }
        assertTrue(shown.toString().contains("[PINPAD] Insira o cartão"));
    }

    @Test
    void authorizeRunsThePaymentOfThatType() throws Exception {
        JSONObject authorize = message("authorize").put("payment-type", 1).put("payment-mode", 1).put("value", 20)
                .put("cashier-operator", "ana").put("invoice-number", "L8").put("invoice-date", DATE);
        page.send(authorize);
        page.pay("4111111111111111");
        page.await("Transação APROVADA!");
        // Each put changes the same JSONObject, so every later send keeps the other keys and
        // differs only in the one put.
        page.send(authorize.put("payment-type", 9));
        page.await("Operação do tipo 9 não suportada pelo SITEF!");
        // The date 17/12/2026 does not fit yyyy-MM-dd HH:mm:ss, so the screen reports the parse
        // error.
        page.send(authorize.put("payment-type", 1).put("invoice-date", "17/12/2026"));
        JSONObject screen = new JSONObject(page.await("openTransaction"));
        assertEquals("ERROR: Unparseable date: \"17/12/2026\"", screen.getString("status"));
        // and no payment starts
        page.send(new JSONObject().put("command", "getStatus"));
        // A start status shows that no payment is running after the refused authorize.
        assertTrue(page.await("\"command\"").contains("\"command\":\"start\""));
    }

    @Test
    void processPendingsCommitsTheListedOnesAndCancelsTheRest() throws Exception {
        pending("L9A");
        pending("L9B");
        // Only L9A is listed, with id 91: it is confirmed and its row set to situation 6, while
        // L9B is cancelled, leaving nothing pending.
        page.send(message("processPendings").put("transactions", new JSONArray().put(new JSONObject()
                .put("id", 91).put("invoice-number", "L9A").put("invoice-date", DATE).put("value", 12.5))));
        Map<String, String> update = erp.take("UPDATE:SAVE");
        assertEquals("91", update.get("A_ID"));
        assertEquals("6", update.get("A_SITUACAO"));
        assertEquals(0, pendingQuantity());
        // the next query's prompt reaches the operator again
        page.send(transaction("130", "0"));
        page.await("Fim da consulta");
        page.answer("ok");
        page.await("Não existem transações pendentes!");
    }

    @Test
    void cancelTransactionCancelsTheChosenOneAndListsAgain() throws Exception {
        pending("L10");
        String chosen = null;
        JSONArray options = pendingList(transaction("130", "0")).getJSONArray("menuOptions");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("label").contains(" L10 ")) {
                chosen = options.getJSONObject(i).getString("value");
            }
        }
        // The chosen option's Transaction text names the payment to cancel, and the list that
        // follows must no longer show L10.
        JSONObject list = pendingList(message("cancelTransaction").put("transaction", chosen).put("invoice-date", DATE));
        assertFalse(list.toString().contains(" L10 "));

        // The invoice-date ontem inside the transaction text can't be parsed, and the error is
        // shown on a terminal screen.
        page.send(message("cancelTransaction").put("transaction", new JSONObject().put("invoice-number", "L10")
                .put("invoice-date", "ontem").toString()));
        assertTrue(page.await("\"command\":\"terminal\"").contains("Unparseable date"));
    }

    @Test
    void aValueTypedWithACommaReachesCliSiTef() throws Exception {
        // A_NUMERO_DOCUMENTO holds the NSU behind six zeros, so substring(6) gives the NSU back.
        String nsu = pending("L12").get("A_NUMERO_DOCUMENTO").substring(6);
        // Committed first so the cancellation below works on a confirmed payment.
        page.send(new JSONObject().put("command", "commit"));
        page.await("Concluído!");
        page.send(transaction("200", "L12"));
        page.await("Senha do supervisor");
        page.answer("1234");
        page.await("Valor da transação original");
        // The comma in 12,50 must be accepted as the decimal separator.
        page.answer("12,50");
        page.await("NSU da transação original");
        page.answer(nsu);
        page.await("Confirma o cancelamento?");
        page.answer("0");
        page.await("Transação APROVADA!");
        assertTrue(erp.take("INSERT:SAVE").get("A_COMPROVANTE_CLIENTE").contains("CANCELAMENTO"));
    }

    @Test
    void clientConfirmsAndCancelsPendingTransactions() throws Exception {
        pending("L11A");
        pending("L11B");
        Client client = Client.getInstance("Sitef");
        client.setup(new Setup(Map.of("server-ip", "127.0.0.1", "store-id", "00000000", "terminal-id", "JAVA0001")));
        // A proxy WebSocket whose handler returns null for every call, so terminal output is
        // discarded and Client is driven without a page.
        WebSocket ws = (WebSocket) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebSocket.class},
                (proxy, method, args) -> null);
        Terminal terminal = new TerminalWebSocket(ws);
        client.init(terminal);
        // init is expected to find the pinpad and fill its information.
        assertFalse(client.getPinPad().getInformation().isEmpty());
        int before = client.getPendingTransactionsQuantity();
        // Only L11A is confirmed, by invoice number and date; the count drops by one and
        // cancelTransactions then clears the rest.
        client.confirmTransactions(List.of(new Transaction(new JSONObject().put("invoice-number", "L11A")
                .put("invoice-date", DATE))), terminal);
        assertEquals(before - 1, client.getPendingTransactionsQuantity());
        client.cancelTransactions(terminal);
        assertEquals(0, client.getPendingTransactionsQuantity());

        // init again while a prompt waits cancels that prompt
        Request request = new Request();
        request.setFunctionId("3");
        request.setInvoiceDate(new Date());
        // The transaction runs on its own thread because it blocks at its first prompt, which the
        // proxy terminal never answers.
        Thread transaction = new Thread(() -> client.transaction(terminal, request));
        transaction.start();
        // One second lets the transaction reach that prompt before init is called again.
        Thread.sleep(1000);
        client.init(terminal);
        // The thread must end within 5 seconds, showing that the second init released the waiting
        // prompt.
        transaction.join(5000);
        assertFalse(transaction.isAlive());
    }
}
