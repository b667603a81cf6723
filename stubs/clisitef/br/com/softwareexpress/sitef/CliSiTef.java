/*
 * STAND-IN for the CliSiTef Java library, which talks to the SiTef payment server and to the pin
 * pad. No registry serves it, so this plain replacement lets the project run: it is written from
 * this project's callers, not from the real library. It runs inside the process, sends nothing
 * over the network, approves the payments it is given and keeps them pending until finished.
 */
package br.com.softwareexpress.sitef;

import br.com.softwareexpress.sitef.modules.IPinPad;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Drives each transaction through the listener's callbacks inside the process and approves
 * payments itself, without contacting a SiTef server; the real CliSiTef library has the SiTef
 * server authorize them. Pending and confirmed payments live in static lists that every instance
 * shares, and these lists are guarded by locking on the pending list.
 */
public class CliSiTef {

    /** Pending and confirmed payments and the NSU counter last for the whole process. */
    private static final List<Payment> PENDING = new ArrayList<>();
    private static final List<Payment> CONFIRMED = new ArrayList<>();
    private static int nsuCounter;
    private static String[] lastReceipts;

    public final IPinPad pinpad = new PinPad();

    private final ICliSiTefListener listener;
    private String storeId;
    private String terminalId;
    private boolean configured;
    private Payment last;

    public CliSiTef(ICliSiTefListener listener) {
        this.listener = listener;
    }

    public int configure(String ip, String storeId, String terminalId) {
        return configure(ip, storeId, terminalId, null);
    }

    public int configure(String ip, String storeId, String terminalId, String parameters) {
        configured = false;
        if (ip == null || ip.trim().isEmpty()) {
            return 1;
        }
        try {
            InetAddress.getByName(ip.trim());
        } catch (UnknownHostException ex) {
            return 1;
        }
        if (storeId == null || !storeId.matches("\\d{8}")) {
            return 2;
        }
        if (terminalId == null || !terminalId.matches("[A-Za-z0-9]{8}")) {
            return 3;
        }
        this.storeId = storeId;
        this.terminalId = terminalId;
        configured = true;
        return 0;
    }

    public String getVersion() {
        return "CliSiTef stand-in 1.0 (sem servidor SiTef)";
    }

    public int startTransaction(int function, String amount, String invoiceNumber, String date, String time,
            String operator, String parameters) {
        if (!configured) {
            return -1;
        }
        try {
            if ((function >= 0 && function <= 8) || function == 100) {
                return payment(function, amount, invoiceNumber, date, time, parameters);
            }
            switch (function) {
                case 110:
                    return managerMenu();
                case 130:
                    return pendingQuery();
                case 200:
                    return cancellation();
                default:
                    return -3;
            }
        } catch (Cancelled ex) {
            return -2;
        }
    }

    /** Finishes the payment of the last startTransaction; a confirmed one is kept for cancellation. */
    public int finishTransaction(boolean confirm) {
        synchronized (PENDING) {
            if (last != null && PENDING.remove(last) && confirm) {
                CONFIRMED.add(last);
            }
            last = null;
        }
        return 0;
    }

    public int finishTransaction(boolean confirm, String invoiceNumber, String date, String time) {
        synchronized (PENDING) {
            for (Payment p : PENDING) {
                // The fiscal document, date (yyyyMMdd) and time (HHmmss) the payment was started with
                if (p.invoiceNumber.equals(invoiceNumber) && p.date.equals(date) && p.time.equals(time)) {
                    PENDING.remove(p);
                    if (confirm) {
                        CONFIRMED.add(p);
                    }
                    return 0;
                }
            }
        }
        return -13;
    }

    public int submitPendingMessages() {
        return 0;
    }

    public int getQttPendingTransactions() {
        synchronized (PENDING) {
            return PENDING.size();
        }
    }

    private int payment(int function, String amount, String invoiceNumber, String date, String time,
            String parameters) {
        String group = function == 1 ? "00" : function == 2 ? "01" : "02";
        if (function == 0) {
            event(4, -1, 0, 0, "Forma de pagamento");
            if (event(21, -1, 1, 1, "1:Débito;2:Crédito").trim().equals("1")) {
                group = "01";
            }
        }
        // The stand-in pin pad reads no cards: the number is typed.
        String card = event(30, 512, 13, 19, "Número do cartão").trim();
        if (!card.matches("\\d{13,19}")) {
            return -40;
        }
        yes(event(20, -1, 1, 1, "Confirma o valor de R$ " + amount + "?"));
        event(3, -1, 0, 0, "Aguarde, em processamento...");
        for (int i = 0; i < 3; i++) {
            event(23, -1, 0, 0, "");
            sleep();
        }
        event(13, -1, 0, 0, "");
        Payment p = new Payment();
        p.function = function;
        p.cents = cents(amount);
        p.invoiceNumber = invoiceNumber;
        p.date = date;
        p.time = time;
        // The store's CNPJ comes as "1=<CNPJ>;2=<software house CNPJ>" and is shown on the receipts.
        p.cnpj = parameters == null ? null : parameters.replaceFirst("^1=([^;]*).*$", "$1");
        p.card = card.substring(0, 6) + "******".substring(0, card.length() - 10) + card.substring(card.length() - 4);
        synchronized (PENDING) {
            p.nsu = String.format("%06d", ++nsuCounter);
        }
        String brand = card.startsWith("4") ? "00001" : card.startsWith("5") ? "00002" : "00000";
        field(100, group + "00");
        field(105, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        field(132, brand);
        field(133, p.nsu);
        field(134, "000000" + p.nsu);
        field(135, String.format("%06d", Long.parseLong(p.nsu) * 7919 % 1000000));
        field(2010, "00");
        field(2021, p.card);
        receipts(p, "VENDA");
        synchronized (PENDING) {
            PENDING.add(p);
            last = p;
        }
        return 0;
    }

    private int managerMenu() {
        event(4, -1, 0, 0, "Funções gerenciais");
        String option = event(21, -1, 1, 1, "1:Reimpressão do último comprovante;2:Cancelamento de transação").trim();
        if (option.equals("2")) {
            return cancellation();
        }
        if (!option.equals("1")) {
            return -3;
        }
        if (lastReceipts != null) {
            field(121, lastReceipts[0]);
            field(122, lastReceipts[1]);
        }
        return 0;
    }

    private int pendingQuery() {
        List<Payment> pending;
        synchronized (PENDING) {
            pending = new ArrayList<>(PENDING);
        }
        field(210, String.valueOf(pending.size()));
        for (Payment p : pending) {
            field(160, p.invoiceNumber);
            field(161, p.nsu);
            field(163, p.date);
            field(164, p.time);
            field(211, String.valueOf(p.function));
            field(1319, String.valueOf(p.cents));
        }
        event(22, -1, 0, 0, "Fim da consulta de transações pendentes");
        return 0;
    }

    private int cancellation() {
        if (event(30, 500, 1, 20, "Senha do supervisor").trim().isEmpty()) {
            return -40;
        }
        String value = event(34, 146, 1, 12, "Valor da transação original");
        String nsu = event(30, 516, 1, 12, "NSU da transação original").trim();
        yes(event(20, -1, 1, 1, "Confirma o cancelamento?"));
        Payment found = null;
        synchronized (PENDING) {
            for (Payment p : CONFIRMED) {
                if (p.nsu.replaceFirst("^0+", "").equals(nsu.replaceFirst("^0+", ""))
                        && p.cents == cents(value)) {
                    found = p;
                }
            }
            if (found == null) {
                return -40;
            }
            CONFIRMED.remove(found);
        }
        receipts(found, "CANCELAMENTO");
        return 0;
    }

    private void receipts(Payment p, String operation) {
        String body = operation + (p.cnpj == null ? "" : "\nCNPJ: " + p.cnpj) + "\nLOJA: " + storeId + "  TERMINAL: " + terminalId
                + "\nCARTAO: " + p.card
                + "\nVALOR: R$ " + String.format("%d,%02d", p.cents / 100, p.cents % 100)
                + "\nCUPOM: " + p.invoiceNumber + "  NSU: " + p.nsu
                + "\nDATA: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + "\n";
        String[] receipts = {"VIA DO CLIENTE\n" + body, "VIA DO ESTABELECIMENTO\n" + body};
        field(121, receipts[0]);
        field(122, receipts[1]);
        lastReceipts = receipts;
    }

    /** Runs one callback; anything but 0 ends the transaction with -2. */
    private String event(int command, int fieldId, int minLength, int maxLength, String input) {
        StringBuffer output = new StringBuffer();
        if (listener.clisitefEvent(command, fieldId, minLength, maxLength, input.getBytes(), output) != 0) {
            throw new Cancelled();
        }
        return output.toString();
    }

    private void field(int fieldId, String value) {
        event(0, fieldId, 0, 0, value);
    }

    /** "0" is yes; any other answer ends the transaction with -2. */
    private void yes(String answer) {
        if (!answer.trim().equals("0")) {
            throw new Cancelled();
        }
    }

    /** "12,50" (or "12.50") gives 1250; a value that is not a number gives -1. */
    private static long cents(String amount) {
        try {
            return Math.round(Double.parseDouble(amount.trim().replace(',', '.')) * 100);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Cancelled extends RuntimeException {
    }

    private static class Payment {
        int function;
        long cents;
        String invoiceNumber;
        String date;
        String time;
        String card;
        String nsu;
        String cnpj;
    }

    /** The pin pad: its display is the console, and every key read is the confirm key (1). */
    private static class PinPad implements IPinPad {

        public boolean isPresent() {
            return true;
        }

        public int setDisplayMessage(String message, boolean persistent) {
            System.out.println("[PINPAD] " + message);
            return 0;
        }

        public int getInformation(StringBuffer information) {
            information.append("Pin pad simulado (stand-in da CliSiTef), sem leitor de cartões");
            return 0;
        }

        public int readYesNo(String message) {
            System.out.println("[PINPAD] " + message + " -> 1");
            return 1;
        }

        public int readDigit(String message) {
            return readYesNo(message);
        }
    }
}
