// Stand-in for the SmartLocation library, which no reachable registry serves: how often and how
// far apart fixes are asked for.
package io.nlopez.smartlocation.location.config

class LocationParams(val interval: Long, val distance: Float) {
    companion object {
        @JvmField
        val BEST_EFFORT = LocationParams(2500, 150f)
    }
}
