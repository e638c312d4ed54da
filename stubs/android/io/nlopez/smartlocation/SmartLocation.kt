// Stand-in for the SmartLocation library, which no reachable registry serves: starts the given
// provider with the given parameters and hands each fix to the listener.
package io.nlopez.smartlocation

import android.content.Context
import io.nlopez.smartlocation.location.config.LocationParams
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider

class SmartLocation private constructor(private val context: Context) {

    fun location(provider: LocationGooglePlayServicesProvider) = LocationControl(provider)

    inner class LocationControl(private val provider: LocationGooglePlayServicesProvider) {
        private var params = LocationParams.BEST_EFFORT

        fun config(params: LocationParams): LocationControl {
            this.params = params
            return this
        }

        fun start(listener: OnLocationUpdatedListener) {
            provider.start(context, listener, params)
        }
    }

    class Builder(private val context: Context) {
        fun build() = SmartLocation(context)
    }
}
