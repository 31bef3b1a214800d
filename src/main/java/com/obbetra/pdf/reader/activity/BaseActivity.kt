/*
 * Base activity that sets a dark or light theme in onCreate from the NIGHT_MODE preference and
 * colors the status bar to match. onCreate records which mode it applied. onResume compares that
 * mode with the stored preference and recreates the activity when the setting has changed since,
 * for example in another screen. The outcome is written to the shared isRecreate flag.
 */
package com.obbetra.pdf.reader.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obbetra.pdf.reader.R
import com.obbetra.pdf.reader.ulti.ConstantSPKey

open class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * The flag is shared by every activity in the process, and each onResume overwrites it:
         * true if that resume triggered a recreate, false otherwise.
         */
        var isRecreate: Boolean = false
    }

    private lateinit var sharedPref: SharedPreferences
    /**
     * This holds the mode the activity was themed with, and onResume compares the stored
     * preference against it.
     */
    var currentTheme: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // sharedPref is lateinit, so it has to be assigned here before setAppTheme, onResume or
        // setTransparentSatusbar read it.
        sharedPref = getSharedPreferences(ConstantSPKey.ACTIVITY_SETTING_KEY, Context.MODE_PRIVATE)
        currentTheme = sharedPref.getBoolean(ConstantSPKey.NIGHT_MODE, false)

        setAppTheme(currentTheme)
    }

    override fun onResume() {
        super.onResume()
        val nightMode = sharedPref.getBoolean(ConstantSPKey.NIGHT_MODE, false)
        if (currentTheme != nightMode) {
            isRecreate = true
            recreate()
        } else {
            isRecreate = false
        }
    }

    private fun setAppTheme(currentTheme: Boolean) {
        setTransparentSatusbar()
        if (currentTheme) {
            this.setTheme(R.style.AppTheme_Dark_NoActionBar)
        } else {
            this.setTheme(R.style.AppTheme_Normal_NoActionBar)
        }
    }


    /**
     * This reads the preference again instead of using currentTheme. Below API 21 it leaves the
     * status bar unchanged.
     */
    fun setTransparentSatusbar() {
        if (!sharedPref.getBoolean(ConstantSPKey.NIGHT_MODE, false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = this.window
                window.statusBarColor = this.resources.getColor(R.color.colorPrimary)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = this.window
                window.statusBarColor = this.resources.getColor(R.color.colorPrimaryDarkMod)
            }
        }
    }


}
