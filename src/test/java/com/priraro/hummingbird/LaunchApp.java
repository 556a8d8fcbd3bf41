package com.priraro.hummingbird;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import server.ContentServer;

/**
 * Starts the program the way a launcher does: not a unit test (the name does not end in Test,
 * so plain `mvn test` skips it). Run it with
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * With the content server stand-in running and the app's SERVER_URL setting pointing at it, it
 * does what the device does (permissions granted at install, the manifest's content providers,
 * binding the media browser service, running enqueued jobs: StartHost), starts the manifest's
 * MAIN/LAUNCHER activity and lets the app's own flow run, following each activity the app starts. Where a screen waits for the user, it taps the next view named in
 * -Dlaunch.taps (default: English on the language choice, Skip on the onboarding), in the topmost
 * dialog that has it or else in the activity. Each activity reached, and again after each tap that
 * starts no activity, is printed with its views (and any dialog it shows) and saved as
 * target/launch/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartHost.JobHost.class)
public class LaunchApp {
    private static final long WAIT_MILLIS = 10000;

    @Test
    public void launch() throws Exception {
        // Display frames follow the clock that the waits advance (the language choice animates
        // without end, and native rendering would otherwise draw frame after frame).
        ShadowChoreographer.setPaused(true);
        ContentServer server = StartHost.startServer();
        StartHost.grantPermissions();
        StartHost.startProviders();
        StartHost.bindMediaService();
        List<String> taps = new ArrayList<>(Arrays.asList(
                System.getProperty("launch.taps", "languageSelection_b_english,tutorial_b_skip").split(",")));
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
            int n = 0;
            while (intent != null) {
                if (intent.getComponent() == null) {
                    System.out.println("Started outside the app: " + intent);
                    break;
                }
                Activity activity = StartHost.start(intent);
                Intent next = StartHost.nextStarted(WAIT_MILLIS);
                show(activity, ++n);
                // A tap that starts no activity changes the screen in place: it is shown again.
                while (next == null && !taps.isEmpty() && !taps.get(0).isEmpty()) {
                    String tap = taps.remove(0);
                    int id = activity.getResources().getIdentifier(tap, "id", pkg);
                    View view = id == 0 ? null : find(activity, id);
                    if (view == null) {
                        System.out.println("No view #" + tap + " to tap");
                        taps.clear();
                        break;
                    }
                    System.out.println("Tap #" + tap);
                    view.performClick();
                    next = StartHost.nextStarted(WAIT_MILLIS);
                    if (next == null) {
                        show(activity, ++n);
                    }
                }
                intent = next;
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        String name = n + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")"
                + (activity.isFinishing() ? " finishing" : ""));
        dump(root, "  ");
        save(root, name);
        for (DialogFragment f : dialogs(activity)) {
            System.out.println("  dialog " + f.getTag() + ":");
            dump(f.getDialog().getWindow().getDecorView(), "    ");
            save(f.getDialog().getWindow().getDecorView(), name + "-dialog-" + f.getClass().getSimpleName());
        }
    }

    /** The dialogs of DialogFragments on screen, those of child fragments too, in the order shown. */
    private static List<DialogFragment> dialogs(Activity activity) {
        List<DialogFragment> found = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            collect(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), found);
        }
        return found;
    }

    private static void collect(List<Fragment> fragments, List<DialogFragment> found) {
        for (Fragment f : fragments) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                found.add((DialogFragment) f);
            }
            collect(f.getChildFragmentManager().getFragments(), found);
        }
    }

    /** The view to tap: in the topmost dialog that has it, else in the activity. */
    private static View find(Activity activity, int id) {
        List<DialogFragment> shown = dialogs(activity);
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).getDialog().findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return activity.findViewById(id);
    }

    private static void save(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launch/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("  screenshot " + out.getPath());
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID && v.getId() != 0 ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!text.isEmpty() || !id.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View v) {
        try { return " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; }
    }
}
