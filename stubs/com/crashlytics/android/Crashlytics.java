// Plain stand-in for Crashlytics (not served by any registry, and a crash-report service is not
// rebuilt here): the kit App hands to Fabric.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
