// Stand-in for Glide (com.bumptech.glide.Glide, RequestManager, RequestBuilder):
// with(context).load(file or bitmap).into(imageView) shows the picture at once, decoding a file on the
// calling thread.
package com.bumptech.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File

class Glide {
    companion object {
        @JvmStatic
        fun with(context: Context): RequestManager = RequestManager()
    }
}

class RequestManager {
    fun load(file: File?): RequestBuilder = RequestBuilder { file?.let { BitmapFactory.decodeFile(it.path) } }

    fun load(bitmap: Bitmap?): RequestBuilder = RequestBuilder { bitmap }
}

class RequestBuilder(private val source: () -> Bitmap?) {
    fun into(view: ImageView) {
        view.setImageBitmap(source())
    }
}
