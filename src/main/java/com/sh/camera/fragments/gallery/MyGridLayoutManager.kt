package com.sh.camera.fragments.gallery

import androidx.recyclerview.widget.GridLayoutManager

class MyGridLayoutManager(spanCount: Int, orientation: Int) : GridLayoutManager(null, spanCount, orientation, false)
