/*
 * Stand-in for the phone's SMS API (JSR-120, javax.wireless.messaging), which no registry serves.
 * It holds only the members the game calls.
 */
package javax.wireless.messaging;

/**
 * Lacks getPayloadText, unlike JSR-120.
 */
public interface TextMessage extends Message {
	void setPayloadText(String text);
}
