/*
 * Shows the app's settings screen, with an activity that hosts a preference fragment. The fragment
 * loads its preferences from an XML resource and handles clicks on the help and license entries
 * itself: help opens an email app and license shows a credits dialog. The activity only sets up
 * the fragment and makes the action bar's up arrow act like back.
 */
package ru.evrerex.rakhmanov.meteo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * This activity is a handler for requests to display settings window
 *
 * @see [PreferenceFragmentCompat]
 */
class SettingsActivity : AppCompatActivity() {
    // Log tag is kept within 23 characters
    private val LOG_TAG = "Meteo [SettingsActivit]"

    /**
     * The fragment is both the settings screen and the click listener for its two clickable
     * preferences.
     */
    class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener {

        private val LOG_TAG = "Meteo [SettingsFragmen]"

        /**
         * Returns true for any key, even one matching neither branch, so every click counts as
         * handled.
         */
        override fun onPreferenceClick(preference: Preference?): Boolean {
            Log.i(LOG_TAG, "onPreferenceClick: Got click on some preference")
            // Find out which preference has been clicked and perform
            //   corresponding action
            when(preference!!.key) {
                // Keys are compared against string resources, so these values must match the keys
                // used in the settings XML.
                getString(R.string.settings_help_key) -> {
                    Log.i(
                        LOG_TAG,
                        "onPreferenceClick: User clicked on Help preference. " +
                        "Displaying email intent"
                    )
                    // Display email menu
                    val intent = Intent(Intent.ACTION_SENDTO)
                    // ACTION_SENDTO with a mailto URI offers only apps that handle email
                    // addresses.
                    intent.data = Uri.parse("mailto:support@app.example")
                    startActivity(intent)
                }
                getString(R.string.settings_license_key) -> {
                    Log.i(
                        LOG_TAG,
                        "onPreferenceClick: User clicked on Credits preference. " +
                                "Displaying credits dialog"
                    )
                    // Display credits dialog
                    creditsDialog(activity!!).show()
                }
            }
            // Report that click is processed
            return true
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The preferences must be loaded before findPreference, or the lookups return null and
            // the safe calls below register no listener.
            setPreferencesFromResource(R.xml.settings_screen, rootKey)
            // Handle clicks on the preferences
            findPreference<Preference>(getString(R.string.settings_help_key))
                ?.onPreferenceClickListener = this
            findPreference<Preference>(getString(R.string.settings_license_key))
                ?.onPreferenceClickListener = this
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(LOG_TAG, "onCreate: Initializing...")
        setContentView(R.layout.settings_activity)
        // The fragment is placed in the settings container from the layout, so setContentView must
        // run first.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        // Configure action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Log.i(LOG_TAG, "onCreate: Done")
    }

    /**
     * Only the up arrow is handled here, and all other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle there only back button press
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        Log.i(LOG_TAG, "onOptionsItemSelected: Got back button pressing. Returning to the " +
                "previous screen")
        // The up arrow goes back to the previous screen, the same as the back button.
        onBackPressed()
        return true
    }

}
