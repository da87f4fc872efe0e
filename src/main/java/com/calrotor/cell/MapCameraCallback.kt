/*
 * Camera-move callback that ignores the completion result and does nothing.
 */
package com.calrotor.cell

import com.yandex.mapkit.map.Map

object MapCameraCallback : Map.CameraCallback {
    override fun onMoveFinished(completed: Boolean) {}
}
