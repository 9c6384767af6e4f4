package app.listeners;

/**
 * Told when the billing connection is set up.
 */
public interface OnReadyListener {

    void onBillingReady();
}
