package com.google.android.gms.analytics;

/**
 * STAND-IN (Google Analytics is not served): an analytics tracker. The app only holds one; it sends
 * nothing.
 */
public class Tracker {
}
