/*
 * Stand-in for the phone's SMS API (JSR-120 Wireless Messaging), which MicroEmulator does not
 * provide. MicroEmulator's Connector opens a "<protocol>://..." name by loading the class
 * org.microemu.cldc.<protocol>.Connection, so this class answers Connector.open("sms://<number>")
 * with a MessageConnection. Nothing is sent: each message is written to the console as
 * "SMS to <number>: <text>" and, when the system property sms.log names a file, appended to it as
 * one UTF-8 line "<number><TAB><text>" (line breaks in the text written as \n).
 * Put the compiled stubs/wma classes on the emulator's class path, not inside the MIDlet jar.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ClosedConnection, ConnectionImplementation, MessageConnection {

	private String number = "";

	public javax.microedition.io.Connection open(String name) throws IOException {
		String n = name.startsWith("sms://") ? name.substring(6) : name;
		int colon = n.indexOf(':');
		number = colon >= 0 ? n.substring(0, colon) : n;
		return this;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		return open(name);
	}

	public Message newMessage(String type) {
		if (!"text".equals(type))
			throw new IllegalArgumentException("only text messages: " + type);
		return new Text();
	}

	public void send(Message msg) throws IOException {
		String text = ((Text) msg).text;
		if (text == null)
			text = "";
		System.out.println("SMS to " + number + ": " + text);
		String log = System.getProperty("sms.log");
		if (log != null && log.length() > 0) {
			OutputStream out = new FileOutputStream(log, true);
			try {
				out.write((number + "\t" + text.replace("\r", "").replace("\n", "\\n") + "\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Does nothing, so send still works after close; in JSR-120, using a closed connection throws
	 * IOException.
	 */
	public void close() throws IOException {
	}

	static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
