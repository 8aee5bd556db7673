/*
 * Stand-in for the phone's SMS API (JSR-120, javax.wireless.messaging), which no registry serves.
 * It holds only the members the game calls; the host opens no sms:// connection, so no message is sent.
 */
package javax.wireless.messaging;

public interface Message {
}
