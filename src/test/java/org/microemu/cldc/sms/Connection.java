package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The host's sms:// connection for tests: MicroEmulator's Connector.open("sms://...") loads this class.
 * It is closed unless a test sets {@link #online}; then it takes the messages and only counts them.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	/** Whether sms:// opens; off, Connector.open fails as it does on the host. */
	public static boolean online = false;
	/** Messages taken while online. */
	public static int sent = 0;

	/**
	 * Each open gives a new instance, but sent is static, so counts add up across connections.
	 */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!online) {
			throw new ConnectionNotFoundException(name);
		}
		return new Connection();
	}

	/**
	 * The message type is ignored and the payload text is dropped.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String text) {
			}
		};
	}

	/**
	 * One segment whatever the text length.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException {
		sent++;
	}

	public void close() {
	}
}
