package com.sh.camera.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

object ImageUtils {
    /** The picture in file, or null when the file is not a picture. */
    fun decode(file: File): Bitmap? = BitmapFactory.decodeFile(file.path)

    /** Scales bitmap so that its longer side is maxSide, keeping the aspect ratio. */
    fun scale(bitmap: Bitmap, maxSide: Int): Bitmap {
        val ratio = maxSide.toFloat() / max(bitmap.width, bitmap.height)
        val width = max(1, (bitmap.width * ratio).roundToInt())
        val height = max(1, (bitmap.height * ratio).roundToInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
