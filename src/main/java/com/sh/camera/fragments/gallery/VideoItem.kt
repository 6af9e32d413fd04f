package com.sh.camera.fragments.gallery

import java.io.File

class VideoItem(file: File) : BaseItem(file)
