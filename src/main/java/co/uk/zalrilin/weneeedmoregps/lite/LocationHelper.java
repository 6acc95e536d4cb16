package co.uk.zalrilin.weneeedmoregps.lite;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Returns a last known location from GPS or, only when GPS is off, from the network provider.
 */
public class LocationHelper {

	LocationManager locationManager;
	Location loc = null;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

	public Location getLocation(Main context) {

		if (locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// get enabled network providers.
		try {
			// An exception leaves the flag false, so that provider is treated as disabled.
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// if at least one provider is enabled then try get the last location.
		if (!gpsEnabled && !networkEnabled) {
			return null;
		} else {
			// GPS is preferred. The network listener is registered only when GPS is disabled.
			if (gpsEnabled) {
				try {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							locationListenerGps);
				} catch (Exception ex) {
				}
			} else if (networkEnabled) {
				try {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 0, 0,
							locationListenerNetwork);
				} catch (Exception ex) {
				}
			}

		}

		// GetLastLocation removes the listeners straight away, so the result is the cached last
		// known fix and may be null.
		return GetLastLocation();
	}

	// It tries to work out the most recent last known location.
	private Location GetLastLocation() {

		// remove the listeners
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);

		Location net_loc = null, gps_loc = null;
		if (gpsEnabled)
			gps_loc = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// otherwise use the network provider
		else if (networkEnabled)
			net_loc = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// if there are both values then use the latest one
		if (gps_loc != null && net_loc != null) {
			// The fix with the later timestamp wins.
			if (gps_loc.getTime() > net_loc.getTime()) {
				loc = gps_loc;
			} else {
				loc = net_loc;
			}

			return loc;
		}

		if (gps_loc != null) {
			loc = gps_loc;

			return loc;
		}
		if (net_loc != null) {
			loc = net_loc;

			return loc;
		}

		return null;
	}

	// LocationListeners. If the location changes, the listeners are removed.
	LocationListener locationListenerGps = new LocationListener() {
		// The first GPS fix is stored in loc and both listeners are dropped.
		public void onLocationChanged(Location location) {
			loc = location;
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	// If required, this method can be called to stop the updates if the
	// requestLocationUpdates() was used in requesting a location.
	public void stopLocationUpdates() {
		// Both listeners are removed, whichever one was registered.
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	}

}
