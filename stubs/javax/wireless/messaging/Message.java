package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) message type, which no registry serves: the members
 * GameApp.sendSms uses, no more.
 */
public interface Message {
}
