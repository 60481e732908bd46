/*
 * Keeps one process-wide best location fix in static fields, shared by getLocation and the
 * listener and guarded by the tracker's lock. getLocation reads the last known fix from the best
 * enabled coarse provider and keeps it if isFirstLocationBetter says so. If that fix is missing or
 * the best one is at least two minutes old, it registers the listener on the main looper. The
 * listener stores a better fix and then unregisters itself. The caller gets the current best
 * latitude and longitude, which may come from an earlier call.
 */
package com.pelromex.receipts.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps track of the best known device location, requesting a single update when the last known one is stale.
 *
 */
public class LocationTracker {
	
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	static Location mCurrentBestLocation;
	static Location mLastLocationReturned;
	private static LocationTracker mInstance;
	/**
	 * Set lazily by the first getLocation call, which must run before the listener can remove
	 * itself through it.
	 */
	private static LocationManager mLocationManager;

	LocationListener mLocationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}

		public void onLocationChanged(Location location) {
			synchronized (LocationTracker.this) {
				if (isFirstLocationBetter(location, mCurrentBestLocation)) {
					mCurrentBestLocation = location;
				}
				// Removing the listener after its first callback makes each request a one-shot
				// update, whether or not the new fix was kept.
				mLocationManager.removeUpdates(this);
			}
		}
	};

	private LocationTracker() {}

	public static LocationTracker getInstance() {
		if( mInstance == null ){ mInstance = new LocationTracker(); }
		return mInstance;
	}

	public static Location getLastLocationReturned() {
		return mLastLocationReturned;
	}

	/**
	 * Any fix beats none. A fix more than two minutes newer always wins and one more than two
	 * minutes older always loses; otherwise accuracy decides, where a smaller radius is better.
	 * For example, a fix 30 s newer with accuracy 50 against 20 has delta 30: it is less accurate
	 * but not by more than 200, so it is kept only if it comes from the same provider.
	 */
	protected boolean isFirstLocationBetter(Location location, Location currentBestLocation) {

		boolean keepLocation = false;

		if (currentBestLocation == null) {
			keepLocation = true;
		} else {
			final long timeDelta = location.getTime() - currentBestLocation.getTime();
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				keepLocation = true;
			} else if (isSignificantlyOlder) {
				keepLocation = false;
			} else {

				// The int cast truncates, so accuracies of 10.4 and 10.0 give delta 0 and count as
				// equally accurate.
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				final boolean isFromSameProvider =
						isSameProvider(location.getProvider(),
								currentBestLocation.getProvider());

				if (isMoreAccurate) {
					keepLocation = true;
				} else if (isNewer && !isLessAccurate) {
					keepLocation = true;
				} else if (isNewer
						&& !isSignificantlyLessAccurate && isFromSameProvider) {
					keepLocation = true;
				}
			}
		}
		return keepLocation;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public Bundle getLocation(Context ctx) {
		Bundle bundleOut = null;
		if( mLocationManager == null ){
			mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		if (mLocationManager != null) {
			Location location = mLocationManager.getLastKnownLocation(getProviderName(ctx));
			synchronized (this) {
				boolean requestLocationUpdates = true;
				if (location != null && isFirstLocationBetter(location, mCurrentBestLocation)) {
					mCurrentBestLocation = location;
				}
				// If there is no last known fix, updates are always requested. Otherwise
				// mCurrentBestLocation is non-null here, either already set or just assigned.
				if (location != null &&  System.currentTimeMillis() - mCurrentBestLocation.getTime()	< TWO_MINUTES)
					requestLocationUpdates = false;
				// The main looper delivers the callback on the main thread even when getLocation
				// is called from a thread without a looper.
				if (requestLocationUpdates)	mLocationManager.requestLocationUpdates(getProviderName(ctx), 0, 0, mLocationListener, Looper.getMainLooper());
				
				if (mCurrentBestLocation != null) {
					bundleOut = new Bundle();
					bundleOut.putDouble("latitude", mCurrentBestLocation.getLatitude());
					bundleOut.putDouble("longitude", mCurrentBestLocation.getLongitude());
					mLastLocationReturned = mCurrentBestLocation;
				}
			}
		}
		return bundleOut;
	}
	
	private String getProviderName(Context ctx) {
		LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		locationCriteria.setAltitudeRequired(false);
		locationCriteria.setBearingRequired(false);
		locationCriteria.setCostAllowed(true);
		locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		// Only enabled providers are considered, so this returns null when none match.
		return manager.getBestProvider(locationCriteria, true);
	}

	public boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String providerName = getProviderName(context);
		return ( manager != null && providerName != null && manager.isProviderEnabled(providerName) );
	}

}
