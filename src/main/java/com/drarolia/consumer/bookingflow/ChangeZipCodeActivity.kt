/*
 * Lets the user enter a new zip code, checked by ZIP_VALIDATOR on the zip and zip2 fields, then
 * asks the services API what is offered there. If the zip is served, it stores the zip in
 * BookingFlowProcessTracker, scans the returned items for the stretch service, and finishes with
 * RESULT_OK. If the zip is not served, it opens NotYetAvailableActivity for a result. A zip sent
 * back from that screen is put into the field and the lookup runs again. The progress indicator is
 * shown before each request and hidden in onFinished.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.membership.GenericScreenActivity
import org.json.JSONObject
import retrofit.RetrofitError

class ChangeZipCodeActivity : GenericScreenActivity() {

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      applyValidator(R.id.zip, R.id.zip2, ZIP_VALIDATOR)
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)

      // Only an OK result from the not-yet-available screen triggers a new lookup, so any other
      // result leaves the form as the user left it.
      if ((requestCode == ENTER_ZIP_FROM_NOT_YET_AVAILABLE_ACTIVITY_CODE) && (resultCode == Activity.RESULT_OK)) {
         findViewById<EditText>(R.id.zip).setText(data?.getStringExtra(NotYetAvailableActivity.ZIP))
         loadServicesAvailable()
      }
   }

   companion object {
      /**
       * Request code used to start NotYetAvailableActivity and to recognise its result in
       * onActivityResult.
       */
      val ENTER_ZIP_FROM_NOT_YET_AVAILABLE_ACTIVITY_CODE = 10001
   }

   override fun getHeaderText(): String? {
      return "Update Location"
   }

   override fun getCtaLabel(): String? {
      return "Update"
   }

   override fun getCtaId(): Int {
      return R.id.ctaButton
   }

   override fun getInnerLayoutID(): Int {
      return R.layout.change_zip_activity
   }

   override fun onCtaClicked() {
      loadServicesAvailable()
   }

   override fun useCustomFooter(): Boolean {
      return true
   }

   fun loadServicesAvailable() {
      showProgressIndicator(true)
      // The request uses the field's text at tap time, with no trimming.
      Api.servicesGet(findViewById<EditText>(R.id.zip).text.toString(), object : ApiHandler(this) {

         override fun isSimpleRequest(): Boolean {
            return true;
         }

         override fun response(response: Response?, responseBody: String) {
            // Zeel serves this zip unless the response explicitly says otherwise
            if ((response == null) || (response.available_clients == null) || response.available_clients.zeel != false) {
               // The field is read again when the response arrives, so any edit made while the
               // request was running is the zip that gets stored.
               BookingFlowProcessTracker.setZip(findViewById<EditText>(R.id.zip).text.toString())

               var hasStretch = false
               val items = JSONObject(responseBody).optJSONObject("response").optJSONArray("items")
               var i = 0
               val j = items.length()
               // Linear scan that stops at the first item whose service_id matches stretch. For
               // example, with ids 1, 5 and stretch, it stops on the third item.
               while (i < j) {
                  // optInt yields 0 for an item without a service_id, so such items never count as
                  // stretch.
                  if (items.optJSONObject(i).optInt("service_id") == ZeelServiceType.Stretch.id) {
                     hasStretch = true
                     break
                  }
                  i++
               }

               var intent = Intent()
               // The extra is added only when stretch was found, so the caller must treat a
               // missing STRETCH_AVAILABLE as false.
               if (hasStretch) {
                  intent!!.putExtra(ChooseServiceActivity.STRETCH_AVAILABLE, true)
               }
               setResult(Activity.RESULT_OK, intent)
               finish()
            } else {
               var intent = Intent(this@ChangeZipCodeActivity, NotYetAvailableActivity::class.java)
               startActivityForResult(intent, ENTER_ZIP_FROM_NOT_YET_AVAILABLE_ACTIVITY_CODE);
            }
         }

         override fun apiError(message: Message, response: retrofit.client.Response) {
            super.apiError(message, response)
         }

         override fun onError(error: RetrofitError?) {
            super.onError(error)
         }

         override fun onFinished() {
            super.onFinished()
            showProgressIndicator(false)
         }
      });
   }
}
