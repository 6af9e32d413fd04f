package com.sh.camera.core

import android.media.Image
import com.sh.camera.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a JPEG [Image] into [file] and closes the image.
 */
class ImageSaver(private val image: Image, private val file: File) {

    fun saveImage() {
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            FileOutputStream(file).use { it.write(bytes) }
        } catch (e: IOException) {
            Logger.e("ImageSaver", e.toString())
        } finally {
            image.close()
        }
    }
}
