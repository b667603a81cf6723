/*
 * STAND-IN for the ERP's WsTransacoesIntegracao endpoint (an HTTP server of the ERP, which can't
 * be had here). A small working replacement on the JDK's own HTTP server, with no dependencies:
 *
 *     java stubs/erp/ErpServer.java 8080
 *
 * listens on 127.0.0.1 and answers <any path>WsTransacoesIntegracao, so the TEF's "url" can be
 * "http://127.0.0.1:8080/erp/". It keeps the transactions in memory and prints what it receives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ErpServer {

    /** Stored transactions by document id (A_DOCUMENTO_ID); each holds its fields, A_ID included. */
    private static final Map<String, Map<String, String>> TRANSACTIONS = new LinkedHashMap<>();
    private static long nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ErpServer::handle);
        server.start();
        System.out.println("ERP (stand-in) em http://127.0.0.1:" + port + "/erp/WsTransacoesIntegracao");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String answer;
        if (!exchange.getRequestURI().getPath().endsWith("WsTransacoesIntegracao")) {
            answer = failure("Serviço não encontrado: " + exchange.getRequestURI().getPath());
        } else {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = form.getOrDefault("Z_ACTION", "");
            System.out.println("== " + action + " (" + exchange.getRequestHeaders().getFirst("Cookie") + ")");
            form.forEach((key, value) -> System.out.println("   " + key + " = " + value));
            answer = act(action, form);
        }
        System.out.println("-> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String act(String action, Map<String, String> form) {
        switch (action) {
            case "SAVE_TRANSACTION":
            case "INSERT:SAVE": {
                String document = form.getOrDefault("A_DOCUMENTO_ID", "");
                Map<String, String> old = TRANSACTIONS.get(document);
                String id = old != null ? old.get("A_ID") : String.valueOf(nextId++);
                form.put("A_ID", id);
                TRANSACTIONS.put(document, form);
                printTransaction(form);
                return "{\"success\":true,\"id\":" + id + "}";
            }
            case "UPDATE:SAVE":
                for (Map<String, String> transaction : TRANSACTIONS.values()) {
                    if (transaction.get("A_ID").equals(form.get("A_ID"))) {
                        transaction.put("A_SITUACAO", form.get("A_SITUACAO"));
                        printTransaction(transaction);
                        return "{\"success\":true,\"id\":" + transaction.get("A_ID") + "}";
                    }
                }
                return failure("Transação " + form.get("A_ID") + " não encontrada!");
            case "LOGGER":
                System.out.println(form.get("A_LOG"));
                return "{\"success\":true}";
            case "PRINT":
                System.out.println(form.get("A_TEXT"));
                return "{\"success\":true}";
            default:
                return failure("Ação desconhecida: " + action);
        }
    }

    private static void printTransaction(Map<String, String> transaction) {
        System.out.println("** Transação " + transaction.get("A_ID") + " (documento " + transaction.get("A_DOCUMENTO_ID")
                + "): situação " + transaction.get("A_SITUACAO"));
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
