// Stand-in for Urban Airship's push SDK (a push service that no registry serves): string helpers.
package com.urbanairship.util;

public final class UAStringUtil {

    private UAStringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
