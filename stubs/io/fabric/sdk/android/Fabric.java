/*
 * Stand-in for the Fabric SDK of the crash-reporting service, which is not served here.
 * It keeps the call the app makes and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Returns nothing, where the library's version returns a Fabric.
     */
    public static void with(Context context, Kit... kits) {
    }
}
