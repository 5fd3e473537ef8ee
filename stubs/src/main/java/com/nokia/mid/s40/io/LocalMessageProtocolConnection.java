// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): a message connection opened with Connector.open("localmsg://name").
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {

    /** A message to receive into; its data is replaced by each received message. */
    LocalMessageProtocolMessage newMessage(byte[] data);

    void send(byte[] data, int offset, int length) throws IOException;

    /** Waits for the next message and copies as much of it as fits; returns the bytes copied. */
    int receive(byte[] buffer) throws IOException;

    /** Waits for the next message and puts it whole into the given message; returns its length. */
    int receive(LocalMessageProtocolMessage message) throws IOException;
}
