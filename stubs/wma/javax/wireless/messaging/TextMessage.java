/*
 * Stand-in for the phone's SMS API (JSR-120 Wireless Messaging), which MicroEmulator does not
 * provide. Only what unnamed.SmsSender uses is declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	/**
	 * JSR-120's TextMessage also has getPayloadText; this one can only be set.
	 */
	void setPayloadText(String data);
}
