package com.sh.camera.fragments.gallery

import java.io.File

/**
 * One file in the gallery grid. The grid reports taps and long presses through the ClickCallback, and
 * in select mode a tap flips checked and reports it through the FileCheckInterface.
 */
abstract class BaseItem(private val file: File) {
    var selectMode = false
    var checked = false
    private var clickCallback: ClickCallback? = null
    private var fileCheckInterface: FileCheckInterface? = null

    fun getFile(): File = file

    fun setClickCallback(callback: ClickCallback) {
        clickCallback = callback
    }

    fun setFileCheckInterface(checkInterface: FileCheckInterface) {
        fileCheckInterface = checkInterface
    }

    fun click(isLongClick: Boolean) {
        clickCallback?.onClick(isLongClick, this)
    }

    fun toggleChecked() {
        checked = !checked
        fileCheckInterface?.onChecked(checked, this)
    }

    interface ClickCallback {
        fun onClick(isLongClick: Boolean, item: BaseItem)
    }

    interface FileCheckInterface {
        fun onChecked(isChecked: Boolean, item: BaseItem)
    }
}
