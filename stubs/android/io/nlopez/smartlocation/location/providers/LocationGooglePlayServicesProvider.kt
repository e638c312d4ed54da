// Stand-in for the SmartLocation library's Play Services provider, which no reachable registry
// serves: fixes come from Android's LocationManager, through the network provider that coarse
// location permits.
package io.nlopez.smartlocation.location.providers

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.location.config.LocationParams

class LocationGooglePlayServicesProvider {
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null

    // Play Services' dialog that asks to turn location on has no counterpart here.
    fun setCheckLocationSettings(checkLocationSettings: Boolean) {}

    @SuppressLint("MissingPermission")
    fun start(context: Context, listener: OnLocationUpdatedListener, params: LocationParams) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener = LocationListener { listener.onLocationUpdated(it) }
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, params.interval, params.distance,
            locationListener, Looper.getMainLooper()
        )
        this.locationManager = locationManager
        this.locationListener = locationListener
    }

    fun stop() {
        locationListener?.let { locationManager?.removeUpdates(it) }
    }
}
