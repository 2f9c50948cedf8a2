/*
 * Stand-in for the Fabric SDK's kit type, which is not served here: a kit that does nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
