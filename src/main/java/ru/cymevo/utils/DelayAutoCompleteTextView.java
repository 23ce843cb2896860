package ru.cymevo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Asks its adapter for suggestions only once typing has paused, so a quick typist does not start a
 * database search per letter.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final int DELAY = 600;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence pendingText;
    private int pendingKeyCode;

    private final Runnable filtering = new Runnable() {
        @Override
        public void run() {
            DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        pendingText = text;
        pendingKeyCode = keyCode;
        handler.removeCallbacks(filtering);
        handler.postDelayed(filtering, DELAY);
    }
}
