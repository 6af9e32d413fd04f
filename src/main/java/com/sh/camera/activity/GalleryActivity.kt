package com.sh.camera.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sh.camera.fragments.gallery.FileListFragment
import com.silence.hidden.camera.R

class GalleryActivity : AppCompatActivity() {
    private val fileListFragment = FileListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        supportFragmentManager.beginTransaction().replace(R.id.container, fileListFragment).commit()
    }

    // The list closes its photo view or select mode first and finishes the activity last.
    override fun onBackPressed() {
        fileListFragment.onback()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, GalleryActivity::class.java))
        }
    }
}
