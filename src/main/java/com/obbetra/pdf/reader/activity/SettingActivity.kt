/*
 * Shows a settings screen whose five switches mirror boolean flags in a private SharedPreferences
 * file, plus an about section and an email contact row. onCreate loads each flag into its switch
 * first and only then attaches the listeners, so restoring values never triggers a write. After
 * that, every toggle writes its key back through one shared editor. The night-mode switch also
 * rebuilds the activity, and the about and email rows call introView and sendEmail.
 */
package com.obbetra.pdf.reader.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.model.NightModeModel
import com.obbetra.pdf.reader.ulti.ConstantSPKey

import java.util.ArrayList

class SettingActivity : BaseActivity() {
    private var actionBar: ActionBar? = null

    var mColor = 0
    /**
     * Filled only by getListColor, which appends to it rather than replacing its contents.
     */
    var lstColor =ArrayList<NightModeModel>()
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Created once in onCreate and reused by every listener; each apply persists whatever has been
     * put on it so far.
     */
    lateinit var editor: SharedPreferences.Editor
    var nmode: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById(R.id.tb_setting))
        //Init view
        findViewById<Toolbar>(R.id.tb_setting).setTitle(getText(R.string.settings_title))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        sharedPreferences =
            getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        // Read saved night mode
        nmode = sharedPreferences.getBoolean(ConstantSPKey.NIGHT_MODE, false)


        // Missing keys default to false, so on first launch all five switches start unchecked.
        findViewById<SwitchCompat>(R.id.switch_grid_mode).isChecked =
            sharedPreferences.getBoolean(ConstantSPKey.GRID_MODE, false)
        findViewById<SwitchCompat>(R.id.switch_swipe_mode).isChecked =
            sharedPreferences.getBoolean(ConstantSPKey.SWIPE_MODE, false)
        findViewById<SwitchCompat>(R.id.switch_night_mode).isChecked = nmode
        findViewById<SwitchCompat>(R.id.switch_scroll_mode).isChecked =
            sharedPreferences.getBoolean(ConstantSPKey.HORIZONTAL_SCROLL_MODE, false)
        findViewById<SwitchCompat>(R.id.switch_zoom_mode).isChecked =
            sharedPreferences.getBoolean(ConstantSPKey.HIDE_ZOOM_MODE, false)
        findViewById<SwitchCompat>(R.id.switch_grid_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                editor.putBoolean(ConstantSPKey.GRID_MODE, isChecked)
                editor.apply()
            }

        })

        findViewById<SwitchCompat>(R.id.switch_night_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                editor.putBoolean(ConstantSPKey.NIGHT_MODE, isChecked)
                editor.apply()
                nmode = isChecked
                // apply() updates the in-memory preferences at once, so the recreated activity
                // reads the new value even before the disk write ends.
                recreate()
            }
        })
        findViewById<SwitchCompat>(R.id.switch_swipe_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                editor.putBoolean(ConstantSPKey.SWIPE_MODE, isChecked)
                editor.apply()
            }
        })
        findViewById<SwitchCompat>(R.id.switch_scroll_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                editor.putBoolean(ConstantSPKey.HORIZONTAL_SCROLL_MODE, isChecked)
                editor.apply()
            }
        })
        findViewById<SwitchCompat>(R.id.switch_zoom_mode).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                editor.putBoolean(ConstantSPKey.HIDE_ZOOM_MODE, isChecked)
                editor.apply()
            }

        })


        findViewById<TextView>(R.id.intro).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                introView()
            }

        })
        findViewById<TextView>(R.id.email).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendEmail()
            }

        })
    }

    /**
     * Each call appends four entries with ids 0 to 3, so calling it twice leaves eight entries
     * with duplicates.
     */
    private fun getListColor() {
        lstColor.add(NightModeModel("DarkSlateGray",0))
        lstColor.add(NightModeModel("DarkSlateBlue",1))
        lstColor.add(NightModeModel("RosyBrown",2))
        lstColor.add(NightModeModel("Gray",3))

    }
    private fun introView(){
        // Both rows are shown only when both are GONE; any other mix, such as version visible and
        // email GONE, falls to the else branch and hides both, so the next tap shows both.
        if(findViewById<TextView>(R.id.version).visibility==View.GONE&&findViewById<TextView>(R.id.email).visibility==View.GONE){
            findViewById<TextView>(R.id.version).visibility= View.VISIBLE
            findViewById<TextView>(R.id.email).visibility = View.VISIBLE
        }
        else{
            findViewById<TextView>(R.id.version).visibility= View.GONE
            findViewById<TextView>(R.id.email).visibility = View.GONE
        }

    }
    private fun sendEmail() {
        try {
            // fromParts builds a mailto URI from the address string resource, and ACTION_SENDTO
            // with it targets email apps.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.email), null))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            intent.putExtra(Intent.EXTRA_TEXT, "\n" + "Message content...")
            // Any exception from building or starting the chooser is caught and only printed, so a
            // failure leaves the screen unchanged.
            startActivity(Intent.createChooser(intent, "Choose one"))
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.finish()
        }
        return true
    }

}
