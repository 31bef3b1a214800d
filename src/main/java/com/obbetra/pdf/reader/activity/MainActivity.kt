/*
 * Main screen of a PDF reader: a navigation drawer on the toolbar, a two-page ViewPager kept in
 * step with a bottom navigation bar, and a press-back-twice exit. Preferences are read once at
 * creation into the shared companion flags. A preference listener marks grid-mode changes so that
 * onResume can broadcast a layout refresh. Tapping a file updates a stored counter and opens
 * ReadPDFActivity with that file.
 */
package com.obbetra.pdf.reader.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.adapter.MainFragmentAdapter
import com.obbetra.pdf.reader.fragment.AllFilesFragment
import com.obbetra.pdf.reader.fragment.RecentFileFragment
import com.obbetra.pdf.reader.interfaces.ItemClickListener
import com.obbetra.pdf.reader.model.BackList
import com.obbetra.pdf.reader.model.ItemPDFModel
import com.obbetra.pdf.reader.ulti.Action
import com.obbetra.pdf.reader.ulti.ConstantSPKey
import com.obbetra.pdf.reader.ulti.Utils
import kotlinx.android.synthetic.main.activity_main.*

@SuppressLint("WrongConstant")
class MainActivity : BaseActivity(), ItemClickListener {

	// These values live on the class, so every instance and any other class can reach them without
	// an activity reference; grid_mode and night_mode are loaded from preferences in
	// sharedPreferencesInit.
	companion object {
		var mColor = 0
		var isDestroy = true
		var grid_mode = false
		var night_mode = false
	}

	// Holds the bottom-bar item that onPageSelected last checked; it is null until the first page
	// change.
	var menuItem: MenuItem? = null
	// Counter stored under VALUE_A_V; onResume reloads it, so a value written to that key
	// elsewhere is picked up when the screen returns.
	var valueAV = 0
	private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
		when (item.itemId) {
			R.id.all_files -> viewPager.currentItem = 0
			R.id.recent_file -> viewPager.currentItem = 1
		}
		// Returning false keeps the bar from checking the tapped item itself; onPageSelected
		// checks it once the page changes.
		return@OnNavigationItemSelectedListener false
	}

	private lateinit var sharedPreferences: SharedPreferences
	lateinit var editor: SharedPreferences.Editor

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		// Must run before onResume and any item click, because both use the lateinit preference
		// fields set here.
		sharedPreferencesInit()
		navigationViewInit()

		// setupViewPager
		val adapter = MainFragmentAdapter(supportFragmentManager)
		adapter.addFragment(AllFilesFragment(), getString(R.string.title_tab_all_file))
		adapter.addFragment(RecentFileFragment(), getString(R.string.title_tab_recent_file))
		this.viewPager.adapter = adapter
		this.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrollStateChanged(state: Int) {
			}

			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
			}

			// Page index doubles as menu index, so the adapter's fragment order must match the
			// menu order. On the first change menuItem is null and item 0, checked by default, is
			// cleared; swiping to page 1 then checks item 1.
			override fun onPageSelected(position: Int) {
				if (menuItem != null) {
					menuItem!!.isChecked = true
				} else {
					bt_nav.menu.getItem(0).isChecked = false
				}
				bt_nav.menu.getItem(position).isChecked = true
				menuItem = bt_nav.menu.getItem(position)
			}
		})

		bt_nav.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
		showAdView()
	}

	var backPressCount = 0
	// An open drawer is closed first. Otherwise a press at 0 s shows a toast, and a second press
	// within 2000 ms sends the user to the home screen and finishes this activity.
	override fun onBackPressed() {
		if (drawer_layut.isDrawerOpen(Gravity.START)) {
			drawer_layut.closeDrawer(Gravity.START)
			return
		}
		backPressCount++
		if (backPressCount >= 2) {
			val intent = Intent(Intent.ACTION_MAIN)
			intent.addCategory(Intent.CATEGORY_HOME)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			startActivity(intent)
			finish()
		} else {
			Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show()
			// Handler() uses the calling thread's looper, the main thread here, so the reset runs
			// on the UI thread.
			Handler().postDelayed(Runnable {
				backPressCount = 0
			}, 2000)
		}

	}

	// Only counts while a network is connected. If BackList's fo flag is set, the counter is reset
	// to 3 and the flag is cleared; otherwise it goes up by one, for example from 3 to 4. Offline
	// taps leave it unchanged. The reader is opened in every case.
	override fun onItemClickListener(itemPDFModel: ItemPDFModel) {
		if (Utils.IsNetworkConnected(this@MainActivity)) {
			if (BackList.getInstance().fo == true) {
				valueAV = 3
				editor.putInt(ConstantSPKey.VALUE_A_V, valueAV)
				editor.apply()
				BackList.getInstance().fo = false
			} else {
				valueAV++
				editor.putInt(ConstantSPKey.VALUE_A_V, valueAV)
				editor.apply()
			}
		}
		val bundle = Bundle()
		// The model travels as a Serializable extra under INFO_PDF.
		bundle.putSerializable(ConstantSPKey.INFO_PDF, itemPDFModel)
		startActivity(Intent(this@MainActivity, ReadPDFActivity::class.java).putExtras(bundle))
	}

	private fun navigationViewInit() {
		/// init material designer navigation drawer
		setSupportActionBar(toolBar)

		val toggle = ActionBarDrawerToggle(
				this, drawer_layut, toolBar,
				R.string.nav_open, R.string.nav_close)
		toggle.drawerArrowDrawable.color = Color.WHITE
		drawer_layut.addDrawerListener(toggle)

		// Called after the listener is added so that the toolbar icon matches the drawer's current
		// state.
		toggle.syncState()

		nav_view.setNavigationItemSelectedListener { item ->
			when (item.itemId) {
				R.id.action_settings -> startActivity(Intent(this, SettingActivity::class.java))
				R.id.rate -> rateApp()
				R.id.share -> shareApp()
				R.id.tool_pdf -> startActivity(Intent(this, PDFToolsActivity::class.java))
			}
			drawer_layut.closeDrawer(Gravity.START)
			// Returning true shows the tapped drawer item as selected.
			true
		}
	}

	private fun privacyPolicy() {
		try {
			val uri = Uri.parse("https://files.example/policy.txt")
			val intent = Intent(Intent.ACTION_VIEW, uri)
			startActivity(intent)
		} catch (ex: Exception) {
			Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
		}
	}

	private fun dialogNotice() {
		val builder = AlertDialog.Builder(this@MainActivity)
		val view: View = LayoutInflater.from(this@MainActivity).inflate(R.layout.layout_notice, null)
		builder.setView(view)
		// The listener does nothing; the dialog closes itself when the button is pressed.
		builder.setNegativeButton("Done", object : DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface?, which: Int) {
			}
		})
		builder.create().show()
	}

	var isGridModeChanged = false
	private fun shareApp() {
		try {
			val s =System.currentTimeMillis()
			val shareIntent = Intent(Intent.ACTION_SEND)
			shareIntent.type = "text/plain"
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
			var sAux = "\nLet me recommend you this application\n\n"
			sAux = sAux + "https://play.google.com/store/apps/details?id=" + "io.pdftool.pdf.reader" + "\n\n"
			shareIntent.putExtra(Intent.EXTRA_TEXT, sAux)
			// The chooser is shown every time, even if the user has set a default app.
			startActivity(Intent.createChooser(shareIntent, "choose one"))
			Log.d("ststst", (System.currentTimeMillis()-s).toString())
		}catch (e: java.lang.Exception){
			e.printStackTrace()
		}

	}

	private fun moreApp(){
		rateApp()
	}

	private fun rateApp() {
		try {
			val uri = Uri.parse("market://details?id=io.pdftool.pdf.reader")
			startActivity(Intent(Intent.ACTION_VIEW, uri))
		} catch (e: ActivityNotFoundException) {
			// no store app installed, open the store page in a browser
			startActivity(Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=io.pdftool.pdf.reader")))
		}

	}

	private fun sharedPreferencesInit(){
		sharedPreferences = getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, Context.MODE_PRIVATE)
		editor = sharedPreferences.edit()
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
		grid_mode = sharedPreferences.getBoolean(ConstantSPKey.GRID_MODE, false)
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

		night_mode = sharedPreferences.getBoolean(ConstantSPKey.NIGHT_MODE, false)

	}

	override fun onResume() {
		super.onResume()
		valueAV = sharedPreferences.getInt(ConstantSPKey.VALUE_A_V, 0)
		if (isGridModeChanged){
			sendBroadcast(Intent(Action.ACTION_FRAG_LAYOUT))
			isGridModeChanged = false
		}
	}


	override fun onDestroy() {
		super.onDestroy()
		isDestroy = true
		Log.d("rttttt", "ac destroy")
	}

	// Kept as a field because SharedPreferences holds its listeners weakly, so a lambda passed
	// inline could be garbage-collected. Keys other than GRID_MODE are ignored.
	val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
		if (key== ConstantSPKey.GRID_MODE){
			isGridModeChanged = true
			grid_mode = sharedPreferences.getBoolean(ConstantSPKey.GRID_MODE, false)
		}
	}

	private fun showAdView(){
	}
	private fun advertising() {
	}
}
