// Stand-in for the Zebra printer SDK (a device that no registry serves): the printer behind a MAC address.
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * What is written reaches a file standing for the printer: &lt;dir&gt;/&lt;MAC with ':' as '_'&gt;.prn, where dir is
 * the system property "zebra.stub.dir" (default: the temp folder). Each open appends to it.
 */
public class BluetoothConnectionInsecure implements Connection {

    private final File file;
    private OutputStream out;

    public BluetoothConnectionInsecure(String macAddress) {
        String dir = System.getProperty("zebra.stub.dir", System.getProperty("java.io.tmpdir"));
        file = new File(dir, macAddress.replace(':', '_') + ".prn");
    }

    @Override
    public synchronized void open() throws ConnectionException {
        if (out != null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file, true);
        } catch (IOException e) {
            throw new ConnectionException("Could not connect to the printer: " + e.getMessage());
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return out != null;
    }

    @Override
    public synchronized void write(byte[] data) throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException("Could not write to the printer: " + e.getMessage());
        }
    }

    @Override
    public synchronized void close() throws ConnectionException {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new ConnectionException("Could not close the printer connection: " + e.getMessage());
        } finally {
            out = null;
        }
    }
}
