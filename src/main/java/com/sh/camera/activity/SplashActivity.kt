/*
 * Acts as the launch gate for the terms of use. If UIConfigManager reports the terms as accepted,
 * it opens the main screen right away and closes itself. Otherwise it shows the terms layout.
 * Accept stores true and then opens the main screen. Decline stores false and closes without
 * opening it.
 */
package com.sh.camera.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sh.camera.sharedprerence.UIConfigManager
import com.silence.hidden.camera.R

class SplashActivity : AppCompatActivity() {
    var handler: Handler = Handler(Looper.getMainLooper())
   
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        initView()
    }

    fun initView() {
        if (UIConfigManager.isTermsAccepted()) {
            //goto main activity
            findViewById<RelativeLayout>(R.id.terms_layout).setVisibility(View.GONE)
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            MainActivity.startMain(this)
            finish()
        } else {
            //show terms layout
            findViewById<RelativeLayout>(R.id.terms_layout).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.decline_tv).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Decline only records the refusal and closes; the main screen is never
                    // started on this path.
                    UIConfigManager.setTermsAccepted(false)
                    finish()
                }
            })
            findViewById<TextView>(R.id.accept_tv).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    UIConfigManager.setTermsAccepted(true)
                    MainActivity.startMain(this@SplashActivity)
                    finish()
                }
            })
        }
    }

    companion object {
        fun startSplash(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; an
            // Activity context starts it in its own task.
            if (context !is Activity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
