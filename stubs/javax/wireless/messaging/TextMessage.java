package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) text message, which no registry serves: the members
 * GameApp.sendSms uses, no more.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
