package ru.beldelix;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    /**
     * Hides the soft keyboard from the activity's window. A null activity, as a detached screen
     * gives, does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (null == activity) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Hides the soft keyboard from the view's window.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the soft keyboard for the focused field of the view's window, or for the view itself
     * when nothing there has focus (a button tapped after focusing a field passes itself).
     */
    public static void showSoftKeyboard(View view) {
        View focused = view.getRootView().findFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(null != focused ? focused : view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True for the Done action of a text field, or the Enter key it passes on.
     */
    public static boolean checkDoneKeyEvent(int actionId, KeyEvent event) {
        return EditorInfo.IME_ACTION_DONE == actionId
                || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode());
    }
}
