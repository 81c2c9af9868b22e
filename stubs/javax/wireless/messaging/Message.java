/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR 120), which no
 * registry serves. Only what the game uses: a message to send through a MessageConnection.
 */
package javax.wireless.messaging;

public interface Message {
}
