/*
 * Stand-in for the phone's SMS API (JSR-120 Wireless Messaging), which MicroEmulator does not
 * provide. Only what unnamed.SmsSender uses is declared: Connector.open("sms://" + number) returns
 * one of these (org.microemu.cldc.sms.Connection), then newMessage("text"), send and close.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120 also declares receive, setMessageListener and numberOfSegments, which are absent here.
 */
public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
