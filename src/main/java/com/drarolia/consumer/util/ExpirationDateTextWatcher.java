/*
 * Reformats an EditText as the user types a card expiry date in MM/yy form. beforeTextChanged
 * records the old text. afterTextChanged runs the static formatter only when the text grew, and
 * writes back any change. The formatter pads the month, inserts the slash, and trims a character
 * that would give an invalid month or a past date.
 */
package com.drarolia.consumer.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExpirationDateTextWatcher implements TextWatcher {

  private String prevValue;
  private final EditText mEditText;

  public ExpirationDateTextWatcher(EditText editText) {
    mEditText = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    prevValue = charSequence.toString();
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

  @Override
  public void afterTextChanged(Editable editable) {
    // prevent formatting on backspace
    if (editable.length() <= prevValue.length()) {
      return;
    }
    String text = editable.toString();

    String formattedText = formatExpirationDate(text);
    if (!formattedText.equals(text)) {
      // Detaching first keeps setText from re-entering this watcher.
      mEditText.removeTextChangedListener(this);
      mEditText.setText(formattedText);
      mEditText.setSelection(formattedText.length());
      mEditText.addTextChangedListener(this);
    }
  }

  public static String formatExpirationDate(String text) {
    try {
      switch (text.length()) {
      case 1: {
        int value = Integer.parseInt(text);
        if (value < 2) {
          return text;
        }
        // A first digit of 2–9 can only be a one-digit month, so "5" becomes "05/".
        return "0" + text + "/";
      }
      case 2: {
        int value = Integer.parseInt(text);
        // Months outside 1–12 lose their second digit, so "13" becomes "1".
        if (value > 12 || value < 1) {
          return text.substring(0, 1);
        }
        return text + "/";
      }
      case 3: {
        String slash = text.substring(2, 3);
        if (slash.equalsIgnoreCase("/")) {
          return text;
        }
        // A missing slash is inserted, so "123" becomes "12/3", which is then checked as a
        // four-character value.
        text = text.substring(0, 2) + "/" + text.substring(2, 3);
        // falls through to check the first year digit
      }
      case 4: {
        int value = Integer.parseInt(text.substring(3, 4));
        Calendar cal = Calendar.getInstance();
        // The first year digit is compared with the tens digit of the current year, and a smaller
        // digit is removed.
        if (value < Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(2, 3))) {
          return text.substring(0, 3);
        }
        return text;
      }
      case 5: {
        SimpleDateFormat f = new SimpleDateFormat("MM/yy");
        f.setLenient(false);
        // Both dates are parsed at month precision, so the current month passes and only earlier
        // months lose their last digit.
        if (f.parse(text).before(f.parse(f.format(new Date())))) {
          return text.substring(0, 4);
        }
        return text;
      }
      default: {
        if (text.length() > 5) {
          return text.substring(0, 5);
        }
        return text;
      }
      }
    } catch (ParseException e) {
      // Letters where a number is expected clear the field.
      return "";
    } catch (NumberFormatException nfe) {
      return "";
    }
  }

}
