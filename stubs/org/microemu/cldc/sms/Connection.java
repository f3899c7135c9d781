package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, which MicroEmulator lacks, behind
 * Connector.open("sms://number"): it is also the billing service of the game's paid options, so
 * it answers as an unpaid one does, "not sent". Only a test's own call to sendForTest(true) makes
 * it send; no setting, key or start option does.
 */
public final class Connection implements MessageConnection, ClosedConnection {
    private static boolean sending;
    private static String lastAddress;
    private static String lastText;
    private String address;

    public static synchronized void sendForTest(boolean send) {
        sending = send;
    }

    /**
     * The number and text of the last message offered to the service, sent or not.
     */
    public static synchronized String[] lastMessage() {
        return lastAddress == null ? null : new String[]{lastAddress, lastText};
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        org.microemu.cldc.sms.Connection connection = new org.microemu.cldc.sms.Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            // This stub rejects binary messages too, which a WMA connection accepts.
            throw new IllegalArgumentException(type);
        }

        return new TextMessage() {
            private String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        synchronized (Connection.class) {
            lastAddress = address;
            lastText = ((TextMessage) message).getPayloadText();
            if (!sending) {
                throw new IOException("not sent");
            }
        }
    }

    /**
     * Unlike WMA, which throws IOException on send after close, sending still works here after
     * close.
     */
    public void close() {
    }
}
