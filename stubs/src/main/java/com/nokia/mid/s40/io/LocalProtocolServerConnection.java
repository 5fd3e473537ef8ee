// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): a server opened with Connector.open("localmsg://:name").
package com.nokia.mid.s40.io;

import javax.microedition.io.Connection;

public interface LocalProtocolServerConnection extends Connection {
}
