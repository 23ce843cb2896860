/*
 * Drives a whole first start under Robolectric with native graphics and prints what each screen
 * shows. MainActivity is built first, and the intro is then built from the intent MainActivity
 * started for a result. The run answers the intro's dialogs and pages, then hands the intro's
 * result back to MainActivity. The steps must run in this order: permissions are granted before
 * the intro is built, and the options row is polled before the first button press. The intro must
 * also be finishing before its result code is read, and show() writes a text dump and a PNG for
 * each screen along the way.
 */
package ru.cymevo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.cymevo.database.DbOptionsHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's example, not a test: it plays the host. It starts the stand-in server,
 * launches MainActivity as a new user would, goes through the intro without signing in, lets the
 * start data load, prints what each screen shows and saves screenshots under target/. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        // Creating StandIn starts the server the app talks to before MainActivity asks for any
        // data. The finally block stops it even when a step below throws.
        StandIn standIn = new StandIn();
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // setup() takes MainActivity through create, start and resume, and during that it
            // launches the start screen for a result. That recorded intent is used twice: to build
            // the intro and to route the intro's result back through receiveResult.
            Intent startIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            // the first run: the intro; the host allows what it asks for and puts off the new app
            shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            final ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, startIntent).setup();
            // Advances the main looper by 100 ms so that a dialog the intro posts while starting
            // has appeared before the check below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog migration = ShadowDialog.getLatestDialog();
            // A dialog may or may not be showing. When one is, its R.id.later button is pressed
            // and the run continues; otherwise nothing is pressed.
            if (migration != null) {
                migration.findViewById(R.id.later).performClick();
            }
            show("intro", intro.get(), "start-intro.png");
            // The application is cast to _Application for its database helper. The handle is final
            // so the anonymous Callable below can read it.
            final SQLiteDatabase db = ((_Application) intro.get().getApplication()).getDbHelper().getReadableDatabase();
            // Polls until the options table holds authorization_by_phone, which shows the start
            // data has been stored. The first button is pressed only after that.
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return DbOptionsHelper.getString(db, "authorization_by_phone", null) != null;
                }
            });
            // The same button id is clicked twice: here on the notifications page, and again after
            // 1000 ms of looper time on the sign-in page that follows.
            intro.get().findViewById(R.id.intro_notifications_not_now_btn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            show("sign-in page", intro.get(), "start-signin.png");
            intro.get().findViewById(R.id.intro_notifications_not_now_btn).performClick();
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return intro.get().isFinishing();
                }
            });
            // The intro's own result code is forwarded to MainActivity with no data intent, as the
            // system would do when the intro returns.
            shadowOf(main.get()).receiveResult(startIntent, shadowOf(intro.get()).getResultCode(), null);
            show("main screen", main.get(), "start-main.png");

            // getNextStartedActivity pops the next recorded launch. Only a UserPrecedencyActivity
            // launch is built and shown, so when nothing else was started the run simply ends.
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            if (next != null && UserPrecedencyActivity.class.getName().equals(next.getComponent().getClassName())) {
                show("interests screen", Robolectric.buildActivity(UserPrecedencyActivity.class, next).setup().get(),
                        "start-interests.png");
            }
        } finally {
            standIn.stop();
        }
    }

    private static void show(String name, Activity activity, String fileName) throws Exception {
        // Drains the pending main-looper tasks so the layout and the texts are current before they
        // are read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The title part of the line is added only when getTitle() returns something non-null.
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? ", title \"" + activity.getTitle() + "\"" : ""));
        System.out.print(texts);
        // The bitmap takes the decor view's laid-out size, so the view must have been measured.
        // createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must already exist,
        // or FileOutputStream throws.
        File file = new File("target", fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    /**
     * Walks the tree depth first and adds one indented line for each visible TextView with
     * non-empty text. A view that is not VISIBLE is skipped together with its whole subtree,
     * because its children are never visited. Buttons are TextViews too, so their labels are
     * listed as well.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            texts.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
