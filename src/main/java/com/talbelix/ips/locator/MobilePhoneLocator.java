/*
 * Reads the device's last known location from the Android location service, preferring the GPS
 * provider and falling back to the network provider. A separate method queries telephony cell
 * details.
 */
package com.talbelix.ips.locator;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.List;

public class MobilePhoneLocator {

	private Context context;
	private LocationManager locationManager;
	private String locationProvider;
	
	public MobilePhoneLocator(Context context) {
		this.context = context;
	}
	
	public void getCellInfo() {
		try {
			TelephonyManager telephoneyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			telephoneyManager.getNetworkType();
			telephoneyManager.getCellLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Location getLocation() {
		
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		// The argument true limits the list to enabled providers.
		List<String> providers = locationManager.getProviders(true);
		
		// prefer GPS, fall back to the network provider
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;
		} else {
			if (!providers.contains(LocationManager.NETWORK_PROVIDER)) {
				// Neither provider is enabled, so there is no location to return.
				return null;
			}
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		// This can still be null when the chosen provider has no cached fix.
		return locationManager.getLastKnownLocation(locationProvider);
	}
}
