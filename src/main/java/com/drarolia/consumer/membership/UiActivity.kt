/*
 * Base activity that ties form validation to the look of a call-to-action button. A subclass
 * registers each field with applyValidator and passes a validator function. That call stores a
 * closure in validators and attaches listeners by view type. Text edits re-check every field
 * silently. Losing focus on an EditText, or picking an item in a SegmentedControl, also shows that
 * field's error text. isValidForAllValidators runs every stored closure, and setCtaEnabled
 * restyles the button whose id getCtaId returns. visited records which fields have had a focus
 * change, and the same-value validator reads it.
 */
package com.drarolia.consumer.membership

import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.drarolia.consumer.R

open class UiActivity : AppCompatActivity()  {
    /**
     * Subclasses return the button's view id; -1 means there is no button, and setCtaEnabled then
     * does nothing.
     */
    open fun getCtaId(): Int {
        return -1
    }

    /**
     * Only onResume reads this, so a subclass can make the button look enabled on resume even when
     * the validators fail.
     */
    open fun isCtaEnabled(): Boolean {
        return false
    }

    /**
     * Each validator takes the input id, the id of the TextInputLayout that shows its error, and
     * showError. It returns whether the field passes and touches error text only when showError is
     * true. This one clears the old error first, so a field that now has text loses its message.
     */
    val NON_EMPTY_VALIDATOR : ((inputId: Int, containerId: Int, showError: Boolean) -> Boolean) = { inputId: Int, containerId: Int, showError: Boolean ->
        if (showError) {
            findViewById<TextInputLayout>(containerId).setError(null)
        }

        val text = findViewById<EditText>(inputId).text.toString()
        if (text.isEmpty()) {
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError("This field is required");
            }
            false
        } else {
            true
        }
    }

    /**
     * Only the character count is checked, so "12345" and "abcde" pass and "1234" fails.
     */
    val ZIP_VALIDATOR : ((inputId: Int, containerId: Int, showError: Boolean) -> Boolean) = { inputId: Int, containerId: Int, showError: Boolean ->
        if (showError) {
            findViewById<TextInputLayout>(containerId).setError(null)
        }

        val zipCode = findViewById<EditText>(inputId).text
        if (zipCode.length != 5) {
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError("Invalid Zip Code")
            }
            false
        } else {
            true
        }
    }

    /**
     * Matches the whole text against the Patterns.EMAIL_ADDRESS regex, so empty text fails; the
     * error is cleared only in the passing branch.
     */
    val EMAIL_VALIDATOR : ((inputId: Int, containerId: Int, showError: Boolean) -> Boolean) = { inputId: Int, containerId: Int, showError: Boolean ->
        val email = findViewById<EditText>(inputId).text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError("Invalid email");
            }
            false
        } else {
            // valid email
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError(null);
            }
            true
        }
    }

    /**
     * Here inputId must name a SegmentedControl, and a selectedIndex of -1 means nothing is chosen
     * yet.
     */
    val SEGMENTED_CONTROL_HAS_ITEM_SELECTED : ((inputId: Int, containerId: Int, showError: Boolean) -> Boolean) = { inputId: Int, containerId: Int, showError: Boolean ->
        val selected = findViewById<SegmentedControl>(inputId).selectedIndex
        if (selected == -1) {
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError("This field is required")
            }
            false
        } else {
            if (showError) {
                findViewById<TextInputLayout>(containerId).setError(null)
            }
            true
        }
    }

    /**
     * Builds a validator for a pair of fields that always reads id1 and id2 and ignores the ids
     * passed at call time. The second field is judged only once it is in visited. For example,
     * pass1="abc" and pass2="" pass while the second field is untouched. After it gains focus, the
     * same values fail with "This field is required" on container2.
     */
    fun makeSameValueValidator(id1: Int, id2: Int, container1Id: Int, container2Id: Int): ((inputId: Int, containerId: Int, showError: Boolean) -> Boolean) {
        return { id, containerId, showError -> // id and containerId are not used
            val pass1 = findViewById<EditText>(id1).text.toString()
            val pass2 = findViewById<EditText>(id2).text.toString()

            if (pass1.isEmpty()) { // not filled in at all
                if (showError) {
                    findViewById<TextInputLayout>(container1Id).setError("This field is required")
                }
                false
            } else if (pass2.isEmpty() && visited.contains(id2)) { // field was interacted
                if (showError) {
                    findViewById<TextInputLayout>(container2Id).setError("This field is required")
                }
                false
            } else if (pass1 != pass2 && visited.contains(id2)) {
                if (showError) {
                    findViewById<TextInputLayout>(container1Id).setError("Passwords do not match")
                    findViewById<TextInputLayout>(container2Id).setError("Passwords do not match")
                }
                false
            } else {
                if (showError) {
                    findViewById<TextInputLayout>(container1Id).setError(null)
                    findViewById<TextInputLayout>(container2Id).setError(null)
                }
                true
            }
        }
    }

    /**
     * One closure per applyValidator call, in registration order; registering a field twice adds
     * two entries.
     */
    val validators = mutableListOf<((Boolean) -> Boolean)>()
    /**
     * Holds ids of EditTexts that had any focus change; repeated focus adds duplicates, which
     * contains still handles.
     */
    val visited = mutableListOf<Int>()

    /**
     * Looks the views up by id, so it must run after the layout is set. Views that are neither a
     * SegmentedControl nor an EditText get only the stored closure.
     */
    fun applyValidator(id: Int, containerLayoutId: Int, validatorFn: (inputId: Int, containerId: Int, showError: Boolean) -> Boolean) {
        val view = findViewById<View>(id)
        if (view is SegmentedControl) {
            view.setOnItemSelectedListener { index ->
                validatorFn(id, containerLayoutId, true)
                // Shows this control's own error, then recomputes the button state across all
                // fields without showing errors.
                setCtaEnabled(isValidForAllValidators(false))
            }
        }

        if (view is EditText) {
            findViewById<EditText>(id).addTextChangedListener(object : TextWatcher {

                var validatorEnabled = true

                override fun afterTextChanged(s: Editable?) {
                    // Every edit re-runs all validators with showError false, so the button
                    // follows typing while error text waits for focus to leave.
                    setCtaEnabled(isValidForAllValidators(false))
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })

            findViewById<EditText>(id).setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // Added on both gaining and losing focus, so a field counts as visited as soon
                    // as it is entered.
                    visited.add(id)
                    if (!hasFocus) {
                        validatorFn(id, containerLayoutId, true)
                        setCtaEnabled(isValidForAllValidators(false))
                    }
                }
            })
        }

        validators.add({ showError -> validatorFn(id, containerLayoutId, showError) })
    }

    /**
     * Does not stop at the first failure, so with showError true each field shows or clears its
     * own error in one pass. The listeners pass false.
     */
    open fun isValidForAllValidators(showError: Boolean = true): Boolean {
        var isValid = true
        validators.forEach {
            val valid = it(showError)
            if (!valid) {
                isValid = false
            }
        }
        return isValid
    }

    /**
     * Changes only the background and text colour; the view's enabled state is not set here.
     */
    open fun setCtaEnabled(enabled: Boolean) {
        if (getCtaId() != -1) {
            findViewById<View>(getCtaId()).setBackgroundResource(
                if (enabled) R.drawable.round_button_background
                else R.drawable.round_button_background_disabled
            )

            findViewById<Button>(getCtaId()).setTextColor(
                resources.getColor(
                    if (enabled) R.color.cta_text_enabled
                    else R.color.cta_text_disabled
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // No listener has fired on first show, so this sets the starting look, and isCtaEnabled
        // can make a failing form's button look enabled.
        setCtaEnabled(isValidForAllValidators(false) || isCtaEnabled())
    }
}
