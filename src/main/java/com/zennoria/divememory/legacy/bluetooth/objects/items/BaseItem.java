/*
 * Holds one error message in a static field, so every item subclass shares it and the latest
 * failure overwrites it.
 */
package com.zennoria.divememory.legacy.bluetooth.objects.items;

public class BaseItem {
    private static String mErrorMessage;

    public static String getErrorMessage() { return mErrorMessage; }
    public static void setErrorMessage(String errorMessage) { mErrorMessage = errorMessage; }
}
