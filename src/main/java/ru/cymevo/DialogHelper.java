package ru.cymevo;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * The application's dialogs. A null button text leaves that button out.
 */
public class DialogHelper {

    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * An error with one OK button. It cannot be cancelled, so the listener always hears it close.
     */
    public static void showError(Activity activity, CharSequence text, DialogInterface.OnClickListener listener) {
        createBuilder(activity).setTitle(R.string.error).setMessage(text)
                .setPositiveButton(R.string.ok, listener).setCancelable(false).show();
    }

    /**
     * Callers give the float different meanings (a text size, a width ratio); it is not applied.
     */
    public static void show(Activity activity, float ratio, CharSequence title, CharSequence message, int iconId,
                            CharSequence positiveText, CharSequence negativeText, boolean cancelable,
                            DialogInterface.OnClickListener listener) {
        createBuilder(activity).setTitle(title).setMessage(message).setIcon(iconId)
                .setPositiveButton(positiveText, listener).setNegativeButton(negativeText, listener)
                .setCancelable(cancelable).show();
    }

    public static void show(Activity activity, CharSequence title, CharSequence message, int iconId,
                            CharSequence positiveText, CharSequence negativeText, boolean cancelable,
                            DialogInterface.OnClickListener listener) {
        show(activity, 1.0f, title, message, iconId, positiveText, negativeText, cancelable, listener);
    }

    /**
     * A text field with a hint. OK closes the dialog only when the listener returns true.
     */
    public static void showInput(Activity activity, String title, String hint, String okText, String cancelText,
                                 boolean cancelable, final InputClickListener listener) {
        final EditText input = new EditText(activity);
        input.setHint(hint);
        final AlertDialog dialog = createBuilder(activity).setTitle(title).setView(input)
                .setPositiveButton(okText, null)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onNegativeClick();
                    }
                })
                .setCancelable(cancelable).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.onPositiveClick(input)) {
                    dialog.dismiss();
                }
            }
        });
    }
}
