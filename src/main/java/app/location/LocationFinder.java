/*
 * Obtains a single device location for a caller. requestLocation subscribes the GPS and network
 * listeners for whichever providers are enabled and schedules a 20-second TimeoutTask. If a
 * listener gets an update first, it cancels the timeout, hands that fix to the callback and
 * unsubscribes both listeners. If the timeout fires first, it unsubscribes them and delivers the
 * newest last-known fix, or null. The result of the pending task's cancel() decides which path
 * delivers.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
	LocationCallback callback;
	LocationManager locationManager;
	Timer timer;
	TimeoutTask timeoutTask;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

	LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// TimerTask.cancel() returns true only if the task has neither run nor been cancelled.
			// The first update from either provider therefore wins, and later updates, or any
			// arriving after the timeout, are dropped.
			if (!timeoutTask.cancel()) {
				return;
			}
			timer.cancel();
			callback.onLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(networkListener);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	LocationListener networkListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (!timeoutTask.cancel()) {
				return;
			}
			timer.cancel();
			callback.onLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public abstract static class LocationCallback {
		public abstract void onLocation(Location location);
	}

	public boolean requestLocation(Context context, LocationCallback callback) {
		this.callback = callback;
		// The manager is cached, so later requests reuse the one fetched on the first call.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// If a check throws, the flag keeps its earlier value, which is false on the first call.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}
		// With no enabled provider, nothing is subscribed, no timer starts and the callback is
		// never called.
		if (!gpsEnabled && !networkEnabled) {
			return false;
		}
		if (gpsEnabled) {
			// A minimum time and distance of 0 ask for updates as often as the provider can give
			// them.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}
		// Cancelling the old timer stops an earlier request's timeout from firing into this
		// request.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timeoutTask = new TimeoutTask();
		// 20000 ms is a 20-second wait for a fresh fix.
		timer.schedule(timeoutTask, 20000);
		return true;
	}

	// Without a fresh update in time, falls back to the newest last known location.
	class TimeoutTask extends TimerTask {
		/**
		 * This is captured at construction, right after the new Timer is assigned, so run() stops
		 * the timer that scheduled it even if a later request replaces the field.
		 */
		final Timer owner = timer;

		@Override
		public void run() {
			owner.cancel();
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
			Location lastLoc1 = null;
			if (gpsEnabled) {
				lastLoc1 = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			Location lastLoc2 = null;
			if (networkEnabled) {
				lastLoc2 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// The later getTime() wins, and on equal times the network fix is chosen. For example,
			// GPS at 1000 and network at 2000 delivers the network fix.
			if (lastLoc1 != null && lastLoc2 != null) {
                if (lastLoc1.getTime() > lastLoc2.getTime()) {
                    callback.onLocation(lastLoc1);
                } else {
                    callback.onLocation(lastLoc2);
                }
            } else if (lastLoc1 != null) {
                callback.onLocation(lastLoc1);
            } else if (lastLoc2 != null) {
                callback.onLocation(lastLoc2);
            } else {
				// Callers receive null when neither enabled provider has a last-known fix.
				callback.onLocation(null);
			}
		}
	}
}
