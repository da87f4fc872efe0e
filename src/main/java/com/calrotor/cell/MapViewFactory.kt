/*
 * Hands back the one existing map view for any context, ignoring the context argument.
 */
package com.calrotor.cell

import android.content.Context
import com.yandex.mapkit.mapview.MapView

class MapViewFactory(private val mapView: MapView) : (Context) -> MapView {
    override fun invoke(context: Context): MapView = mapView
}
