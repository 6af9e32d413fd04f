package com.sh.camera.fragments

import android.Manifest
import android.os.Build

/** The runtime permissions that the camera, video and voice jobs need (MainFragment asks for them). */
fun requiredPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    } else {
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/** Upper-case extensions, matching CameraUtils' PHOTO, VIDEO and VOICE extensions. */
fun imageExtensions(): List<String> = listOf("JPG")

fun videoExtensions(): List<String> = listOf("MP4")

fun audioExtensions(): List<String> = listOf("M4A")
