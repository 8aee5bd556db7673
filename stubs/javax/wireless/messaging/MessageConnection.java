/*
 * Stand-in for the phone's SMS API (JSR-120, javax.wireless.messaging), which no registry serves.
 * It holds only the members the game calls; Connector.open("sms://...") finds no such connection
 * on the host, so sending fails and purchases stay unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	int numberOfSegments(Message message);

	void send(Message message) throws IOException;
}
