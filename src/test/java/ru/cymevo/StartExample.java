package ru.cymevo;

import android.app.Activity;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's example, not a test: it plays the host. It starts the stand-in server,
 * launches MainActivity as a new user would, lets the start screen finish, prints what each
 * screen shows and saves screenshots under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        StandIn standIn = new StandIn();
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Intent startIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            final ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, startIntent).setup();
            final TextView percent = (TextView) splash.get().findViewById(R.id.progress_percents);
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return percent.getText().length() != 0 || splash.get().isFinishing();
                }
            });
            show("start screen", splash.get(), "start-splash.png");
            StandIn.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return splash.get().isFinishing();
                }
            });
            shadowOf(main.get()).receiveResult(startIntent, shadowOf(splash.get()).getResultCode(), null);
            show("main screen", main.get(), "start-main.png");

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
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? ", title \"" + activity.getTitle() + "\"" : ""));
        System.out.print(texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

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
