/*
 * Hosts the four settings pages in a ViewPager with a sliding tab strip. onCreate sets the layout
 * and action bar, then initView attaches SettingsAdapter and the tab strip to the pager.
 * initFragments then builds the fragment list and moves the pager to the page named by the
 * "defaultpage" extra. The adapter indexes mFragmentList, pageTitles and PAGE_COUNT by the same
 * position, so their order and sizes have to agree. The companion start function is the entry
 * point that supplies that extra.
 */
package com.sh.camera.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.sh.camera.MyApplication
import com.sh.camera.view.SlidingTabLayout
import com.silence.hidden.camera.R

class SettingsActivity : AppCompatActivity() {

    /**
     * The four fragments are created once per activity in initFragments and are held both here
     * and, in page order, in mFragmentList.
     */
    private lateinit var generalSettings: GeneralSettings
    private lateinit var videoSetting: VideoSettingsFragment
    private lateinit var photoSettings: PhotoSettingsFragment
    private lateinit var voiceSettings: VoiceSettingsFragment

    private lateinit var mFragmentList: MutableList<Fragment>

    private val TAG = "SettingsActivity"

    private var mPager: ViewPager? = null
    /**
     * This count must match the sizes of mFragmentList and pageTitles, because getItem and
     * getPageTitle index both by position.
     */
    val PAGE_COUNT = 4
    /**
     * Titles are resolved when the activity object is constructed, through the application
     * instance rather than this activity, in the same order as mFragmentList.
     */
    private val pageTitles =
        arrayOf(
            MyApplication.getInstance().getString(R.string.common_settings),
            MyApplication.getInstance().getString(R.string.video_settings),
            MyApplication.getInstance().getString(R.string.photo_settings),
            MyApplication.getInstance().getString(R.string.desktop_voice)
        )

    private fun initFragments() {
        mFragmentList = ArrayList()
        generalSettings = GeneralSettings()
        videoSetting = VideoSettingsFragment()
        photoSettings = PhotoSettingsFragment()
        voiceSettings = VoiceSettingsFragment()
        fragmentManager.beginTransaction().commit()
        mFragmentList.add(generalSettings)
        mFragmentList.add(videoSetting)
        mFragmentList.add(photoSettings)
        mFragmentList.add(voiceSettings)

        // A missing extra gives 0, so the general page opens.
        val defaultPage: Int
        if (intent != null) {
            defaultPage = intent.getIntExtra("defaultpage", 0)
        } else {
            defaultPage = 0
        }
        mPager?.currentItem = defaultPage
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(getString(R.string.settings_title))
    }

    fun initView() {
        mPager = findViewById<ViewPager>(R.id.settings_view_pager)
        mPager?.adapter = SettingsAdapter(supportFragmentManager)

        val slidingTabLayout = findViewById<SlidingTabLayout>(R.id.sliding_tab_layout)
        slidingTabLayout.setDistributeEvenly(true)
        slidingTabLayout.setViewPager(mPager)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_main)
        setupActionBar()
        initView()
        initFragments()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The action bar's up button closes this activity, and the item still passes to super.
        if (android.R.id.home == id) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for that
     * position, and the pages come from mFragmentList rather than being created here.
     */
    private inner class SettingsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }


        override fun getCount(): Int {
            return PAGE_COUNT
        }

        override fun getPageTitle(position: Int): CharSequence {
            return pageTitles[position]
        }
    }

    companion object {

        /**
         * index selects the opening tab in pageTitles order.
         */
        fun start(context: Context, index: Int) {
            // The index travels as the "defaultpage" extra that initFragments reads. For example,
            // 2 opens the photo settings page.
            val intent = Intent(context, SettingsActivity::class.java)
            intent.putExtra("defaultpage", index)
            context.startActivity(intent)
        }
    }
}
