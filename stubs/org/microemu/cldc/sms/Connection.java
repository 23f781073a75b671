// Stand-in for the operator's SMS billing: MicroEmulator's Connector opens "sms://..." through
// this class. It answers unpaid: send fails with an IOException unless a test has called
// setAccepting(true); an accepted message's address and text are kept.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private static boolean accepting;
	public static String sentAddress;
	public static String sentText;

	public static void setAccepting(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	/**
	 * The type is ignored and every message is a Text; JSR 120 gives a binary message for
	 * "binary".
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!accepting) {
			throw new IOException("not paid");
		}
		sentAddress = ((Text) message).address;
		sentText = ((Text) message).text;
	}

	public void close() {
	}

	static class Text implements TextMessage {
		String address;
		String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
