/*
 * Tests the TEF program end to end. Two tests launch Main as a separate JVM in a temporary
 * directory and read its tef.ini and output, and the rest send JSON through one TestClient to a
 * WSServer started once for the class. The url in each message sends the server's ERP posts to the
 * local Erp, so tests check both what the page receives and which forms the ERP gets. Because
 * server, page and Erp are shared, clear empties their queues before each test, and tests that
 * change the ERP reply or the properties restore them in finally.
 */
package br.com.elnonix.tef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs: Main's start as a child process, and WSServer built from the
 * Properties that Main gives it, driven by TefServerSitef over the CliSiTef stand-in.
 */
class ProgramTest {

    static final String CNPJ = "12.345.678/0001-95";
    static final String DATE = "2026-12-17 10:00:00";
    /**
     * The same object is given to the WSServer constructor and to setProperties, and
     * resetConfiguresTheTefAgain changes store-id in it, expecting reset to pick up the new value.
     */
    static final Properties props = new Properties();
    static Erp erp;
    static WSServer server;
    static TestClient page;

    @BeforeAll
    static void start() throws Exception {
        int port = TestClient.freePort();
        props.setProperty("driver", "br.com.elnonix.tef.TefServerSitef");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("store-id", "00000000");
        props.setProperty("terminal-id", "JAVA0001");
        props.setProperty("server-ip", "127.0.0.1");
        props.setProperty("cnpj-estabelecimento", CNPJ);
        erp = new Erp();
        server = new WSServer(props);
        server.setProperties(props);
        server.start();
        TestClient.waitListening(port);
        page = new TestClient(port);
    }

    @AfterAll
    static void stop() throws Exception {
        page.closeBlocking();
        server.stop(1000);
        erp.shutdown();
    }

    @BeforeEach
    void clear() throws Exception {
        page.clear();
        // Leftover page messages and ERP posts from the previous test would otherwise satisfy this
        // test's await and take calls.
        erp.drain();
    }

    static JSONObject message(String command) {
        // The session value is expected to show up in the ERP's Cookie header, as erp.SID=abc; in
        // erpSavePostsTheResponseFields.
        return new JSONObject().put("command", command).put("url", erp.url()).put("session", "abc");
    }

    static JSONObject capture(String function, double value, String invoice, boolean autoFinish) {
        return message("capture").put("function-id", function).put("value", value).put("invoice-number", invoice)
                .put("invoice-date", DATE).put("cashier-operator", "ana").put("auto-finish", autoFinish);
    }

    static JSONArray transactions(long id, String invoice) {
        // The list that confirm, cancel and capture messages carry to name transactions already
        // saved; id is the ERP row that the following UPDATE:SAVE post names in A_ID.
        return new JSONArray().put(new JSONObject().put("id", id).put("invoice-number", invoice)
                .put("invoice-date", DATE).put("value", 10));
    }

    /** A payment approved through capture; gives the form that the ERP last got for it. */
    static Map<String, String> approved(JSONObject capture, String card) throws Exception {
        page.send(capture);
        page.pay(card);
        page.await("Transação APROVADA!");
        erp.take("SAVE_TRANSACTION"); // as soon as the receipts arrive
        // The later of the two posts is returned; it carries the situation the tests check, such
        // as 6 after auto-finish.
        return erp.take("SAVE_TRANSACTION");
    }

    /** A capture that reaches its first prompt, then aborted. */
    static void capturesAgain() throws Exception {
        // The capture is aborted at its card prompt, before any card number is given.
        page.send(capture("3", 1, "0", false));
        page.await("Número do cartão");
        page.send(new JSONObject().put("command", "abort"));
        page.await("Operação cancelada pelo operador!");
    }

    private Process main(Path dir) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Starts Main with this JVM and classpath in dir, so tef.ini is read and written there;
        // stdout and stderr both go to out.txt, which each start truncates, so a read after the
        // second run sees only that run.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "br.com.elnonix.tef.Main")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile())
                .start();
    }

    private void ends(Process process) throws Exception {
        // A process still running after 30 seconds fails here, before exitValue, which would
        // otherwise throw IllegalThreadStateException.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void firstStartWritesTheTemplateAndTheNextOneAsksForTheCnpj(@TempDir Path dir) throws Exception {
        ends(main(dir));
        Properties ini = new Properties();
        ini.load(new FileReader(dir.resolve("tef.ini").toFile()));
        assertEquals("8887", ini.getProperty("port"));
        assertEquals("br.com.elnonix.tef.TefServerSitef", ini.getProperty("driver"));
        assertEquals("00000000/0000-00", ini.getProperty("cnpj-estabelecimento"));
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("Um arquivo foi criado com template"));

        // The template's placeholder CNPJ 00000000/0000-00 counts as not configured, so the second
        // run ends with that message instead of serving.
        ends(main(dir));
        assertTrue(Files.readString(dir.resolve("out.txt")).contains("CNPJ do estabelecimento não foi configurado!"));
    }

    @Test
    void startListensRunsConsoleLinesAndExitEnds(@TempDir Path dir) throws Exception {
        int port = TestClient.freePort();
        // Only port and cnpj are given, yet the run is expected to find the pinpad, as the output
        // check below shows.
        Files.writeString(dir.resolve("tef.ini"), "port=" + port + "\ncnpj-estabelecimento=" + CNPJ + "\n");
        Process process = main(dir);
        TestClient.waitListening(port);
        TestClient client = new TestClient(port);
        OutputStream console = process.getOutputStream();
        // A line typed on Main's standard input is expected to reach the connected page as a
        // get-properties message.
        console.write("get-properties\n".getBytes());
        console.flush();
        assertEquals("get-properties", client.await("get-properties"));
        // Polls out.txt for up to 50 × 100 ms, about 5 seconds, so the setProperties reply is
        // written out before exit ends the process.
        for (int i = 0; i < 50 && !Files.readString(dir.resolve("out.txt")).contains("\"setProperties\""); i++) {
            Thread.sleep(100);
        }
        client.send(message("exit"));
        ends(process);
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(out.contains("\"command\": \"setProperties\""), out);
        assertTrue(out.contains("Pinpad localizado!"), out);
        // The exit message carries the ERP url, and the start message is expected in a LOGGER post
        // sent there.
        assertTrue(erp.take("LOGGER").get("A_LOG").contains("Servidor de comunicação com TEF iniciado"));
    }

    @Test
    void getPropertiesSendsTheKeysOfTefIni() throws Exception {
        page.send(new JSONObject().put("command", "get-properties"));
        JSONObject json = new JSONObject(page.await("setProperties"));
        assertEquals(CNPJ, json.getString("cnpj-estabelecimento"));
        assertEquals("JAVA0001", json.getString("terminal-id"));
    }

    @Test
    void adminThenExecuteFunctionPrintsTheReceipts() throws Exception {
        page.send(message("admin"));
        assertTrue(page.await("Modo interativo").contains("Consulta de transações pendentes no terminal"));
        page.send(new JSONObject().put("command", "executeFunction").put("function-id", "3").put("value", 10));
        page.pay("4111111111111111");
        // The customer copy is expected to print before the store copy.
        assertTrue(erp.take("PRINT").get("A_TEXT").startsWith("VIA DO CLIENTE"));
        assertTrue(erp.take("PRINT").get("A_TEXT").startsWith("VIA DO ESTABELECIMENTO"));
        page.await("Operação concluída com sucesso!!");
    }

    @Test
    void captureSavesTheApprovedPaymentAndConfirmsTheListedOnes() throws Exception {
        // Invoice 5000 is left without auto-finish so that id 50 can name it in the second
        // capture's transactions list.
        approved(capture("3", 10, "5000", false), "4111111111111111");
        Map<String, String> saved = approved(capture("3", 12.5, "5001", true).put("transactions", transactions(50, "5000")),
                "4111111111111111");
        // Listing that transaction makes the server post UPDATE:SAVE for row 50 with situation 6,
        // as confirm does.
        Map<String, String> update = erp.take("UPDATE:SAVE");
        assertEquals("50", update.get("A_ID"));
        assertEquals("6", update.get("A_SITUACAO"));
        // Auto-finish saves situation 6, while captures without it save 4, as
        // responseFieldsComeFromWhatCliSiTefSends checks.
        assertEquals("6", saved.get("A_SITUACAO"));
        assertEquals("5001", saved.get("A_DOCUMENTO_ID"));
        assertEquals("12.5", saved.get("A_VALOR"));
        // The CNPJ 12.345.678/0001-95 is expected on the receipt without punctuation:
        // 12345678000195.
        assertTrue(saved.get("A_COMPROVANTE_CLIENTE").contains("CNPJ: 12345678000195"));
        // the TEF is idle again for the next capture
        capturesAgain();

        // a second capture while the first one runs is refused and changes nothing of it
        page.send(capture("3", 10, "5002", false));
        page.pay("4111111111111111");
        page.await("Aguarde, em processamento...");
        // Sent while invoice 5002 is still processing; the saved form below must keep 5002 and
        // 10.0, not 5003 and 99.
        page.send(capture("3", 99, "5003", false));
        page.await("Processo anterior em execução!");
        page.await("Transação APROVADA!");
        erp.take("SAVE_TRANSACTION");
        saved = erp.take("SAVE_TRANSACTION");
        assertEquals("5002", saved.get("A_DOCUMENTO_ID"));
        assertEquals("10.0", saved.get("A_VALOR"));

        // Replacing the numeric value with the text dez makes the capture fail validation.
        page.send(capture("3", 10, "5004", false).put("value", "dez"));
        page.await("Valor inválido!");
    }

    @Test
    void responseFieldsComeFromWhatCliSiTefSends() throws Exception {
        // function 0 asks debit or credit; 6... is no brand the stand-in knows
        page.send(capture("0", 7, "5100", false));
        page.await("Débito");
        page.answer("1");
        // The capture is already running, so approved gets an empty message and only does the
        // card, the wait and the two takes.
        Map<String, String> saved = approved(new JSONObject(), "6011000000000004");
        assertEquals("DEBITO", saved.get("A_MEIO_PAGAMENTO"));
        assertEquals("A VISTA", saved.get("A_MODO_PAGAMENTO"));
        assertEquals("", saved.get("A_BANDEIRA"));
        // Only the first six and last four digits of 6011000000000004 are kept: 601100******0004.
        assertEquals("601100******0004", saved.get("A_CARTAO"));
        assertEquals("4", saved.get("A_SITUACAO"));
        Matcher nsu = Pattern.compile("133=(\\d+)").matcher(saved.get("A_MENSAGEM_COMPLETA"));
        assertTrue(nsu.find());
        // The NSU from field 133 of the full message is saved behind six zeros, so 123 becomes
        // 000000123.
        assertEquals("000000" + nsu.group(1), saved.get("A_NUMERO_DOCUMENTO"));

        // Function 2 gives a debit payment and function 3 a credit one; the brand follows the card
        // number.
        saved = approved(capture("2", 7, "5101", false), "5500000000000004");
        assertEquals("DEBITO", saved.get("A_MEIO_PAGAMENTO"));
        assertEquals("MASTERCARD", saved.get("A_BANDEIRA"));
        saved = approved(capture("3", 7, "5102", false), "4111111111111111");
        assertEquals("CREDITO", saved.get("A_MEIO_PAGAMENTO"));
        assertEquals("VISA", saved.get("A_BANDEIRA"));
    }

    @Test
    void responseTypeMinusOneCancelsThePrompt() throws Exception {
        page.send(capture("3", 10, "6000", false));
        page.await("Número do cartão");
        Thread.sleep(150);
        // A response of type -1 is expected to cancel the prompt whatever its text.
        page.send(new JSONObject().put("command", "response").put("text", "").put("type", -1));
        page.await("Operação cancelada pelo operador!");
    }

    @Test
    void abortEndsTheValuePromptAsCancelled() throws Exception {
        page.send(message("admin"));
        page.send(new JSONObject().put("command", "executeFunction").put("function-id", "200"));
        page.await("Senha do supervisor");
        page.answer("1234");
        page.await("valueLabel", "Valor da transação original");
        page.send(new JSONObject().put("command", "abort"));
        // The cancelled screen must not bring back the supervisor password prompt that came before
        // the value prompt.
        assertFalse(page.await("Operação cancelada pelo operador!").contains("passwordLabel"));
    }

    @Test
    void aValueTypedWithADotReachesCliSiTef() throws Exception {
        Map<String, String> saved = approved(capture("3", 12.5, "7000", true), "4111111111111111");
        Matcher nsu = Pattern.compile("133=(\\d+)").matcher(saved.get("A_MENSAGEM_COMPLETA"));
        assertTrue(nsu.find());
        page.send(message("admin"));
        page.send(new JSONObject().put("command", "executeFunction").put("function-id", "200"));
        page.await("Senha do supervisor");
        page.answer("1234");
        page.await("Valor da transação original");
        // The dot in 12.5 must be accepted as the decimal separator; ServerTest covers the comma.
        page.answer("12.5");
        page.await("NSU da transação original");
        page.answer(nsu.group(1));
        page.await("Confirma o cancelamento?");
        page.answer("0");
        assertTrue(erp.take("PRINT").get("A_TEXT").contains("CANCELAMENTO"));
        page.await("Operação concluída com sucesso!!");
    }

    @Test
    void confirmFinishesTheTransactionsAndUpdatesTheErp() throws Exception {
        approved(capture("3", 10, "8000", false), "4111111111111111");
        JSONObject confirm = message("confirm").put("transactions", transactions(80, "8000"));
        page.send(confirm);
        page.await("\"command\":\"continue\"");
        assertEquals("6", erp.take("UPDATE:SAVE").get("A_SITUACAO"));
        // no longer pending, and the ERP refuses the update
        erp.reply = "{\"success\":false,\"message\":\"Transação 80 não encontrada!\"}";
        try {
            page.send(confirm);
            page.await("Não foi possível atualizar informações no ERP: Transação 80 não encontrada!");
            // The update is still posted, now with situation 9, and the ERP's message reaches the
            // page.
            assertEquals("9", erp.take("UPDATE:SAVE").get("A_SITUACAO"));
        } finally {
            // Restored even on failure, since erp and its reply are shared by every later test.
            erp.reply = "{\"success\":true}";
        }
        // The test expects nothing to listen on a fresh free port, so the ERP post fails to
        // connect and that error is shown.
        page.send(confirm.put("url", "http://127.0.0.1:" + TestClient.freePort() + "/erp/"));
        page.await("Não foi possível atualizar informações no ERP: Failed to connect");
    }

    @Test
    void cancelUndoesTheListedTransactions() throws Exception {
        approved(capture("3", 10, "9000", false), "4111111111111111");
        page.send(message("cancel").put("transactions", transactions(90, "9000")));
        page.await("1 transações canceladas!");
        page.send(message("confirm").put("transactions", transactions(90, "9000")));
        // A confirm after the cancel posts situation 9, as for a transaction no longer pending.
        assertEquals("9", erp.take("UPDATE:SAVE").get("A_SITUACAO"));
    }

    @Test
    void resetConfiguresTheTefAgain() throws Exception {
        // Flushed first so the check below looks at what is logged from here on.
        Debug.flush();
        // store-id 123 is refused, so after reset the TEF stays uninitialized and the capture is
        // refused too.
        props.setProperty("store-id", "123");
        try {
            page.send(new JSONObject().put("command", "reset"));
            page.send(capture("3", 10, "10000", false));
            page.await("TEF não inicializado!");
            assertTrue(Debug.flush().contains("Código da loja inválido"));
        } finally {
            // The valid store-id and a second reset are restored in finally, so later tests find
            // the TEF configured again.
            props.setProperty("store-id", "00000000");
            page.send(new JSONObject().put("command", "reset"));
        }
        capturesAgain();
    }

    @Test
    void flushSendsTheLogToTheErp() throws Exception {
        Debug.log("test", "linha de log do teste");
        page.send(message("flush"));
        assertTrue(erp.take("LOGGER").get("A_LOG").contains("linha de log do teste"));
    }

    @Test
    void aMessageThatIsNotJsonIsOnlyLogged() throws Exception {
        Debug.flush();
        page.send("isto não é JSON");
        page.send(new JSONObject().put("command", "get-properties"));
        // The next message is expected to be the setProperties reply, so the invalid text produced
        // no reply of its own.
        assertTrue(page.await("").contains("setProperties"));
        assertTrue(Debug.flush().contains("Invalid message"));
    }

    @Test
    void erpSavePostsTheResponseFields() throws Exception {
        Request request = new Request();
        request.setValue(10);
        request.setInvoiceNumber("77");
        Response response = new Response();
        response.setRequest(request);
        response.setValidade("2812");
        new ErpService(message("")).save(response);
        Map<String, String> form = erp.take("SAVE_TRANSACTION");
        // The validity 2812 is read as year 28 and month 12 and posted as 12/2028.
        assertEquals("12/2028", form.get("A_VALIDADE_CARTAO"));
        assertEquals("erp.SID=abc;", form.get("Cookie"));
        assertEquals("", form.get("A_CARTAO"));
        // A response with no situation posts no A_SITUACAO key at all, while a missing card posts
        // an empty A_CARTAO.
        assertFalse(form.containsKey("A_SITUACAO"));
        assertEquals("77", form.get("A_DOCUMENTO_ID"));

        erp.reply = "{\"success\":false,\"message\":\"recusado\"}";
        try {
            assertEquals("recusado", assertThrows(ErpServiceException.class,
                    () -> new ErpService(message("")).save(response)).getMessage());
            // The refused post still reached the Erp and is taken so that drain below sees only
            // what comes next.
            erp.take("SAVE_TRANSACTION");
        } finally {
            erp.reply = "{\"success\":true}";
        }
        // no url: nothing is posted
        new ErpService(new JSONObject()).save(response);
        assertTrue(erp.drain());
        // an ERP that can't be reached is a failure too
        JSONObject nobody = message("").put("url", "http://127.0.0.1:" + TestClient.freePort() + "/erp/");
        assertThrows(ErpServiceException.class, () -> new ErpService(nobody).save(response));
    }
}
