// Stand-in for the Zebra printer SDK (a device that no registry serves): a printer's state.
package com.zebra.sdk.printer;

public class PrinterStatus {

    public final boolean isReadyToPrint;
    public final boolean isPaperOut;

    PrinterStatus(boolean isReadyToPrint, boolean isPaperOut) {
        this.isReadyToPrint = isReadyToPrint;
        this.isPaperOut = isPaperOut;
    }
}
