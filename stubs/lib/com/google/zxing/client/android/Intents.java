// Stand-in for zxing's Barcode Scanner app (the camera scanner, a device that no registry serves): intent names.
package com.google.zxing.client.android;

public final class Intents {

    private Intents() {
    }

    public static final class Scan {

        public static final String ACTION = "com.google.zxing.client.android.SCAN";
        /** Result extras: the decoded text and the name of its BarcodeFormat. */
        public static final String RESULT = "SCAN_RESULT";
        public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

        private Scan() {
        }
    }
}
