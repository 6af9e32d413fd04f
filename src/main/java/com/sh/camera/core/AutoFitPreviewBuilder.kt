package com.sh.camera.core

import android.view.TextureView
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig

object AutoFitPreviewBuilder {
    /** Makes the preview use case and shows its output on viewFinder. */
    fun build(config: PreviewConfig, viewFinder: TextureView): Preview =
        Preview(config).apply {
            setOnPreviewOutputUpdateListener { viewFinder.surfaceTexture = it }
        }
}
