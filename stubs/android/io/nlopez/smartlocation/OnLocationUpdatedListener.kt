// Stand-in for the SmartLocation library, which no reachable registry serves.
package io.nlopez.smartlocation

import android.location.Location

interface OnLocationUpdatedListener {
    fun onLocationUpdated(location: Location)
}
