/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (JSR 120),
 * which no registry serves. Only the members the game calls. Connector.open("sms://<number>")
 * reaches com.sun.cdc.io.j2me.sms.Protocol, the stand-in for the message gateway.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
