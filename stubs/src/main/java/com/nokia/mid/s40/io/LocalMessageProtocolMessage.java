// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): one message received over a localmsg:// connection.
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage {

    byte[] getData();

    int getLength();
}
