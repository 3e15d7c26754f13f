package com.lorranex.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Decodes the image file at [path], subsampled by a power of two so that neither side is much
 * larger than [maxSidePx]; a large photo is never loaded at full size. Null when the file is not a
 * readable image.
 */
fun decodeSampledBitmap(path: String, maxSidePx: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSidePx) sampleSize *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
}
