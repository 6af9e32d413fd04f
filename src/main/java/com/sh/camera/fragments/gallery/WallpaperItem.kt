package com.sh.camera.fragments.gallery

import java.io.File

class WallpaperItem(file: File) : BaseItem(file)
