/*
 * Lets the user pick a service location and checks whether service is offered there before the
 * booking flow goes on. Once the map is ready, initLocation fetches a latitude, longitude and zip
 * over HTTP, moves the camera and checks that zip. The user can also pick an address from the
 * Places autocomplete overlay; onActivityResult breaks the result into an address line and a
 * postal code and checks that code. Each check goes through checkForServiceAvailableInZip, which
 * calls Api.getPricingForZip. The result either reveals the content with currentZipCode set, or
 * opens NotYetAvailableActivity, whose result comes back through onActivityResult.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputLayout
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.consumer.R
import com.drarolia.consumer.ReviewActivity
import com.drarolia.consumer.membership.UiActivity

import kotlin.concurrent.thread

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import retrofit.RetrofitError

import java.io.IOException

class ZipViewActivity : UiActivity() {
    /**
     * Address line built from the last autocomplete place. While it is set, a successful check
     * shows it in the field instead of the bare zip. It is cleared when a zip comes back from
     * NotYetAvailableActivity.
     */
    var currentAddressFromAutocomplete: String? = null
    /**
     * Postal code of the last autocomplete place. It is overwritten only when a place has a postal
     * code, so a place without one keeps the earlier value. The confirm button compares it with
     * currentZipCode.
     */
    var currentZipFromAutocomplete: String? = null
    /**
     * Zip that last passed the availability check; only the success branch of
     * checkForServiceAvailableInZip writes it.
     */
    var currentZipCode: String? = null
    /**
     * Last passed zip, saved before a new check starts; apiError writes it back into the field.
     */
    var prevZipCode: String? = null
    /**
     * Stays null until getMapAsync delivers a map, so camera moves asked for before then are
     * skipped through the safe calls.
     */
    var map: GoogleMap? = null

    /**
     * When true, initLocation uses a fixed position and zip instead of the values in the location
     * response; the setter is private, so only this class can change it.
     */
    var USE_TEST_COORDS = false
        private set
    /**
     * When true, onCreate makes the zip field unable to take typing and opens autocomplete when
     * the field is tapped.
     */
    val USE_AUTOCOMPLETE = true

    var stretchAvailable = false

    var addressLineFromAutocomplete: String = ""

    /**
     * onActivityResult relies on ADDRESS_COMPONENTS, which it dereferences with !!, and on LAT_LNG
     * for the camera, so neither field can be dropped from this list.
     */
    private fun startAutocomplete() {
        val fields = listOf(
            com.google.android.libraries.places.api.model.Place.Field.ID,
            com.google.android.libraries.places.api.model.Place.Field.NAME,
            com.google.android.libraries.places.api.model.Place.Field.ADDRESS_COMPONENTS,
            com.google.android.libraries.places.api.model.Place.Field.LAT_LNG
        )
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(this)
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }


    /**
     * Reports the confirm button to UiActivity as this screen's call-to-action view.
     */
    override fun getCtaId(): Int = R.id.confirm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_zip_view)
        // Hides the top container until a zip has been checked or the location lookup fails; both
        // of those paths call showContent(true).
        showContent(false)

        // The MapView must receive onCreate before getMapAsync is called.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).getMapAsync {
            if (it != null) {
                map = it
                // The MapView is resumed only after the map arrives, and the device location
                // lookup starts then. The zip argument passed to initLocation is not read there.
                findViewById<MapView>(R.id.mapView).onResume()
                initLocation(null, true)
            }
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        applyValidator(R.id.zip, R.id.zipLayout, NON_EMPTY_VALIDATOR)
        // Example: after 10001 passes a check, picking a place with postal code 10001 lets confirm
        // advance. A place with 10002 is checked first. Without autocomplete, the field text must
        // equal currentZipCode.
        findViewById<Button>(R.id.confirm).setOnClickListener {
            // If the address has not been pulled from autocomplete, continue on if the zipcode hasn't changed
            if (!Strings.isNullOrEmpty(currentZipCode) &&
                ((currentZipFromAutocomplete == null && findViewById<EditText>(R.id.zip).text.toString() == currentZipCode) ||
                currentZipFromAutocomplete == currentZipCode)) {
                BookingFlowProcessTracker.nextStep(this, Events.CONTINUE)
            } else {
                // Keeps the last passed zip so that apiError can restore it if the new check
                // fails.
                if (!Strings.isNullOrEmpty(currentZipCode)) {
                    prevZipCode = currentZipCode
                }

                // A zip from autocomplete takes priority over the raw field text, which may hold a
                // full address line.
                checkForServiceAvailableInZip(currentZipFromAutocomplete ?: findViewById<EditText>(R.id.zip).text.toString())
            }
        }

        if (USE_AUTOCOMPLETE) {
            // A null keyListener blocks keyboard input but the field still gets clicks, so only
            // autocomplete fills it.
            findViewById<EditText>(R.id.zip).keyListener = null // prevent typing
            findViewById<EditText>(R.id.zip).setOnClickListener {
                startAutocomplete()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the screen becomes visible, so returning from a later step clears the
        // stretch flag and restarts the tracker at AUTO_CAPTURE_LOCATION.
        BookingFlowProcessTracker.setBookingStretch(false)

        // reset current state
        BookingFlowProcessTracker.setCurrentState(State.AUTO_CAPTURE_LOCATION)
    }

    fun showProgressIndicator(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = if (show) View.VISIBLE else View.GONE
    }
    fun showContent(show: Boolean) {
        findViewById<RelativeLayout>(R.id.topContainer).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A zip chosen in NotYetAvailableActivity replaces the autocomplete state. This lets a
        // successful check show the plain zip instead of an older address.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_ZIP_FROM_UNAVAILABLE_ACTIVITY_CODE) {
            val zip = data?.getStringExtra(NotYetAvailableActivity.ZIP)
            if (zip != null) {
                currentAddressFromAutocomplete = null
                currentZipFromAutocomplete = null
                checkForServiceAvailableInZip(zip)
                findViewById<EditText>(R.id.zip).setText(zip)
                findViewById<TextInputLayout>(R.id.zipLayout).error = ""
            }
        }

        // Cancelling NotYetAvailableActivity closes this screen as well.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == SELECT_ZIP_FROM_UNAVAILABLE_ACTIVITY_CODE) {
            finish()
        }

        if (resultCode == Activity.RESULT_OK && requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val place = Autocomplete.getPlaceFromIntent(data!!)
                var streetNumber: String? = null
                var streetName: String? = null
                var locality: String? = null
                var postalCode: String? = null
                var state: String? = null

                // Throws if the place has no address components.
                val addressComponentsList = place.addressComponents!!.asList()

                // The first type of each component alone decides its role, and shortName is the
                // value used.
                for (i in 0 until addressComponentsList.size) {
                    val compo = addressComponentsList[i]
                    val value = compo.shortName
                    if (compo.types.size > 0) {
                        when (compo.types[0]) {
                            "street_number" -> streetNumber = value
                            "route" -> streetName = value
                            "locality" -> locality = value
                            "sublocality_level_1" -> {
                                // A sublocality is only a fallback; a locality component that
                                // comes later still overwrites it.
                                if (locality == null) {
                                    locality = value
                                }
                            }
                            "postal_code" -> postalCode = value
                            "administrative_area_level_1" -> state = value
                        }
                    }
                }
                // The place goes to the tracker only when it has a street number, meaning it
                // resolved to a street-level address.
                if (!Strings.isNullOrEmpty(streetNumber)) {
                    BookingFlowProcessTracker.setPlaceFromZipViewActivityAutocomplete(place)
                }

                // Example: components "12", "Main St", "Springfield", "12345" and "IL" give "12
                // Main St Springfield 12345 IL", with spaces added only between parts that are
                // present.
                var fullAddress = ""
                if (streetNumber != null) {
                    fullAddress += streetNumber
                }
                if (streetName!= null) {
                    if (fullAddress.isNotEmpty()) {
                        fullAddress += " "
                    }
                    fullAddress += streetName
                }
                if (locality != null) {
                    if (fullAddress.isNotEmpty()) {
                        fullAddress += " "
                    }
                    fullAddress += locality
                }
                if (postalCode != null) {
                    currentZipFromAutocomplete = postalCode
                    if (fullAddress.isNotEmpty()) {
                        fullAddress += " "
                    }
                    fullAddress += postalCode
                }
                if (state != null) {
                    if (fullAddress.isNotEmpty()) {
                        fullAddress += " "
                    }
                    fullAddress += state
                }
                currentAddressFromAutocomplete = fullAddress
                addressLineFromAutocomplete = fullAddress
                findViewById<EditText>(R.id.zip).setText(fullAddress)
                // A check runs only when the place has a postal code; otherwise the field shows
                // the address and nothing else changes.
                postalCode?.let { checkForServiceAvailableInZip(it) }
                place.latLng?.let {
                    // Moves the camera without changing the zoom.
                    map?.moveCamera(CameraUpdateFactory.newLatLng(it))
                }
            }
        }
    }

    /**
     * Returns true when it has dealt with a location_suspended error itself, and false when
     * neither errors nor extended_errors carry one. Structured extended_errors data comes first
     * and opens NotYetAvailableActivity in temporarily-unavailable mode. If that data is missing
     * or has the wrong type, the cast throws, the exception is swallowed, and the plain errors
     * entry is tried next. The plain entry leads to a dialog instead.
     */
    fun handleLocationSuspendedError(message: Message): Boolean {
        message.errors?.let { errors ->
            message.extended_errors?.let { extendedErrors ->
                try {
                    // An absent key yields null, and casting null to a non-null Map throws, so
                    // control goes to the catch.
                    val locationSuspendedData = extendedErrors.get("location_suspended") as Map<*, *>
                    val title = locationSuspendedData.get("title") as String?
                    val description = locationSuspendedData.get("description") as String?
                    val url = locationSuspendedData.get("url") as String?

                    val navIntent = Intent(this, NotYetAvailableActivity::class.java)
                    navIntent.putExtra(NotYetAvailableActivity.IS_TEMPORARILY_UNAVAILABLE, true)
                    navIntent.putExtra(NotYetAvailableActivity.TEMPORARILY_UNAVAILABLE_TITLE, title)
                    navIntent.putExtra(NotYetAvailableActivity.TEMPORARILY_UNAVAILABLE_DESCRIPTION, description)
                    navIntent.putExtra(NotYetAvailableActivity.TEMPORARILY_UNAVAILABLE_URL, url)
                    startActivityForResult(navIntent, SELECT_ZIP_FROM_UNAVAILABLE_ACTIVITY_CODE)
                    return true
                } catch (e: Exception) {}
            }

            if (errors.containsKey("location_suspended")) {
                ReviewActivity.showDialog("Temporarily Unavailable", "Services are temporarily unavailable in your area due to ${errors["location_suspended"] as String?}. Please try again later.")
                return true
            }
        }
        return false
    }

    /**
     * Shows progress and hides the content while the pricing request is in flight; the response
     * decides what becomes visible again.
     */
    fun checkForServiceAvailableInZip(zip: String) {
        showProgressIndicator(true)
        showContent(false)

        Api.getPricingForZip(zip, object : ApiHandler(this) {
            override fun isSimpleRequest(): Boolean {
                return true
            }

            override fun response(response: com.drarolia.api.Response?, responseBody: String?) {
                // When the zip is not served, the content stays hidden while
                // NotYetAvailableActivity is shown; its result is handled in onActivityResult.
                if (!isZeelAvailable(responseBody)) {
                    val navIntent = Intent(this@ZipViewActivity, NotYetAvailableActivity::class.java)
                    navIntent.putExtra(NotYetAvailableActivity.ZIP, zip)
                    startActivityForResult(navIntent, SELECT_ZIP_FROM_UNAVAILABLE_ACTIVITY_CODE)
                } else {
                    responseBody?.let {
                        // The stretch flag in the tracker changes only when the body is non-null.
                        BookingFlowProcessTracker.setStretchAvailable(isStretchAvailable(it))
                    }
                    currentZipCode = zip
                    findViewById<EditText>(R.id.zip).setText(currentAddressFromAutocomplete ?: zip)
                    findViewById<TextInputLayout>(R.id.zipLayout).error = null
                    showContent(true)
                }
            }

            override fun apiError(message: Message?, response: retrofit.client.Response?) {
                // When the suspended error is handled, the generic error handling is skipped and
                // the content stays hidden.
                if (handleLocationSuspendedError(message!!)) return

                super.apiError(message, response)

                // Puts the last passed zip back into the field so that it matches currentZipCode
                // again.
                prevZipCode?.let {
                    findViewById<EditText>(R.id.zip).setText(it)
                }

                showContent(true)
            }

            override fun onError(error: RetrofitError?) {
                super.onError(error)
            }

            override fun onFinished() {
                super.onFinished()
                // Hides the progress indicator when the request finishes.
                showProgressIndicator(false)
            }
        })
    }

    /**
     * Returns true only when response.pricing_preview.pricing.standard is an object. A missing
     * level makes optJSONObject return null, and the next call then throws. That exception, or one
     * from a null or malformed body, is caught and gives false. Example:
     * {"response":{"pricing_preview":{"pricing":{"standard":{}}}}} gives true.
     */
    fun isZeelAvailable(responseBody: String?): Boolean {
        try {
            val pricing = JSONObject(responseBody).optJSONObject("response")
                .optJSONObject("pricing_preview")
                .optJSONObject("pricing")
                .optJSONObject("standard")
            return pricing != null
        } catch (e: Exception) { }

        return false
    }

    /**
     * Returns true if the pricing object has either the key standard_stretch or the key
     * standard_strech; a missing level throws and gives false.
     */
    fun isStretchAvailable(responseBody: String): Boolean {
        try {
            val pricing = JSONObject(responseBody).optJSONObject("response")
                .optJSONObject("pricing_preview")
                .optJSONObject("pricing")
            return pricing.has("standard_stretch") || pricing.has("standard_strech")
        } catch (e: Exception) { }

        return false
    }

    /**
     * The zip parameter is not read. With fetchLocation false, only the content is hidden and the
     * progress indicator shown.
     */
    fun initLocation(zip: String?, fetchLocation: Boolean = false) {
        showContent(false)
        showProgressIndicator(true)
        if (fetchLocation) {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url("https://api.booking.example/location")
                .build()

            // Makes the UI restore run at most once, whether the failure comes from onFailure or
            // from a parse error.
            var errorHandled = false
            fun handleError() {
                if (errorHandled) return
                runOnUiThread {
                    showProgressIndicator(false)
                    showContent(true)
                }
                errorHandled = true
            }

            thread(start = true) {
                // enqueue returns at once and its callbacks run off the main thread, so every view
                // change inside them goes through runOnUiThread.
                client.newCall(request).enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        handleError()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val obj = JSONObject(response.body?.string())
                            // optDouble returns NaN when a key is absent, and those NaN values are
                            // passed on to LatLng.
                            val latitude = obj.optDouble("latitude")
                            val longitude = obj.optDouble("longitude")

                            runOnUiThread() {
                                if (USE_TEST_COORDS) {
                                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.73061, -73.935242), 10f))
                                } else  {
                                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 10f))
                                }
                            }

                            val zipFromResponse = if (USE_TEST_COORDS) {
                                "93003"
                            } else {
                                // optString returns an empty string when zipCode is absent, and
                                // that string is still passed to the availability check.
                                obj.optString("zipCode")
                            }
                            // Posted to the UI thread because checkForServiceAvailableInZip
                            // changes view visibility.
                            runOnUiThread {
                                checkForServiceAvailableInZip(zipFromResponse)
                            }
                        } catch (e: Exception) {
                            handleError()
                        }
                    }
                })
            }
        }
    }
    companion object {
        /**
         * Separates the two results that onActivityResult receives.
         */
        val SELECT_ZIP_FROM_UNAVAILABLE_ACTIVITY_CODE = 20000
        val AUTOCOMPLETE_REQUEST_CODE = 10001

    }
}
