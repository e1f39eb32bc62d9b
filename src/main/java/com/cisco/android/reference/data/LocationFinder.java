package com.cisco.android.reference.data;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationFinder
{
	private static Location _lastKnownLocation = null;
	private static boolean _updatesRequested = false;

	public static Location getLastKnownLocation()
	{
		return _lastKnownLocation;
	}
	
	/**
	 * Registers for updates once, while no location is known; after that, later calls do
	 * nothing.
	 */
	public static void getLocation(Context context)
	{
		if (null == _lastKnownLocation && !_updatesRequested)
		{
			LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
			// Any enabled provider will do, no specific criteria are required
			String bestProvider = lm.getBestProvider( new Criteria(), true );
	
			if (null != bestProvider)
			{
				// This can be null when the provider has no stored fix; the one listener below
				// brings the next.
				_lastKnownLocation = lm.getLastKnownLocation(bestProvider);
				_updatesRequested = true;
				lm.requestLocationUpdates(bestProvider, 1800000, 1000, new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{
						_lastKnownLocation = location;
					}


					@Override
					public void onProviderDisabled(String provider)
					{
					}

					@Override
					public void onProviderEnabled(String provider)
					{
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{
					}
				}, Looper.myLooper()); // Updates at most every 30 minutes or 1000 meters.
			}
		}
	}
}
