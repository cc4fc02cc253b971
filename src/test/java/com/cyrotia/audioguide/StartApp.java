/*
 * The start test keeps a current launch intent and, for each activity it names, builds the
 * activity, settles it and shows its screen. It then loops over dialogs and permission requests
 * until neither is pending, and takes the next activity the app started. The show, firstButton,
 * collectText and savePng helpers walk a view tree recursively, printing its text and drawing it
 * to a bitmap. settle alternates idling the main looper with short sleeps, so background threads
 * get time to post their results.
 */
package com.cyrotia.audioguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

/**
 * Starts the app in its host the way a user opens it: fires the manifest's launcher intent, lets the app run
 * until idle, follows each activity that it opens, and prints each one with the text on its screen, saving a
 * PNG of each screen under target/screens. Like a user, it answers a dialog with its first button and grants
 * the permissions that a screen asks for. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Bounds both loops, the activities followed and the answering steps per activity, so
     * activities or dialogs that keep reopening each other stop after six.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        // Started before the launch so network calls made during activity setup reach the backend
        // stub.
        BackendServer.startForTests();
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity; the outer loop then never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            // asSubclass throws ClassCastException if the intent's component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible
            // before it is returned.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            System.out.println("Screen " + screen + ": " + type.getName());
            show(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            // Holds the request already granted: getLastRequestedPermission keeps returning it, so
            // without this identity check the same request would be granted on every step.
            ShadowActivity.PermissionsRequest answered = null;
            for (int step = 1; step <= MAX_SCREENS; step++) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == answered) {
                    request = null;
                }
                // A dismissed dialog can still be the latest one, hence the isShowing check;
                // dialogs are answered before permissions.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("  Dialog:");
                    show(dialog.getWindow().getDecorView(), new File(dir, screen + "-dialog-" + step + ".png"));
                    Button button = firstButton(dialog.getWindow().getDecorView());
                    System.out.println("  (taps " + (button == null ? "back" : "\"" + button.getText() + "\"") + ")");
                    if (button != null) {
                        button.performClick();
                    } else {
                        // With no visible button, cancel stands in for the back key.
                        dialog.cancel();
                    }
                } else if (request != null) {
                    System.out.println("  (grants " + String.join(", ", request.requestedPermissions) + ")");
                    // The shadow application records the grant, and the activity gets the result
                    // by hand.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    answered = request;
                    // One GRANTED per permission, e.g. two requested permissions give {GRANTED,
                    // GRANTED}.
                    int[] granted = new int[request.requestedPermissions.length];
                    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                } else {
                    // Neither a showing dialog nor a new request: the screen is left as it is.
                    break;
                }
                settle();
            }
            if (!activity.isFinishing()) {
                System.out.println("  Then:");
                show(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + "-then.png"));
            }
            // Activities started by the app queue up in the shadow application; each call takes
            // the next one, or null when the queue is empty.
            intent = shadowOf(app).getNextStartedActivity();
            // An intent without a component is implicit and cannot be built here, so it is printed
            // and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("    opens outside the app: " + intent);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** Lets the main looper and the app's background work (network, database) run for a while. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 100 ms give background work about two seconds; the final idle runs whatever
        // it posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(View root, File png) throws Exception {
        List<String> texts = new ArrayList<>();
        collectText(root, texts);
        for (String text : texts) {
            System.out.println("    " + text);
        }
        savePng(root, png);
        System.out.println("    (picture: " + png + ")");
    }

    private static Button firstButton(View view) {
        // Depth-first in child order, so the first visible button in layout order is the one
        // tapped.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = firstButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(View view, List<String> texts) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed, and blank text is left out.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }

    private static void savePng(View root, File file) throws Exception {
        // A view that was never laid out has width and height 0, so an 480×800 bitmap is drawn
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
