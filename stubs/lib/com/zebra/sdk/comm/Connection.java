// Stand-in for the Zebra printer SDK (a device that no registry serves): a link to a printer.
package com.zebra.sdk.comm;

public interface Connection {

    void open() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    void close() throws ConnectionException;
}
