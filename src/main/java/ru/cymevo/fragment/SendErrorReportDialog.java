/*
 * Shows the error report layout as a dialog; each time it resumes, its window is set to three
 * quarters of the screen width, with a height that fits the content, and centered on the screen.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ru.cymevo.R;
import ru.beldelix.ScreenHelper;

public class SendErrorReportDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.send_error_report, container);
        return v;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Example: on a screen 1080 pixels wide, the dialog is 810 pixels wide.
        final int width = (int)(ScreenHelper.getScreenSize(this.getContext()).x * 0.75);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }
}
