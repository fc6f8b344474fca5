/*
 * Keeps one boolean, whether Shorts are shown, in the "settings" preferences, false when never
 * set. The companion's showShorts is the single read, used here to set the switch and by
 * MainActivity at each resume.
 */
package com.zenlanix

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.Toolbar

/** Settings: whether the site's Shorts are shown (off by default). */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val switch = findViewById<Switch>(R.id.switchShowShorts)
        switch.isChecked = showShorts(this)
        // apply() writes asynchronously, so a resume that reads the value may come before the
        // write reaches disk, though the in-memory value already holds it.
        switch.setOnCheckedChangeListener { _, checked ->
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_SHOW_SHORTS, checked).apply()
        }
        // Tapping the row toggles the switch, which fires the listener above, so both the row and
        // the switch save the value.
        findViewById<View>(R.id.rowShowShorts).setOnClickListener { switch.toggle() }
    }

    companion object {
        private const val PREFS = "settings"
        private const val KEY_SHOW_SHORTS = "show_shorts"

        fun showShorts(context: Context): Boolean =
            context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_SHOW_SHORTS, false)
    }
}
