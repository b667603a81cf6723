/*
 * Moves one TEF transaction between JSON and Java. The constructor and parse read the keys id,
 * invoice-number, sequence, invoice-date and value, and toString writes the same keys back, so
 * parse(toString()) restores a transaction. Dates use the yyyy-MM-dd HH:mm:ss pattern in both
 * directions.
 */
package br.com.elnonix.tef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transação de TEF, como vem nas listas "transactions" das mensagens e como a CliSiTef a lista
 * entre as pendentes.
 */
public class Transaction {

    private Long id;
    private String invoiceNumber;
    private String sequence;
    private Date invoiceDate;
    private double value;

    public Transaction() {
    }

    /**
     * An invoice-date that is not yyyy-MM-dd HH:mm:ss makes the message invalid.
     */
    public Transaction(JSONObject json) {
        try {
            read(json);
        } catch (ParseException ex) {
            // The ParseException is rewrapped because this constructor declares no checked
            // exception, so callers reading JSON see a bad date as a JSONException, like other
            // malformed input.
            throw new JSONException(ex);
        }
    }

    /**
     * Reads back the text of toString() into this transaction.
     */
    public Transaction parse(String text) throws ParseException {
        read(new JSONObject(text));
        return this;
    }

    private void read(JSONObject json) throws ParseException {
        // Absent keys give null fields and a zero value; an absent or empty invoice-date gives a
        // null date, because optString returns an empty string for it.
        id = json.has("id") ? json.getLong("id") : null;
        invoiceNumber = json.optString("invoice-number", null);
        sequence = json.optString("sequence", null);
        String date = json.optString("invoice-date");
        invoiceDate = date.isEmpty() ? null : getSimpleDateFormat().parse(date);
        value = json.optDouble("value", 0);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a null id, invoice number or sequence is
        // left out of the text and reads back as null.
        json.put("id", id);
        json.put("invoice-number", invoiceNumber);
        json.put("sequence", sequence);
        if (invoiceDate != null) {
            json.put("invoice-date", getSimpleDateFormat().format(invoiceDate));
        }
        json.put("value", value);
        return json.toString();
    }

    private SimpleDateFormat getSimpleDateFormat() {
        // A new formatter per call keeps SimpleDateFormat's mutable state from being shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public Long getId() {
        return id;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
