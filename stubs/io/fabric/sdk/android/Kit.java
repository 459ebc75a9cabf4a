// Plain stand-in for Fabric (not served by any registry): the base of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
