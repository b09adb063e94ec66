/*
 * Shows two membership plan cards filled from a plans response, lets the user pick one and
 * continue with that choice. On resume it updates the shared ProcessTracker state and loads plans.
 * If the companion's zipFromUnavailableActivity holds a zip, plans load for that zip. Otherwise,
 * while plansSuccessfullyLoaded is false, it first looks up the device location on a background
 * thread, and a failed lookup falls back once to a zip-less request. Continue writes the choice
 * into ProcessTracker, or into BookingFlowProcessTracker when the booking-flow extra is present.
 * finish reports RESULT_OK when the user signed in while this screen was open.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.api.Api2
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MembershipPlanSelectionActivity : AppCompatActivity() {
    lateinit var card1: View
    lateinit var card2: View
    lateinit var card1PlanName: String
    lateinit var card2PlanName: String

    /**
     * Null until a card is tapped; continue compares it with card1 and card2, so with nothing
     * selected both comparisons are false.
     */
    var selectedCard: View? = null
    /**
     * Holds the dialog last opened by showViewInDialog; being lateinit, reading it before any
     * dialog is shown throws.
     */
    lateinit var currentDialog: Dialog
    /**
     * Captured at the end of onCreate and compared in finish to detect a sign-in that happened
     * while this screen was open.
     */
    var userLoggedInWhenActivityCreated = false

    /**
     * While true, taps on card2 change nothing, so card1 remains the only selectable plan.
     */
    var card2Disabled = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_plan_selection)

        card1 = findViewById(R.id.card1)
        card2 = findViewById(R.id.card2)

        // Paints one card as selected or unselected and reveals the continue button; each click
        // handler calls it for both cards so exactly one looks selected.
        val selCard = {c:View, bi:Boolean ->
            c.setBackgroundResource(
                if(!bi)
                    R.drawable.round_background_transparent
                else
                    R.drawable.round_background_selected_lush_transparent
            )

            findViewById<View>(R.id.continueButtonContainer).visibility = View.VISIBLE
        }
        card1.setOnClickListener{
            selCard(card1,true)
            selCard(card2,false)

            selectedCard = card1

        }
        card2.setOnClickListener{
            if(!card2Disabled) {
                selCard(card1,false)
                selCard(card2,true)
                selectedCard = card2
            }


        }
        findViewById<View>(R.id.editButton).setOnClickListener{
            showEditPopup()
        }


        // Restores the tracker state that onResume saved before switching to the summary-selection
        // state.
        findViewById<View>(R.id.backTextView).setOnClickListener{
            finish()
            ProcessTracker.currentState = ProcessTracker.prevState
        }

        findViewById<View>(R.id.errorOccurredView).visibility = View.GONE

        // Resetting the loaded flag to false is what makes the next onResume start a
        // location-based load.
        ZeelApplication.currentPlanSelectionActivity = this
        MembershipPlanSelectionActivity.plansSuccessfullyLoaded = false

        findViewById<View>(R.id.continueButton).setOnClickListener {
            if(!intent.hasExtra(IS_BOOKING_FLOW)) {
                // Outside the booking flow card1 is the plus plan, so memberPlusSelected is true
                // only when card1 was picked.
                ProcessTracker.memberPlusSelected = selectedCard == card1
                ProcessTracker.nextStep(this, Events.CONTINUE_FROM_PLAN_SELECTION)
            }else{
                // In the booking flow card2 maps to plain membership and card1 to membership plus;
                // with no selection both flags end up false.
                BookingFlowProcessTracker.joinAsMember = selectedCard == card2
                BookingFlowProcessTracker.joinAsMemberPlus = selectedCard == card1
                finish()
            }
        }

        userLoggedInWhenActivityCreated = isLoggedIn()
    }

    override fun finish() {

        // first check if the user wasn't signed in when
        // plan selection activity was created, but is signed in
        // when it is destroyed

        if(!userLoggedInWhenActivityCreated && isLoggedIn()){
            this.setResult(Activity.RESULT_OK)
        }

        super.finish()
    }

    private fun isLoggedIn() : Boolean{
        val u = User.getUser()
        // The user counts as logged in when an email is present or there is at least one chair
        // client entry.
        return !Strings.isNullOrEmpty(u.email) || u.chairClients.size > 0
    }
    /**
     * Sets a card and set its fields based on a response obj of the plans call
     *
     * @param obj
     */
    fun setCardWithResponseObj(obj: JSONObject, card: View, disable: Boolean = false){
        // Fields are read with optString, so a missing title or price shows as an empty string;
        // for item_price "49" and savings percentage 20 the card reads "$49 / month" and "20%
        // savings off normal rate".
        val title = obj.optString("title")
        // Greys out one text view; used only for the disabled look of a card and its feature rows.
        val fntdSetColor: (ft: TextView) -> Unit = {
            ft -> ft.setTextColor(
        resources.getColor(R.color.gray))

        }
        (card.findViewById<TextView>(R.id.title)).text = title

        (card.findViewById<TextView>(R.id.tab_title)).text = "$" + obj.optString("item_price") + " / month"

        (card.findViewById<TextView>(R.id.tab_savings)).text = obj.optJSONObject("savings").optInt("percentage").toString() + "% savings off normal rate"

        // A disabled card greys its texts, shows the current-membership line and hides learn more,
        // so its full feature dialog cannot be opened.
        if(disable) {
            listOf(
                    fntdSetColor(card.findViewById<TextView>(R.id.title)),
                    fntdSetColor(card.findViewById<TextView>(R.id.header)),
                    fntdSetColor(card.findViewById<TextView>(R.id.subheader)),
                    fntdSetColor(card.findViewById<TextView>(R.id.currentMembershipLine))
                    )

            card.findViewById<TextView>(R.id.currentMembershipLine).visibility = View.VISIBLE
            card.findViewById<LinearLayout>(R.id.learnMoreButton).visibility = View.GONE
        }

        // adds short features ([ X ] Feature with short explanation.) into the List of Values
        val shortFeatures = obj.optJSONArray("features_short")
        // Old rows are cleared first so loading plans again into the same card does not duplicate
        // features.
        card.findViewById<ViewGroup>(R.id.card_features_list).removeAllViews()
        // The range 0..length-1 is empty for an empty array, so no rows are added; three entries
        // give indexes 0, 1 and 2.
        for(i in 0..(shortFeatures.length() -1)){
            val newFView = layoutInflater.inflate(R.layout.feature_row_short, null)
            newFView.findViewById<TextView>(R.id.label).text = shortFeatures.getString(i)

            card.findViewById<ViewGroup>(R.id.card_features_list).addView(newFView)

            // Each row of a disabled card also gets a grey value and check mark.
            if(disable){
               listOf( fntdSetColor(newFView.findViewById<TextView>(R.id.value)),
                       fntdSetColor(newFView.findViewById<TextView>(R.id.checkMark)))

            }
        }


        // The dialog rows are built at tap time from the features array of the obj captured by
        // this listener.
        card.findViewById<View>(R.id.learnMoreButton).setOnClickListener({
            val cardViewContainer = LinearLayout(this)
            cardViewContainer.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            cardViewContainer.orientation = LinearLayout.VERTICAL

            val featuresObj = obj.optJSONArray("features")

            for (i in 0..(featuresObj.length() - 1)) {
                val featureObj = featuresObj.optJSONObject(i)

                val fTitle = featureObj.optString("title")
                val description = featureObj.optString("description")
                val fType = featureObj.optString("type")


                //adds information
                val newFeatureView = layoutInflater.inflate(R.layout.custom_row, null)
                newFeatureView.findViewById<TextView>(R.id.tab_title).text = fTitle
                newFeatureView.findViewById<TextView>(R.id.description).text = description

                // membership_row_2 stays the icon for any type not matched below, including a
                // missing type read as an empty string.
                var id = R.drawable.membership_row_2

                when(fType){
                    "billing" -> id = R.drawable.membership_row_3
                    "same_rate" -> id = R.drawable.membership_row_4
                    "extra" -> id = R.drawable.membership_row_6
                    "flexibility" -> id = R.drawable.membership_row_10
                    "savings" -> id = R.drawable.membership_row_1
                    "provider_table" -> id = R.drawable.membership_row_1
                }
                // When the description contains that exact price phrase, the phrase is wrapped in
                // a link and the text is rendered as HTML; LinkMovementMethod makes the link
                // tappable.
                if(description.contains("$249 value")) {
                    val adjustedDescription = description.replace("$249 value", "<a href=\"https://www.amazon.com/ZEEL-Portable-Massage-Table-Carrying/dp/B073FTL4M5\">\$249 value</a>")
                    newFeatureView.findViewById<TextView>(R.id.description).text = Html.fromHtml(adjustedDescription)
                    newFeatureView.findViewById<TextView>(R.id.description).movementMethod = LinkMovementMethod.getInstance()
                }
                newFeatureView.findViewById<ImageView>(R.id.icon).setImageResource(id)

                cardViewContainer.addView(newFeatureView)
            }
            // The dialog opens bottom-aligned, with the card's title as heading.
            showViewInDialog(cardViewContainer, title, true)
        })

    }
    /**
     * Shows the progress bar and hides the error view. It then either requests plans for zip
     * directly or, with fetchLocation, first resolves a postal code and calls itself again with
     * it.
     */
    fun loadPlansData(zip: String?, fetchLocation: Boolean = false){

        findViewById<View>(R.id.planDataLoadingProgressBar).visibility = View.VISIBLE
        findViewById<View>(R.id.errorOccurredView).visibility = View.GONE

        if(fetchLocation){
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url("https://api.vendor.example/location")
                    .build()

            // Shared by every error path of this one lookup, so at most one zip-less retry is
            // started.
            var handledErrorCodeListener = false
            // falls back to loading plans without a zip, only once
            fun handleError() {
                if(handledErrorCodeListener) return
                handledErrorCodeListener = true
                // this will happen cuz of wrong response
                loadPlansData(null)
            }

            // The network call runs off the UI thread; every outcome is posted back with
            // runOnUiThread before views are touched or plans reloaded.
            thread {
                try {
                    val response = client.newCall(request).execute()
                    val j = JSONObject(response.body!!.string())
                    val geoData = j.optJSONObject("geo_data")
                    val countryCode = geoData.optString("country_code")
                    val postalCode = geoData.optString("postal_code")

                    // Only country code US or USA uses the returned postal code; any other code,
                    // including an empty one, is handled as an error and retries without a zip.
                    if (countryCode.equals("US") || countryCode.equals("USA")) {
                        runOnUiThread({loadPlansData(postalCode)})
                    } else {
                        runOnUiThread({handleError()})
                    }
                } catch (e: Exception) {
                    // An exception from the call, an empty body, non-JSON text or absent geo_data
                    // also ends in the single zip-less retry.
                    runOnUiThread { handleError() }
                }
            }

        }
        else
            Api2.getPlans(PlansResponseHandler(this, zip), zip)

    }

    /**
     * The zip-less fallback of the location lookup for LoadPlansDataCallback, which runs on an
     * OkHttp thread: posted to the UI thread, and run only once per errorHandled flag.
     */
    fun handleLoadPlansError(errorHandled: kotlin.jvm.internal.Ref.BooleanRef) {
        // The check and the set both run on the UI thread, so calls sharing one flag reload at
        // most once.
        runOnUiThread {
            if (!errorHandled.element) {
                errorHandled.element = true
                loadPlansData(null)
            }
        }
    }

    fun showEditPopup(){
        val intent = Intent(this, EditYourLocationActivity::class.java)
        val zipCurrentText = findViewById<TextView>(R.id.zipTextView).text.toString()
        // An empty zip text is not passed, so the editor then opens without a preset zip.
        if(zipCurrentText.length > 0)
            intent.putExtra(EditYourLocationActivity.ZIP, zipCurrentText)

        startActivityForResult(intent, MembershipPlanSelectionActivity.EDIT_ZIP_REQUEST_CODE)

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful edit that returns a non-null zip reloads plans; a cancel or a missing
        // extra leaves the shown plans unchanged.
        if(resultCode == RESULT_OK){
            if(requestCode == MembershipPlanSelectionActivity.EDIT_ZIP_REQUEST_CODE){
                val zip = data?.getStringExtra(EditYourLocationActivity.ZIP)
                if(zip != null)
                    loadPlansData(zip)
            }

        }

    }

    override fun onResume() {
        super.onResume()

        // The previous state is saved only when not already in the summary-selection state, so
        // repeated resumes do not overwrite it with that state itself; the back button restores
        // it.
        if(intent.hasExtra(MembershipSummaryActivity.SELECTING_PLAN)){
            if(ProcessTracker.currentState != State.SELECTING_PLAN_FROM_SUMMARY_ACTIVITY)
                ProcessTracker.prevState = ProcessTracker.currentState
            ProcessTracker.currentState = State.SELECTING_PLAN_FROM_SUMMARY_ACTIVITY

        }
        else{
            ProcessTracker.currentState = State.SELECTING_PLAN
            // clear any previously selected address that might have been set
            // when user wants to select a plan after finding providers in this address.
            // if this is not cleared, then we consider this address for all requests
            // even though the user has decided that they don't want to join after all.
            ProcessTracker.selectedAddress = null
            ProcessTracker.selectedShippingAddress = null
        }

        // A zip left by the unavailable screen takes priority and is cleared so it is used once.
        // Otherwise only a false loaded flag starts the location lookup; null or true loads
        // nothing.
        if(zipFromUnavailableActivity != null){
            loadPlansData(zipFromUnavailableActivity)
            zipFromUnavailableActivity = null
        }
        else if(plansSuccessfullyLoaded != null && plansSuccessfullyLoaded == false){
            loadPlansData(null, fetchLocation = true)
        }

    }
    /**
     * Navigate to the {@link MembershipUnavailableActivity}
     */
    fun showMembershipUnavailable(payAsYouGoAvailable:Boolean){
        var i = Intent(this, MembershipUnavailableActivity::class.java)
        // The extra is added only when true, so the receiving screen finds it absent otherwise.
        if(payAsYouGoAvailable) i.putExtra(MembershipUnavailableActivity.PAYASYOUGO_AVAILABLE, true)

        startActivity(i)
    }

    /**
     * shows a {@content} view in a dialog box with title {@title}

     * @param content
     * *
     * @param title
     * *
     * @param alignBottom
     */
    fun showViewInDialog(content: View, title: String, alignBottom: Boolean, showKeyboard: Boolean = false, useRoundTop: Boolean = false){

        // useRoundTop picks the base layout; content goes into its innerContainer below the title.
        val outerContainer = layoutInflater.inflate(if(useRoundTop) R.layout.dialog_custom_base_round else R.layout.dialog_custom_base, null) as ViewGroup

        outerContainer.findViewById<TextView>(R.id.tab_title).text = title
        outerContainer.findViewById<ViewGroup>(R.id.innerContainer).addView(content)

        val d = Dialog(this, R.style.CustomBottomAlignedFullWidthDialog)
        d.setContentView(outerContainer)
        // Full screen width with content height; alignBottom then pins the dialog to the bottom
        // edge.
        d.window?.setLayout(  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if(alignBottom)
            d.window?.setGravity(Gravity.BOTTOM)

        outerContainer.findViewById<View>(R.id.cancelIcon).setOnClickListener { d.dismiss() }

        if(showKeyboard)
            d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        currentDialog = d
        d.show()


    }
    companion object {
        /**
         * Read by onResume, which loads plans for it once and then resets it to null.
         */
        var zipFromUnavailableActivity : String? = null

        /**
         * onCreate sets this to false; a false value on resume triggers the location-based load.
         */
        var plansSuccessfullyLoaded : Boolean? = null

        val IS_BOOKING_FLOW = "isBookingFlow"
        val IS_FROM_REBOOK_TAB = "isFromRebookTab"
        /**
         * Request code matched in onActivityResult to recognise the zip editor's result.
         */
        val EDIT_ZIP_REQUEST_CODE = 20000
    }

    fun disableCard(card: View){

    }
}
