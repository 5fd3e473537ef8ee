// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): a stream connection over localmsg://.
package com.nokia.mid.s40.io;

import javax.microedition.io.StreamConnection;

public interface LocalStreamProtocolConnection extends StreamConnection {
}
