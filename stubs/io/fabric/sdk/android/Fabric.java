// Plain stand-in for Fabric (not served by any registry, and a crash-report service is not rebuilt
// here): it takes the kits App gives and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
