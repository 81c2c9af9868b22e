/*
 * Stand-in for the phone's SMS transport and for what the messages reach: the billing service
 * (purchases) and the game's server (score uploads). No registry serves WMA. MicroEmulator's
 * Connector.open("sms://<number>") finds this class by its name, com.sun.cdc.io.j2me.<scheme>.Protocol.
 *
 * A message is ScoreUploader's text "<kind> <type> <QQ number> <score>". Kind 1 (score upload) is
 * taken, and the QQ number and score are written to standard output. Any other kind is a purchase:
 * billing answers unpaid, so nothing is sent and send throws. Only tests set paid.
 */
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {
	// Billing answers purchases paid only when a test sets this.
	static boolean paid = false;

	public Connection openPrim(String name, int mode, boolean timeouts) {
		return this;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		String text = ((Text) msg).text;
		if (text.startsWith("1 ")) {
			int number = text.indexOf(' ', 2) + 1;
			int score = text.lastIndexOf(' ');
			System.out.println("score upload: QQ " + text.substring(number, score) + " score " + text.substring(score + 1));
		}
		else if (!paid) {
			throw new IOException("purchase not paid");
		}
	}

	public void close() {
	}

	static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
