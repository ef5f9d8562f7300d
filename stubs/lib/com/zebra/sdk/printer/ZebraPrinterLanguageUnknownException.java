// Stand-in for the Zebra printer SDK (a device that no registry serves): a printer of unknown language
// (never thrown here: the stand-in printer always takes the bytes it is sent).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
