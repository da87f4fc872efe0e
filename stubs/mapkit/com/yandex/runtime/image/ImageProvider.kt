// Stand-in for the map kit runtime's images (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.runtime.image

import android.graphics.Bitmap

class ImageProvider private constructor(val image: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap) = ImageProvider(bitmap)
    }
}
