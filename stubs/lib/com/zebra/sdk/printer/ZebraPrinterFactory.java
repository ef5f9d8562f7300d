// Stand-in for the Zebra printer SDK (a device that no registry serves): finds the printer on a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public final class ZebraPrinterFactory {

    private ZebraPrinterFactory() {
    }

    /** The printer must be reachable: the connection has to be open. */
    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("The connection is not open");
        }
        return new ZebraPrinter(connection);
    }
}
