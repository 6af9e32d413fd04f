package com.sh.camera.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.silence.hidden.camera.R

// A short list of the guides that the home screen has no button for.
class MoreActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_activity)
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).setText(getString(R.string.home_more))
        findViewById<TextView>(R.id.more_widget_camera).setOnClickListener {
            WidgetGuideActivity.start(this)
        }
        findViewById<TextView>(R.id.more_icon_camera).setOnClickListener {
            IconGuideActivity.start(this)
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MoreActivity::class.java))
        }
    }
}
