/*
 * Abstract base for TEF drivers. getInstance loads a concrete subclass by name through reflection.
 * Subclasses implement the authorize, capture, commit, abort and pending-transaction operations.
 * The base keeps state shared across threads: the status code, the abort flag and the latest
 * terminal response. It also holds the active Setup and a stored WebSocket, and status(String)
 * uses that socket to push progress text to the terminal. cancelTransactions stores the terminal's
 * socket before it cancels anything, so status messages sent during the cancellation can reach
 * that terminal.
 */
package br.com.elnonix.tef;

import java.util.List;

import org.java_websocket.WebSocket;

public abstract class Client {
    /**
     * Status codes. getStatusText maps each one to its name and renders any other value as its
     * plain digits.
     */
    public static final int UNSET = 0;
    public static final int IDLE = 1;
    public static final int BUSY = 2;
    public static final int WAITING = 3;
    /**
     * Volatile so that a status set on one thread is seen by threads that poll getStatus.
     */
    private volatile int status = UNSET;
    private String progress;
    private volatile boolean abortRequested;

    @Deprecated
    private WebSocket webSocket;

    /**
     * Written through setTerminalResponse and read by subclasses. It is volatile so the reply is
     * visible across threads.
     */
    protected volatile TerminalResponse terminalResponse;

    /**
     * A name without a dot gets the package and "Client" prefix, e.g. "Foo" becomes
     * br.com.elnonix.tef.ClientFoo; a dotted name is used as given.
     */
    public static Client getInstance(String driver) {
        // A short driver name refers to a Client subclass in this package
        if (!driver.contains(".")) driver = "br.com.elnonix.tef.Client" + driver;
        try {
            Class clazz = Class.forName(driver);
            // Class.newInstance needs an accessible no-argument constructor. The three checked
            // failures are rethrown as IllegalTefClientException, which keeps only the message
            // text.
            return (Client) clazz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
            throw new IllegalTefClientException(ex.getMessage());
        }
    }

    /**
     * Starts as a fresh Setup, so config() returns a non-null value until setup(...) replaces it.
     */
    private Setup setup = new Setup();

    /**
     * Replaces the held configuration and returns the same object, which allows call chaining.
     */
    public Setup setup(Setup setup) {
        this.setup = setup;
        return setup;
    }

    public Setup config() {
        return setup;
    }

    public abstract void init(Terminal terminal) throws ClientInitException;

    public abstract void authorize(Terminal terminal, Request request);

    public abstract Response capture(Terminal terminal, Request request);

    public abstract String getVersion();

    public abstract Integer getPendingTransactionsQuantity();

    public abstract PinPad getPinPad();

    public void setWebSocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public abstract void commitTransaction(Transaction transaction, Terminal terminal);

    public WebSocket getWebSocket() {
        return this.webSocket;
    }

    public abstract void close();

    /**
     * Does nothing when no WebSocket has been stored. Otherwise it wraps the socket in a new
     * TerminalWebSocket on every call.
     */
    public void status(String status) {
        WebSocket ws = getWebSocket();
        if (ws != null) status(status, new TerminalWebSocket(ws));
    }

    public void status(String status, Terminal terminal) {
        terminal.status(status, "").clearButtons().send();
    }

    public abstract Response commit(Terminal terminal);

    public abstract Response abort(Terminal terminal);

    public abstract void cancel(Request request);

    public  abstract Response transaction(Terminal terminal, Request request);

    public abstract List<Option> getManagerFunctions();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setTerminalResponse(TerminalResponse terminalResponse) {
        this.terminalResponse = terminalResponse;
    }

    public boolean isAbortRequested() {
        return abortRequested;
    }

    public void setAbortRequested(boolean abortRequested) {
        this.abortRequested = abortRequested;
    }

    public String getStatusText() {
        switch (getStatus()) {
            case UNSET: return "UNSET";
            case IDLE: return "IDLE";
            case BUSY: return "BUSY";
            case WAITING: return "WAITING";
            // Unknown codes fall back to their numeric text, so 7 becomes "7".
            default: return String.valueOf(getStatus());
        }
    }

    public abstract void cancelTransaction(Transaction transaction);

    public void confirmTransactions(List<Transaction> transactions, Terminal terminal) {
        // Commits the transactions one by one in list order, with the same terminal for each.
        transactions.forEach(transaction -> commitTransaction(transaction, terminal));
    }

    public void cancelTransactions(Terminal terminal) {
        // Stores this terminal's socket before cancelling, so status(String) calls made during
        // cancelTransaction reach it. Other terminal types leave any stored socket unchanged.
        if (terminal instanceof TerminalWebSocket) {
            setWebSocket(((TerminalWebSocket) terminal).getWebSocket());
        }
        // Cancels whatever getPendingTransactions returns at this moment.
        getPendingTransactions().forEach(transaction -> cancelTransaction(transaction));
    }

    public abstract List<Transaction> getPendingTransactions();

    /**
     * Returns null for any terminal that is not a TerminalWebSocket.
     */
    protected WebSocket getWebSocket(Terminal terminal) {
        if (terminal instanceof TerminalWebSocket) {
            return ((TerminalWebSocket) terminal).getWebSocket();
        }
        return null;
    }
}
