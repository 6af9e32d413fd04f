package com.sh.camera.fragments.gallery

import java.io.File

class AudioItem(file: File) : BaseItem(file)
