/*
 * Runs the app's main screen. On creation it checks the connection and the device language. It
 * then either starts location updates or asks for location permission, and in parallel it requests
 * advices. Each location fix is resolved to a city, and each city result triggers a request for
 * today's influence model. The download tasks report back through the DownloadResultInterface
 * callbacks, which redraw the screen, and the progress overlay is hidden only after both the
 * influence and advice flags are set. A failure reported for SERVER_URL is sent again with the
 * extra true argument. Any other failure either substitutes a fixed city or shows an error dialog.
 * current_mode decides whether the prediction button, back icon and system back request today's or
 * tomorrow's influence.
 */
package ru.evrerex.rakhmanov.meteo

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.config.LocationParams
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider

import java.util.Locale
import java.util.NoSuchElementException

/**
 * Passes itself to every download task as the result listener, so all network results and errors
 * come back through the override methods at the end of the class.
 */
class MainActivity : AppCompatActivity(), DownloadResultInterface {
    private val LOG_TAG: String = "Meteo [MainActivity]"

    /**
     * Stays 0.0 until a location fix or city model arrives, so an influence request made before
     * that sends "0.0" for both coordinates.
     */
    private var current_latitude: Double = 0.0
    private var current_longitude: Double = 0.0
    /**
     * Picks the updateUI branch and the mode used when an influence request is retried after an
     * error.
     */
    private var current_mode: Int = MODE_TODAY // 1 for today, 2 for tomorrow
    /**
     * Together with advices_loaded, this is read only by tryToFinishLoading. Neither flag is set
     * back to false in this class, so after the first full load every later influence callback
     * hides the overlay at once.
     */
    private var influence_loaded: Boolean = false
    private var advices_loaded: Boolean = false
    /**
     * Replaced by the Locale language in onCreate only when the device is online, and passed to
     * the advice and city requests.
     */
    private var language: String = LANGUAGE_ENGLISH

    /**
     * Assigned only in onAdvicesDownloaded. The handlers that read it are guarded only by
     * advices_available.
     */
    private lateinit var all_advices: Array<AdviceModel>
    /**
     * -1 matches no array index, so the first random pick in onAdvicesDownloaded is always
     * accepted.
     */
    private var current_advice: Int = -1
    /**
     * Set to false only when the downloaded advice array is empty. The advice handlers and mode
     * switches then skip every advice access.
     */
    private var advices_available: Boolean = true

    /**
     * Holds the summary of the last influence model received. It is compared against the
     * INFLUENCE_SUMMARY_* constants by the influence card and the share dialog.
     */
    private var current_influence: Int = 0
    /**
     * Assigned together with current_influence in onInfluenceModelDownloaded. It is read only by
     * the influence card click handler.
     */
    private lateinit var current_influence_model: InfluenceModel

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Kept so onDestroy can stop updates. It stays null when location was never started, for
     * example after a permission denial.
     */
    private var locationProvider: LocationGooglePlayServicesProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Logs a fixed analytics event on every creation of the activity, before the connectivity
        // check.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "test-id")
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "test item")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

        Log.i(LOG_TAG, "onCreate: Checking internet connection...")
        // When offline, the method returns after showing the dialog. No click listeners are
        // attached and no alarms are scheduled in that case.
        if (isInternetConnected(this)) {
            Log.i(LOG_TAG, "onCreate: Defining language...")
            language = Locale.getDefault().language
            Log.i(LOG_TAG, "onCreate: Done: $language")
            Log.i(LOG_TAG, "onCreate: Done. Checking locations permissions...")
            // When permission is missing, the location chain continues in
            // onRequestPermissionsResult after the user answers the request.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "onCreate: Ok. Executing location dependent code")
                locationDependentCode()
            } else {
                Log.e(LOG_TAG, "onCreate: Permission not granted! Sending request")
                requestLocationPermission(this)
            }
            Log.i(LOG_TAG, "onCreate: Requesting advices for language: en")
            // The advices request goes out with the device language whether or not permission was
            // granted, so the advice and location chains run at the same time.
            LoadAdvicesTask(language, this).execute()
        } else {
            Log.e(LOG_TAG, "onCreate: Internet is not connected! Can't work without the internet")
            val dialog = unexpectedErrorDialog(this)
            dialog.show()
            return
        }

        // Switches the screen to tomorrow. It shows the overlay and resets the status bar to the
        // default colour until updateUI applies the summary colour. It then requests tomorrow's
        // influence for the stored coordinates.
        findViewById<Button>(R.id.prediction_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "prediction_button#onClick: Prediction button clicked")
                current_mode = MODE_TOMORROW
                Log.i(LOG_TAG, "prediction_button#onClick: Updating UI...")
                findViewById<ConstraintLayout>(R.id.progress_overlay_layout).visibility = View.VISIBLE
                findViewById<Button>(R.id.prediction_button).visibility = View.GONE
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = getColor(R.color.colorPrimaryDefault)
                if (advices_available) {
                    Log.i(LOG_TAG, "prediction_button#onClick: Done. Updating advice...")
                    // This picks any index and does not update current_advice, so the same advice
                    // may come up again, and the next-advice handlers still compare against the
                    // earlier index.
                    val advice_index = all_advices.indices.random()
                    updateAdviceUI(all_advices[advice_index])
                }
                Log.i(LOG_TAG, "prediction_button#onClick: Done. Requesting influence model for tomorrow")
                RequestInfluenceTask(
                    current_latitude.toString(),
                    current_longitude.toString(),
                    MODE_TOMORROW,
                    this@MainActivity
                ).execute()
                
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "prediction_button")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Prediction button")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })

        // Mirrors the prediction button for today. The prediction button is not shown again here;
        // updateUI's MODE_TODAY branch makes it visible once the model arrives.
        findViewById<ImageView>(R.id.back_icon).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "back_icon#onClick: Back button clicked")
                current_mode = MODE_TODAY
                Log.i(LOG_TAG, "back_button#onClick: Updating UI...")
                findViewById<ConstraintLayout>(R.id.progress_overlay_layout).visibility = View.VISIBLE
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = getColor(R.color.colorPrimaryDefault)
                if (advices_available) {
                    Log.i(LOG_TAG, "prediction_button#onClick: Done. Updating advice...")
                    val advice_index = all_advices.indices.random()
                    updateAdviceUI(all_advices[advice_index])
                }
                Log.i(LOG_TAG, "back_button#onClick: Done. Requesting influence model for today")
                RequestInfluenceTask(
                    current_latitude.toString(),
                    current_longitude.toString(),
                    MODE_TODAY,
                    this@MainActivity
                ).execute()

                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "back_icon")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Back to today forecast button")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })

        // Opens SettingsActivity on top of this screen. Nothing here is refreshed when the user
        // returns.
        findViewById<ImageView>(R.id.menu_icon).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "menu_icon#onClick: Menu button clicked")
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
        })

        // Shows a random advice different from the current one. With three advices and
        // current_advice 1, the loop keeps drawing until it gets 0 or 2.
        findViewById<TextView>(R.id.advice_action).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "advice_action#onClick: Next advice button clicked " +
                        "Updating advices...")
                if (!advices_available) {
                    Log.e(LOG_TAG, "advice_action#onClick: No advice available")
                    return
                }
                var random_index: Int = current_advice
                // A single advice can't be replaced by a different one
                while (random_index == current_advice && all_advices.size > 1) random_index = all_advices.indices.random()
                current_advice = random_index
                updateAdviceUI(all_advices[random_index])
                Log.i(LOG_TAG, "advice_action#onClick: Done!")

                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "advice_action")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Next advice button")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })
        // Repeats the next-advice behaviour for taps on the whole advice frame, with its own
        // analytics item id.
        findViewById<ConstraintLayout>(R.id.advice).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "advice#onClick: Next advice button clicked " +
                        "Updating advices...")
                if (!advices_available) {
                    Log.e(LOG_TAG, "advice#onClick: No advice available")
                    return
                }
                var random_index: Int = current_advice
                // A single advice can't be replaced by a different one
                while (random_index == current_advice && all_advices.size > 1) random_index = all_advices.indices.random()
                current_advice = random_index
                updateAdviceUI(all_advices[random_index])
                Log.i(LOG_TAG, "advice#onClick: Done!")
                
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "advice_frame")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Advice frame")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })

        // Opens the influence dialog only when the last summary is not NONE. The dialog's positive
        // button is coloured strong or weak to match the summary.
        findViewById<ConstraintLayout>(R.id.influence_card_frame).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                Log.i(LOG_TAG, "influence_card_frame#onClick: Got click on influence card. Showing dialog")
                if (current_influence != INFLUENCE_SUMMARY_NONE) {
                    val btn_color = if (current_influence == INFLUENCE_SUMMARY_STRONG) getColor(R.color.colorPrimaryStrong)
                    else getColor(R.color.colorPrimaryWeak)
                    val dialog = influenceDialog(current_influence_model, this@MainActivity)
                    // The colour is applied in onShow because AlertDialog.getButton returns the
                    // button only after the dialog has been shown.
                    dialog.setOnShowListener(object: DialogInterface.OnShowListener {
                        override fun onShow(di: DialogInterface?) {
                            val dialog_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            dialog_button.setTextColor(btn_color)
                        }
                    })
                    dialog.show()
                }
                
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "influence_card_frame")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Influence card ")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })

        // Shares today's text built from the most recently loaded summary.
        findViewById<ImageView>(R.id.today_share_icon).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                showShareDialog(MODE_TODAY)
                
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "today_share_icon")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share for today")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })
        // Shares tomorrow's text. It uses the same current_influence as the today icon, whichever
        // mode that summary was loaded for.
        findViewById<ImageView>(R.id.tomorrow_share_icon).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                showShareDialog(MODE_TOMORROW)
                
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "tomorrow_share_icon")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share for tomorrow")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        })

        // Both notification alarms are scheduled before saveAlarmSet stores the flag, so later
        // creations skip scheduling once the flag is saved.
        if (!loadAlarmSet(this)) {
            setNotificationsAlarmService(MODE_TODAY, this)
            setNotificationsAlarmService(MODE_TOMORROW, this)
            saveAlarmSet(this)
        }

    }

    override fun onDestroy() {
        // Location updates last until the activity is destroyed.
        locationProvider?.stop()
        super.onDestroy()
    }

    /**
     * The text is chosen by the mode argument and the last loaded summary. For example, mode
     * MODE_TOMORROW with a WEAK summary gives tomorrow_share_text_weak. An unknown mode or summary
     * leaves the message empty, so only the link text is shared.
     */
    private fun showShareDialog(mode: Int) {
        var message: String = ""
        if (mode == MODE_TODAY) {
            when (current_influence) {
                INFLUENCE_SUMMARY_NONE -> message = getString(R.string.today_share_text_none)
                INFLUENCE_SUMMARY_WEAK -> message = getString(R.string.today_share_text_weak)
                INFLUENCE_SUMMARY_STRONG -> message = getString(R.string.today_share_text_strong)
            }
        }
        else if (mode == MODE_TOMORROW) {
            when (current_influence) {
                INFLUENCE_SUMMARY_NONE -> message = getString(R.string.tomorrow_share_text_none)
                INFLUENCE_SUMMARY_WEAK -> message = getString(R.string.tomorrow_share_text_weak)
                INFLUENCE_SUMMARY_STRONG -> message = getString(R.string.tomorrow_share_text_strong)
            }
        }
        // The link string is always added after a blank line, even when no summary text was
        // chosen.
        message = "$message\n\n${getString(R.string.share_text_link)}"

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }

        // Passing null as the chooser title leaves the system chooser without a custom heading.
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Starts location updates through the Google Play Services provider, with a settings check and
     * BEST_EFFORT accuracy. The provider is stored so onDestroy can stop it.
     */
    private fun locationDependentCode() {
        Log.i(LOG_TAG, "locationDependedCode: Defining smartLocation library")
        val provider: LocationGooglePlayServicesProvider = LocationGooglePlayServicesProvider()
        provider.setCheckLocationSettings(true)
        locationProvider = provider

        val smartLocation: SmartLocation = SmartLocation.Builder(this).build()
        smartLocation.location(provider)
            .config(LocationParams.BEST_EFFORT)
            .start(
                object : OnLocationUpdatedListener {
                    // Called for each location update. Every call stores the raw coordinates and
                    // starts a new city request, and each city result then starts a new influence
                    // request for today.
                    override fun onLocationUpdated(location: Location) {
                        Log.i(LOG_TAG, "locationDependedCode: Location received")
                        Log.d(
                            LOG_TAG,
                            "locationDependedCode: Location details: ${location.latitude} ${location.longitude}"
                        )
                        current_latitude = location.latitude
                        current_longitude = location.longitude
                        Log.i(
                            LOG_TAG,
                            "locationDependedCode: Requesting current city with current location"
                        )
                        RequestCurrentCityTask(
                            location.latitude.toString(),
                            location.longitude.toString(),
                            language,
                            this@MainActivity
                        ).execute()
                    }
                }
            )
    }

    /**
     * Applies the colours, drawables and description for the model's summary, then switches the
     * today or tomorrow elements by current_mode.
     */
    private fun updateUI(influenceModel: InfluenceModel) {
        Log.i(LOG_TAG, "updateUI: Updating UI...")
        Log.d(LOG_TAG, "updateUI: Influence summary: " + influenceModel.summary)
        Log.i(LOG_TAG, "updateUI: Setting colors")
        // The defaults repeat the STRONG values, so a summary matching none of the three constants
        // is drawn as strong.
        var status_bar: Int = getColor(R.color.colorPrimaryStrong)
        var influence_frame: Drawable? = getDrawable(R.drawable.sh_influence_frame_strong) // Drawables
        var prediction_button: Drawable? = getDrawable(R.drawable.sh_prediction_button_strong)
        var influence_image: Drawable? = getDrawable(R.drawable.ic_headache_strong)
        var influence_description: String = getString(R.string.influence_description_strong)
        when (influenceModel.summary) {
            INFLUENCE_SUMMARY_STRONG -> {
                status_bar = getColor(R.color.colorPrimaryStrong)
                influence_frame = getDrawable(R.drawable.sh_influence_frame_strong)
                prediction_button = getDrawable(R.drawable.sh_prediction_button_strong)
                influence_image = getDrawable(R.drawable.ic_headache_strong)
                influence_description = getString(R.string.influence_description_strong)
            }
            INFLUENCE_SUMMARY_WEAK -> {
                status_bar = getColor(R.color.colorPrimaryWeak)
                influence_frame = getDrawable(R.drawable.sh_influence_frame_weak)
                prediction_button = getDrawable(R.drawable.sh_prediction_button_weak)
                influence_image = getDrawable(R.drawable.ic_headache_weak)
                influence_description = getString(R.string.influence_description_weak)
            }
            INFLUENCE_SUMMARY_NONE -> {
                status_bar = getColor(R.color.colorPrimaryNone)
                influence_frame = getDrawable(R.drawable.sh_influence_frame_none)
                prediction_button = getDrawable(R.drawable.sh_prediction_button_none)
                influence_image = getDrawable(R.drawable.ic_headache_none)
                influence_description = getString(R.string.influence_description_none)
            }
        }

        Log.i(LOG_TAG, "updateUI: Updating elements")
        // Setting system colors
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar colour also tints the advice action text and the visible action bar
        // below.
        window.statusBarColor = status_bar

        // Frames
        findViewById<ConstraintLayout>(R.id.influence_frame).background = influence_frame
        findViewById<Button>(R.id.prediction_button).background = prediction_button

        // Text
        findViewById<TextView>(R.id.advice_action).setTextColor(status_bar)
        findViewById<ImageView>(R.id.influence_image).setImageDrawable(influence_image)
        findViewById<TextView>(R.id.influence_description).text = influence_description

        Log.i(LOG_TAG, "updateUI: Switching today/tomorrow elements")
        Log.d(LOG_TAG, "updateUI: Current today/tomorrow mode: " + current_mode)
        // Tomorrow mode hides the prediction button with INVISIBLE rather than GONE, so its layout
        // space is kept. The today branch makes it visible again.
        when (current_mode) {
            MODE_TODAY -> {
                findViewById<TextView>(R.id.timestamp_text).text =
                    getString(R.string.today_timestamp_text)
                findViewById<ConstraintLayout>(R.id.today_action_bar).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.tomorrow_action_bar).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.today_action_bar).setBackgroundColor(status_bar)
                findViewById<Button>(R.id.prediction_button).visibility = View.VISIBLE
            }
            MODE_TOMORROW -> {
                findViewById<TextView>(R.id.timestamp_text).text =
                    getString(R.string.tomorrow_timestamp_text)
                findViewById<Button>(R.id.prediction_button).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.tomorrow_action_bar).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.today_action_bar).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.tomorrow_action_bar).setBackgroundColor(status_bar)
            }
            else -> {
                Log.e(LOG_TAG, "updateUI: Unknown current mode: " + current_mode)
            }
        }
        Log.i(LOG_TAG, "updateUI: Done")
    }

    /**
     * Joins the title and content with a space and applies a light sans-serif typeface to the
     * title only. A title "Drink" of length 5 gets a span from 0 to 5, and the content from index
     * 6 keeps the view's typeface.
     */
    private fun updateAdviceUI(adviceModel: AdviceModel) {
        Log.i(LOG_TAG, "updateAdviceUI: Updating UI for advice...")
        var advice_string = "${adviceModel.title} ${adviceModel.content}"
        var sb: SpannableStringBuilder = SpannableStringBuilder(advice_string)

        val titleSpan: TypefaceSpan = TypefaceSpan("sans-serif-light")
        sb.setSpan(titleSpan, 0, adviceModel.title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        Log.i(LOG_TAG, "updateAdviceUI: Setting elements")
        findViewById<TextView>(R.id.advice_content).text = sb
        Log.i(LOG_TAG, "updateAdviceUI: Done")
    }

    private fun updateCityUI(cityModel: CityModel) {
        Log.i(LOG_TAG, "updateCityUI: Updating UI for current city...")
        Log.i(LOG_TAG, "updateCityUI: Setting elements")
        findViewById<TextView>(R.id.city_text).text = cityModel.name
        Log.i(LOG_TAG, "updateCityUI: Done")
    }

    /**
     * Called from both the influence and advice callbacks, so the overlay is hidden when the
     * second of the two results arrives, whichever comes first.
     */
    private fun tryToFinishLoading() {
        Log.i(LOG_TAG, "tryToFinishLoading: Checking if everything is loaded...")
        if (influence_loaded && advices_loaded) {
            Log.i(LOG_TAG, "tryToFinishLoading: Everything is done. Disabling progress bar")
            findViewById<ConstraintLayout>(R.id.progress_overlay_layout).visibility = View.GONE
        }
        else
            Log.i(LOG_TAG, "tryToFinishLoading: Something is still loading")
    }

    /**
     * Redraws the screen first and then stores the summary and model, so the influence card and
     * share dialog afterwards read the new values.
     */
    override fun onInfluenceModelDownloaded(influenceModel: InfluenceModel) {
        Log.i(LOG_TAG, "onInfluenceModelDownloaded: Influence model downloaded successfully")
        updateUI(influenceModel)
        influence_loaded = true
        current_influence = influenceModel.summary
        current_influence_model = influenceModel
        tryToFinishLoading()
    }

    /**
     * Stores the array and picks a random index that differs from current_advice.
     */
    override fun onAdvicesDownloaded(advices: Array<AdviceModel>) {
        Log.i(LOG_TAG, "onAdvicesDownloaded: Advices downloaded successfully")
        all_advices = advices
        Log.i(LOG_TAG, "onAdvicesDownloaded: Defining advice to display...")
        try {
            var new_advice: Int = current_advice
            // On an empty array, indices.random throws NoSuchElementException, which the catch
            // below handles.
            while (new_advice == current_advice) new_advice = all_advices.indices.random()
            current_advice = new_advice
        } catch (e: NoSuchElementException) {
            // An empty advice list still counts as loaded, so the overlay can close without
            // advices. The advice views are hidden and advices_available blocks later advice
            // access.
            Log.e(LOG_TAG, "onAdviceDownloaded: Can't define advice to display. Seems there is no advices downloaded from server. Got NoSuchElement exception", e)
            Log.i(LOG_TAG, "onAdviceDownloaded: Disabling advices from UI...")
            findViewById<TextView>(R.id.advice_section_title).visibility = View.GONE
            findViewById<TextView>(R.id.advice_content).visibility = View.GONE
            Log.i(LOG_TAG, "onAdviceDownloaded: Done")
            advices_available = false
            advices_loaded = true
            tryToFinishLoading()
            return
        }
        Log.i(LOG_TAG, "onAdvicesDownloaded: Done. Will display " + current_advice + " advice")
        // advices is the same array just stored in all_advices, so current_advice is a valid index
        // here.
        updateAdviceUI(advices[current_advice])
        advices_loaded = true
        tryToFinishLoading()
    }

    /**
     * Every failure is sent to Crashlytics first.
     */
    override fun onDownloadError(requestException: RequestException) {
        Log.e(LOG_TAG, "onDownloadError: Failed to download! (Error code: ${requestException.code})")
        Log.e(LOG_TAG, "onDownloadError: Error says: ${requestException.message}")
        Log.e(LOG_TAG, "onDownloadError: Logging Exception")
        Crashlytics.logException(requestException)
        // When the failure came from SERVER_URL, the same kind of request is reissued with the
        // extra true argument. A failure for any other model type in this branch does nothing
        // further.
        if (requestException.server == SERVER_URL) {
            Log.w(LOG_TAG, "onDownloadError: Error occurred while loading from primary server. Trying fallback one")
            when (requestException.model_type) {
                MODEL_TYPE_ADVICE -> {
                    LoadAdvicesTask(language, this, true).execute()
                }
                MODEL_TYPE_CURRENT_CITY -> {
                    RequestCurrentCityTask(
                        current_latitude.toString(),
                        current_longitude.toString(),
                        language,
                        this,
                        true
                    ).execute()
                }
                MODEL_TYPE_INFLUENCE -> {
                    // The retried influence request uses current_mode, so a failure on the
                    // tomorrow screen retries tomorrow.
                    RequestInfluenceTask(
                        current_latitude.toString(),
                        current_longitude.toString(),
                        current_mode,
                        this,
                        true
                    ).execute()
                }
            }
        }
        else {
            // A city failure outside SERVER_URL is replaced by a fixed city in the device
            // language, with coordinates "55.76" and "37.62". It passes through
            // onCurrentCityModelDownloaded, so today's influence is still requested.
            if (requestException.model_type == MODEL_TYPE_CURRENT_CITY) {
                Log.e(LOG_TAG, "onDownloadError: Failed to receive information about current city with both primary and fallback servers. Using Moscow...")
                val offline_city = if (language == LANGUAGE_RUSSIAN) "Москва" else "Moscow"
                onCurrentCityModelDownloaded(
                    CityModel(
                        offline_city,
                        "55.76",
                        "37.62"
                    )
                )
            }
            else {
                // Advice and influence failures outside SERVER_URL end in the error dialog without
                // setting any loaded flag.
                Log.w(LOG_TAG, "onDownloadError: Showing error dialog")
                val dialog = unexpectedErrorDialog(this)
                dialog.show()
            }
        }

    }

    override fun onCurrentCityModelDownloaded(cityModel: CityModel) {
        Log.i(LOG_TAG, "onCurrentCityModelDownloaded: City Model downloaded successfully")
        Log.i(LOG_TAG, "onCurrentCityModelDownloaded: Setting global vars")
        current_latitude = cityModel.latitude.toDouble()
        current_longitude = cityModel.longitude.toDouble()
        Log.i(LOG_TAG, "onCurrentCityModelDownloaded: Requesting Influence Model for today")
        // Always requests MODE_TODAY here, whatever current_mode holds.
        RequestInfluenceTask(current_latitude.toString(), current_longitude.toString(), MODE_TODAY, this).execute()
        Log.i(LOG_TAG, "onCurrentCityModelDownloaded: Saving latitude and longitude")
        // Saves the coordinates as the strings received, before the city name is shown.
        saveLatLng(cityModel.latitude, cityModel.longitude, this)
        updateCityUI(cityModel)
    }

    /**
     * Only REQUEST_LOCATION_PERMISSION_CODE is handled; any other request code falls through
     * silently.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.i(LOG_TAG, "onRequestPermissionsResult: Got result")
        when (requestCode) {
            REQUEST_LOCATION_PERMISSION_CODE -> {
                // An empty result array, as when the request is interrupted, is treated the same
                // as a denial.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(LOG_TAG, "Permission granted. Executing location depending code")
                    // permission was granted, yay! Do the
                    // locations-related task
                    locationDependentCode()
                } else {
                    Log.e(LOG_TAG, "onRequestPermissionsResult: Location permission denied! Setting default location (Moscow)")
                    Log.i(LOG_TAG, "onRequestPermissionsResult: Imitating city loaded task result")
                    // A denial behaves like a loaded city with fixed coordinates, using the
                    // English name regardless of language, so the influence request still runs.
                    onCurrentCityModelDownloaded(
                        CityModel(
                            "Moscow",
                            "55.76",
                            "37.62"
                        )
                    )
                }
                return
            }
        }
    }

    /**
     * On the tomorrow screen, back returns to today the same way the back icon does, minus the
     * analytics event. On the today screen it performs the default back action. Any other mode
     * value ignores the press.
     */
    override fun onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed: Got pressing back button in mode " + current_mode)
        when (current_mode) {
            MODE_TOMORROW -> {
                Log.i(LOG_TAG, "onBackPressed: On forecast screen. Displaying today's one")
                current_mode = MODE_TODAY
                Log.i(LOG_TAG, "onBackPressed: Updating UI...")
                findViewById<ConstraintLayout>(R.id.progress_overlay_layout).visibility = View.VISIBLE
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = getColor(R.color.colorPrimaryDefault)
                if (advices_available) {
                    Log.i(LOG_TAG, "onBackPressed: Done. Updating advice...")
                    val advice_index = all_advices.indices.random()
                    updateAdviceUI(all_advices[advice_index])
                }
                Log.i(LOG_TAG, "onBackPressed: Done. Requesting influence model for today")
                RequestInfluenceTask(
                    current_latitude.toString(),
                    current_longitude.toString(),
                    MODE_TODAY,
                    this
                ).execute()
            }
            MODE_TODAY -> {
                Log.i(LOG_TAG, "onBackPressed: On today screen. Finishing app")
                super.onBackPressed()
            }
        }
    }
}
