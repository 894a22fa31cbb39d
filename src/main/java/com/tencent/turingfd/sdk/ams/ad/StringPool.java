/*
 * The strings this package hides from a reader: the names of the ID services the providers bind.
 * Their encoded pool is not part of this code base and nothing here decodes, so get answers no
 * entry. The providers therefore reach no service and end in their own failure codes.
 */
package com.tencent.turingfd.sdk.ams.ad;

public final class StringPool {
    public static final int AD_SERVICE_ACTION = 1;
    public static final int AD_SERVICE_PACKAGE = 2;
    public static final int ID_SERVICE_PACKAGE = 3;
    public static final int ID_SERVICE_CLASS = 4;
    public static final int ID_SERVICE_SCOPE = 5;

    public static String get(int id) {
        throw new IllegalStateException("hidden string " + id + " is not available");
    }
}
