/*
 * Defines the base for TEF back ends: subclasses supply the operations (open, admin, capture,
 * confirm, cancel, abort, response, execute, reset), most of which take a Terminal and often an
 * ErpService. It holds shared state: the properties injected through setProperties, a current
 * terminal and a cross-thread abort flag.
 */
package br.com.elnonix.tef;

import java.util.Properties;

import org.json.JSONObject;

public abstract class TefServer {
	
	private Properties properties;
	/**
	 * Volatile, so a flag set on one thread is seen by another thread polling it.
	 */
	private volatile boolean abortRequested;
	protected Terminal terminal;
	
	public abstract void init();
	
	public abstract void open(Terminal terminal);
	
	public void socketError(Terminal terminal, Exception ex) {
		Debug.log("ERROR", message(ex));
	}
	
	public abstract void admin(Terminal terminal, ErpService erpService);
	
	public abstract void capture(Terminal terminal, Request request, ErpService erpService);
	
	public abstract void confirm(Terminal terminal, Transaction transaction, ErpService erpService);
	
	public abstract void cancel(Terminal terminal, ErpService erpService);
	
	public abstract void cancel(Terminal terminal, Transaction transaction, ErpService erpService);
	
	public abstract void abort(Terminal terminal);
	
	public abstract void response(Terminal terminal, TerminalResponse response);
	
	/**
	 * Prints the stack trace and returns the message, or ex.toString() when it is null or blank; a
	 * bare NullPointerException gives "java.lang.NullPointerException".
	 */
	protected String message(Exception ex) {
		ex.printStackTrace();
		String out = ex.getMessage();
		if (out == null || out.trim().isEmpty()) {
			out = ex.toString();
		}
		return out;
	}
	
	protected void debug(String origin, String message) {
		Debug.log(origin, message);
	}

	protected void debug(String origin, JSONObject json) {
		debug(origin, json.toString());
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * Throws NullPointerException if setProperties has not been called.
	 */
	public String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public boolean isAbortRequested() {
		return abortRequested;
	}

	public void setAbortRequested(boolean abortRequested) {
		this.abortRequested = abortRequested;
	}
	
	public abstract void execute(Terminal terminal, JSONObject json);
	
	public abstract void reset(Terminal terminal);

	public void setTerminal(Terminal terminal) {
		this.terminal = terminal;
	}

	public Properties getProperties() {
		return properties;
	}

	public abstract void sendProperties(Terminal terminal);
}
