/*
 * Stand-in for the crash reporting kit (not served by any registry): a kit that Fabric.with starts.
 */
package com.crashlytics.android;

public class Crashlytics {
}
