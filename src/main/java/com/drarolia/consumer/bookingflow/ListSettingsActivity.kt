/*
 * Lets the user choose a sort order and a set of filters for a list, then returns those choices to
 * the screen that opened it. onCreate restores the checkboxes and the radio selection from the
 * launching intent. It then labels or hides the gender and service filters using the first
 * appointment of the order held by BookingFlowProcessTracker. Tapping the gender or service row
 * opens a bottom drawer that can send the user back to MassageDetailsActivity. On Save,
 * getCurrentSortType and getAllFilters read the views back, and the activity finishes with
 * RESULT_OK under the same two extra keys.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout

import com.drarolia.consumer.R
import com.drarolia.consumer.components.CustomCheckBox
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.TimeDatePickerActivity

class ListSettingsActivity : GenericScreenActivity() {

    companion object {
        /**
         * Extra key for the sort order. onCreate reads it as a serializable SortType, and
         * onCtaClicked writes it back.
         */
        val KEY_SORT_TYPE = "sort_type"

        /**
         * Extra key for the active filters, stored as FilterType names so that FilterType.valueOf
         * can turn them back into values.
         */
        val KEY_FILTERS = "filters"

        fun goToHowManyPeopleActivity(activity: Activity) {
            val intent = Intent(activity, MassageDetailsActivity::class.java)
            // With CLEAR_TOP, an existing MassageDetailsActivity in the task has the activities
            // above it closed, this screen included, so no second copy is stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }

        fun showDialogToChangeProviderGender(activity: Activity) {
            // Reads only the first appointment. The !! throws if there is no current order.
            val gender = BookingFlowProcessTracker.getOrder()!!.appointments[0].genderPreference
            // Any preference other than Male or Female becomes an empty string, so the button
            // would read "No, Keep  Only".
            val genderString = when (gender) {
                GenderPreference.Male -> "Male"
                GenderPreference.Female -> "Female"
                else -> {""}
            }

            // "Yes" restarts at the details screen where the gender was chosen. "No" runs an empty
            // callback.
            CustomDrawerUtils.showDrawerBottomAligned2ButtonsVertical(
                activity,
                header = "Change Therapist Gender?",
                imageRes = R.drawable.icon_user_3x,
                button1 = "Yes",
                button2 = "No, Keep $genderString Only",
                onButton1 = {
                    goToHowManyPeopleActivity(activity)
                },
                onButton2 = {},
            )
        }

        fun showDialogToChangeTreatmentType(activity: Activity) {
            var num = BookingFlowProcessTracker.getOrder()!!.appointments[0].service
            // Service types other than these five give an empty title in the "No, Keep" button.
            val title = when (num) {
                ZeelServiceType.DeepTissue -> "Deep Tissue"
                ZeelServiceType.Swedish -> "Swedish"
                ZeelServiceType.Prenatal -> "Prenatal"
                ZeelServiceType.Sports -> "Sports"
                ZeelServiceType.Sleep -> "Sleep"
                else -> {""}
            }

            CustomDrawerUtils.showDrawerBottomAligned2ButtonsVertical(
                activity,
                header = "Change Massage Treatment?",
                imageRes = R.drawable.icon_table_3x,
                button1 = "Yes",
                button2 = "No, Keep $title",
                onButton1 = {
                    goToHowManyPeopleActivity(activity)
                },
                onButton2 = {},
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the favorites and instant-book boxes are restored from this extra; any other
        // recognised name is skipped. A string that is not a FilterType name makes valueOf throw
        // IllegalArgumentException.
        val existingFilters = intent.getStringArrayListExtra(KEY_FILTERS)
        if (existingFilters != null) {
            for (filter in existingFilters) {
                when (FilterType.valueOf(filter)) {
                    FilterType.FAVORITES_ONLY -> findViewById<CheckBox>(R.id.filterFavoritesOnly).isChecked = true
                    FilterType.INSTANT_BOOK_ONLY -> findViewById<CheckBox>(R.id.filterInstantBookOnly).isChecked = true
                    else -> {}
                }
            }
        }

        // The cast requires the extra to be present. Each SortType checks its matching radio
        // button.
        when (intent.getSerializableExtra(KEY_SORT_TYPE) as SortType) {
            SortType.ALPHABETICAL -> findViewById<RadioGroup>(R.id.sort).check(R.id.alphabeticalOption)
            SortType.SMART_SORT -> findViewById<RadioGroup>(R.id.sort).check(R.id.smartSortOption)
            SortType.RATING -> findViewById<RadioGroup>(R.id.sort).check(R.id.yourRatingOption)
            SortType.LAST_BOOKED -> findViewById<RadioGroup>(R.id.sort).check(R.id.lastBookedOption)
        }

        // The gender row is visible only when the first appointment asks for a specific gender;
        // for example, Female shows "Female Only". Otherwise the whole row is GONE.
        val gender = BookingFlowProcessTracker.getOrder()!!.appointments[0].genderPreference
        when (gender) {
            GenderPreference.Male -> {
                findViewById<RelativeLayout>(R.id.filterByGenderContainer).visibility = View.VISIBLE
                findViewById<CustomCheckBox>(R.id.filterByGender).setText("Male Only")
            }
            GenderPreference.Female -> {
                findViewById<RelativeLayout>(R.id.filterByGenderContainer).visibility = View.VISIBLE
                findViewById<CustomCheckBox>(R.id.filterByGender).setText("Female Only")
            }
            else -> {
                findViewById<RelativeLayout>(R.id.filterByGenderContainer).visibility = View.GONE
            }
        }

        // Labels the service checkbox from the filter matching the order's selected service. A
        // null result, or a filter outside these five, keeps the layout's label.
        TimeDatePickerActivity.getFilterForCurrentlySelectedServiceInOrder()?.let {
            var text = when (it) {
                FilterType.DEEP_TISSUE -> "Deep Tissue"
                FilterType.SWEDISH -> "Swedish"
                FilterType.PRENATAL -> "Prenatal"
                FilterType.SPORTS -> "Sport"
                FilterType.SLEEP -> "Sleep"
                else -> {null}
            }
            if (text != null) {
                findViewById<CustomCheckBox>(R.id.filterByServiceType).setText(text)
            }
        }

        // Clicks on either container row open the drawers from the companion object, which offer
        // to change the order itself.
        findViewById<RelativeLayout>(R.id.filterByServiceTypeContainer).setOnClickListener { showDialogToChangeTreatmentType(this) }
        findViewById<RelativeLayout>(R.id.filterByGenderContainer).setOnClickListener { showDialogToChangeProviderGender(this) }

        removePaddingFromMainContainer()
    }

    /**
     * Passing cardsContainer as the root attaches the 16dp spacer to it as a new child.
     */
    fun addSeparator() {
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById<LinearLayout>(R.id.cardsContainer)
        )
    }

    /**
     * Builds the result from the current state of the views, not from the extras received in
     * onCreate.
     */
    override fun onCtaClicked() {
        val data = Intent()
        data.putExtra(KEY_SORT_TYPE, getCurrentSortType())
        data.putStringArrayListExtra(KEY_FILTERS, getAllFilters())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_list_settings
    }

    override fun getScreenTitle(): String {
        // For example, with Instant Book and Favorites checked, the title reads "List Settings (2
        // Active)".
        return "List Settings" + " (${getAllFilters().size} Active)"
    }

    override fun getCtaLabel(): String {
        return "Save"
    }

    fun getCurrentSortType(): SortType {
        // A group with nothing checked reports -1, which falls through to ALPHABETICAL.
        return when (findViewById<RadioGroup>(R.id.sort).checkedRadioButtonId) {
            R.id.alphabeticalOption -> SortType.ALPHABETICAL
            R.id.smartSortOption -> SortType.SMART_SORT
            R.id.yourRatingOption -> SortType.RATING
            R.id.lastBookedOption -> SortType.LAST_BOOKED
            else -> SortType.ALPHABETICAL
        }
    }

    /**
     * Names are added in a fixed order: instant book, favorites, service, gender. A checked
     * service or gender box adds nothing when the order yields no matching filter.
     */
    fun getAllFilters(): ArrayList<String> {
        val filters = arrayListOf<String>()
        if (findViewById<CheckBox>(R.id.filterInstantBookOnly).isChecked) {
            filters.add(FilterType.INSTANT_BOOK_ONLY.name)
        }
        if (findViewById<CheckBox>(R.id.filterFavoritesOnly).isChecked) {
            filters.add(FilterType.FAVORITES_ONLY.name)
        }
        if (findViewById<CustomCheckBox>(R.id.filterByServiceType).isChecked) {
            TimeDatePickerActivity.getFilterForCurrentlySelectedServiceInOrder()?.let {
                filters.add(it.name)
            }
        }
        if (findViewById<CustomCheckBox>(R.id.filterByGender).isChecked) {
            TimeDatePickerActivity.getFilterForCurrentlySelectedGenderInOrder()?.let {
                filters.add(it.name)
            }
        }

        return filters
    }

}
