// Stand-in for the Zebra printer SDK (a device that no registry serves): a printer on a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinter {

    private final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }

    /** The stand-in printer has paper and is ready whenever it is connected. */
    public PrinterStatus getCurrentStatus() throws ConnectionException {
        if (!connection.isConnected()) {
            throw new ConnectionException("The connection is not open");
        }
        return new PrinterStatus(true, false);
    }
}
