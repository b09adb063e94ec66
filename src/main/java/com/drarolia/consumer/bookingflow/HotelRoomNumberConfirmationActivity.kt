/*
 * Asks for a hotel room number and saves it as address2 on the address passed in the ADDRESS
 * extra. onCreate fills the field from any existing address2. It also removes the trailing clear
 * icon when nothing was prefilled. The touch listener empties the field when the user taps that
 * icon. Confirm writes the typed text into the address, shows progress and calls Api.saveAddress.
 * A response sets RESULT_OK and closes the screen, and onFinished hides the progress indicator.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.GenericScreenActivity

class HotelRoomNumberConfirmationActivity : GenericScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tapping the trailing icon clears the room number
        findViewById<EditText>(R.id.roomNumberValue)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    val editText = findViewById<EditText>(R.id.roomNumberValue)

                    if (event != null && event.action == MotionEvent.ACTION_UP) {
                        // Index 2 of compoundDrawables is the right-hand drawable. It is null once
                        // onCreate has removed the drawables.
                        val clearIcon = editText.compoundDrawables[2]
                        // Counts as a tap on the icon when rawX is at or past the right edge minus
                        // the icon width. For example, with right = 1000 and an icon 60 wide, any
                        // rawX of 940 or more clears the field.
                        if (clearIcon != null && event.rawX >= editText.right - clearIcon
                                .bounds.width()
                        ) {
                            editText.setText("")
                            // Returning true consumes the tap. Every other event returns false, so
                            // normal focus and editing still work.
                            return true
                        }
                    }
                    return false
                }
            })

        // The icon stays only when a non-empty address2 was prefilled. Passing null for all four
        // sides also removes any other compound drawables.
        var shouldHideClearIcon = true
        if (intent.hasExtra(ADDRESS)) {

            // The cast throws if the extra is not a ZeelAddress.
            val address = intent.getSerializableExtra(ADDRESS) as ZeelAddress
            if (address.address2 != null && address.address2.length != 0) {
                findViewById<EditText>(R.id.roomNumberValue).setText(address.address2)
                shouldHideClearIcon = false
            }
        }

        if (shouldHideClearIcon) {
            findViewById<EditText>(R.id.roomNumberValue).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
        }
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_hotel_room_number_confirmation
    }

    override fun getSubtitleText(): String {
        return "If assigned, please let us know where you will be."
    }

    override fun getHeaderText(): String {

        return "Do you know your room?"
    }

    override fun getCtaLabel(): String {
        return "Confirm"
    }

    override fun onCtaClicked() {
        val enteredRoom = findViewById<EditText>(R.id.roomNumberValue).text.toString()
        // Unlike onCreate, this read has no hasExtra check, so this path needs the ADDRESS extra
        // to be present.
        val address = intent.getSerializableExtra(ADDRESS) as ZeelAddress

        // The text is stored as typed, so an empty field saves an empty address2.
        address.address2 = enteredRoom

        showProgressIndicator(true);

        Api.saveAddress(address,object:ApiHandler(this@HotelRoomNumberConfirmationActivity) {
            // The response arguments are not inspected. Any call here returns RESULT_OK to the
            // caller.
            override fun response(response: Response?, responseBody: String?) {


                setResult(RESULT_OK)
                finish()
            }

            override fun onFinished() {
                showProgressIndicator(false)
            }

        })
    }


    companion object {
        /**
         * The extra key that callers use to pass the address being confirmed.
         */
        public val ADDRESS = "address"
    }
}
