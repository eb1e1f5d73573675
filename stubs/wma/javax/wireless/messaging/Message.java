/*
 * Stand-in for the phone's SMS API (JSR-120 Wireless Messaging), which MicroEmulator does not
 * provide. Only what unnamed.SmsSender uses is declared. The sending side is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

/**
 * Empty here; the JSR-120 Message declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
