/*
 * Wraps another WebSocket and passes calls on to it, handing each outgoing payload to Debug.log
 * under the type SEND first. The close calls go straight through without logging, while the send,
 * frame and ping calls log and then forward. The state, address, draft and attachment queries and
 * fragmented sends throw UnsupportedOperationException instead of forwarding, so a caller can use
 * this wrapper only to close and to send.
 */
package br.com.elnonix.tef;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.enums.Opcode;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.Framedata;

/**
 * WebSocket that logs every frame it sends.
 */
public class DebuggedWebSocket implements WebSocket {

	/**
	 * The socket every forwarded call reaches; it is set once in the constructor and never
	 * replaced.
	 */
	private final WebSocket ws;

	public DebuggedWebSocket(WebSocket ws) {
		this.ws = ws;
	}

	@Override
	public void close(int code, String message) {
		ws.close(code, message);
	}

	@Override
	public void close(int code) {
		ws.close(code);
	}

	@Override
	public void close() {
		ws.close();
	}

	@Override
	public void closeConnection(int code, String message) {
		ws.closeConnection(code, message);
	}

	@Override
	public void send(String text) {
		// Logging comes before the send, so the line is recorded even when the wrapped send
		// throws.
		debug("SEND", text);
		ws.send(text);
	}

	@Override
	public void send(ByteBuffer bytes) {
		// ByteBuffer.toString() gives the buffer's position, limit and capacity, not its bytes, so
		// only that summary is logged.
		debug("SEND", bytes.toString());
		ws.send(bytes);
	}

	@Override
	public void send(byte[] bytes) {
		// new String(bytes) decodes with the platform's default charset, so the logged text of a
		// binary payload need not match the bytes sent.
		debug("SEND", new String(bytes));
		ws.send(bytes);
	}

	@Override
	public void sendFrame(Framedata framedata) {
		debug("SEND", framedata.toString());
		ws.sendFrame(framedata);
	}

	@Override
	public void sendFrame(Collection<Framedata> frames) {
		debug("SEND", frames.toString());
		ws.sendFrame(frames);
	}

	@Override
	public void sendPing() {
		debug("SEND", "Ping");
		ws.sendPing();
	}

	@Override
	public void sendFragmentedFrame(Opcode op, ByteBuffer buffer, boolean fin) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean hasBufferedData() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public InetSocketAddress getRemoteSocketAddress() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public InetSocketAddress getLocalSocketAddress() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isOpen() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isClosing() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isFlushAndClose() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isClosed() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Draft getDraft() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ReadyState getReadyState() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getResourceDescriptor() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <T> void setAttachment(T attachment) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <T> T getAttachment() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private void debug(String type, String message) {
		Debug.log(type, message);
	}

}
