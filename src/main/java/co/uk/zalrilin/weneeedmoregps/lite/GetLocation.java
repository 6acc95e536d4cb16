package co.uk.zalrilin.weneeedmoregps.lite;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.Time;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

//Gets the current location, used by the sendMessage() methods and Widget if automatic locations enabled. 
public class GetLocation extends TimerTask {

	Address address = new Address(Locale.UK);
	LocationManager locationManager;
	Location loc;
	Main main;

	public GetLocation(Main mainActivity) {
		main = mainActivity;
		locationManager = (LocationManager) mainActivity
				.getSystemService(Context.LOCATION_SERVICE);
		LocationHelper location = new LocationHelper();
		// The fix is taken once, here. Every later run of this task reuses it.
		loc = location.getLocation(main);
		location.stopLocationUpdates();
	}

	//Stores the coordinates of the location taken at this task's creation and uses Geocoder to get its address. If the address 
	//cannot be found or there is no location, the matching availability flag is cleared.
	public void run() {
		if (loc != null) {
			Geocoder geo = new Geocoder(main, Locale.UK);
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			String lat = Double.toString(latitude);
			String lon = Double.toString(longitude);

			// keep at most three decimal places
			main.coordinates = lat.substring(0, Math.min(lat.indexOf('.') + 4, lat.length())) + ", "
					+ lon.substring(0, Math.min(lon.indexOf('.') + 4, lon.length()));
			Main.locationAv = true;

			try {
				String streetAdd = "";
				String city = "";
				String county = "";
				String postCode = "";
				// Asks for up to 10 candidate addresses. Each field takes the longest value found
				// among them.
				List<Address> addresses = geo.getFromLocation(latitude,
						longitude, 10);

				for (Address address : addresses) {
					// cycles through all the addresses, however not all will be
					// returned for all fields. So this method finds the longest
					// address (if available).
					String streetAdd_ = address.getThoroughfare();
					if (streetAdd_ != null) {
						if ((streetAdd_.length() > streetAdd.length())
								|| streetAdd.equals("")) {
							streetAdd = streetAdd_;
						}
					}
					String city_ = address.getLocality();
					if (city_ != null) {
						if ((city_.length() > city.length()) || city == null) {
							city = city_;
						}
					}
					String county_ = address.getAdminArea();
					if (county_ != null) {
						if ((county_.length() > county.length())
								|| county == null) {
							county = county_;
						}
					}
					String postCode_ = address.getPostalCode();
					if (postCode_ != null) {
						if ((postCode_.length() > postCode.length())
								|| postCode == null) {
							postCode = postCode_;
						}
					}

				}

				// A field stays "" if no candidate supplied it. Slots 0 to 3 follow Street, City,
				// County and Postcode.
				main.address[0] = streetAdd;
				main.address[1] = city;
				main.address[2] = county;
				main.address[3] = postCode;
				Main.addressAv = true;
			} catch (IOException e) {
				Main.addressAv = false;
			}

		} else {

			Main.locationAv = false;
		}
		// The time is stamped on every run, whether or not a location was found.
		Time now = new Time();
		now.setToNow();
		Main.lastLocationTime = now;
	}

}
