/*
 * Stand-in for Crashlytics (com.crashlytics.android), a crash-reporting service that is not
 * rebuilt here: the kit handed to Fabric.with.
 */
package com.crashlytics.android;

/**
 * Empty here, while the real class also has static methods such as logException.
 */
public class Crashlytics {
}
