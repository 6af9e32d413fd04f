package com.sh.camera.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sh.camera.fragments.CameraFragment
import com.silence.hidden.camera.R

class CameraActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, CameraFragment()).commit()
        }
    }

    override fun onBackPressed() {
        (fragmentManager.findFragmentById(R.id.container) as CameraFragment).onback()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, CameraActivity::class.java))
        }
    }
}
