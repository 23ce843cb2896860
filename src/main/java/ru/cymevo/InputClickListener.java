/*
 * Positive and negative click callbacks; only the positive one receives the EditText.
 */
package ru.cymevo;

import android.widget.EditText;

public interface InputClickListener {
    boolean onPositiveClick(EditText editText);

    void onNegativeClick();
}
