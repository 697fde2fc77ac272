/*
 * Drives the app under Robolectric from the command line. main passes the arguments to Run through
 * a system property, because JUnitCore.run takes only classes, and exits with a status that
 * reflects the result. Run keeps its own stack of activity controllers. runFor advances the main
 * looper in 20 ms slices; between slices it launches the activities and services the app started
 * and pops a finishing top activity, delivering any requested result to the activity beneath. step
 * applies one command to the popup, dialog or top activity in view, and show prints what is
 * visible and saves a numbered PNG.
 */
package com.drasavik.flashshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drasavik.flashshare.view.CaptureCamera;
import com.drasavik.flashshare.view.MipcaActivityCapture;
import com.drasavik.flashshare.view.SildeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.MediaProvider;

/**
 * The start: runs the launcher activity in Robolectric for SECONDS, then each STEP (tap:NAME,
 * type:NAME=TEXT, back, home, wait:N, camera:FILE), printing the screen's texts (with what reached
 * the analytics and Facebook stand-ins and the posted notifications) and saving a screenshot under
 * target/ after the start and after each step.
 * Usage: AppStart SECONDS [STEP ...] (README: "Start the app").
 */
public class AppStart {

    public static void main(String[] args) {
        // The arguments are joined with newlines here and split on newlines again in run.
        System.setProperty("flashshare.start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run passed, so a step that throws shows up in the
        // process exit code as well as in the printed trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A 360×640 dp screen with native graphics, so that draw calls produce real pixels for the
     * screenshots.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Run {
        /**
         * Controllers are held from bottom to top, and the last one is the activity in front. The
         * launcher activity at index 0 is never popped, because runFor pops only while more than
         * one controller remains.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /**
         * Maps a child activity that was started for a result to the parent's request intent, so
         * that finishTop can return the child's result to the parent.
         */
        private final Map<ActivityController<? extends Activity>, Intent> resultWanted = new HashMap<>();
        /**
         * The number of toasts already reported, so that show prints a toast only when a new one
         * has appeared.
         */
        private int toasts = 0;
        /**
         * The index of the next log entry to scan. It carries over between show calls, so each log
         * line is examined once.
         */
        private int logged = 0;
        /**
         * Numbers the screenshot files in the order they are taken.
         */
        private int shots = 0;
        /**
         * True after a home step, while the app is stopped behind the launcher. The next step
         * brings the app back to the front first.
         */
        private boolean away = false;

        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("flashshare.start.args").split("\n");
            // The phone's storage is mounted (the folder flashshare.sdcard names, if set), with its
            // media provider; its installed package is the one the build makes.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Without this property, the storage folder stays at Robolectric's default location.
            String sdcard = System.getProperty("flashshare.sdcard", "");
            if (!sdcard.isEmpty()) {
                File folder = new File(sdcard).getAbsoluteFile();
                folder.mkdirs();
                ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
            }
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            // applicationInfo.sourceDir names the app's installed package file. Pointing it at the
            // built resources archive means code that reads that path finds an existing file.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.sourceDir =
                    new File("target/resources.ap_").getAbsolutePath();
            // A phone that a person touches is in touch mode; its Wi-Fi radio is the stand-in.
            ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
            WifiStandIn.install(RuntimeEnvironment.getApplication());
            // setup takes the launcher activity through create, start and resume, so it is on
            // screen before the looper runs.
            stack.add(Robolectric.buildActivity(SildeActivity.class).setup());
            // The first argument is in seconds, so "5" gives 5000 ms of running before the first
            // screenshot.
            runFor(Long.parseLong(args[0]) * 1000);
            show("start");
            for (int i = 1; i < args.length; i++) {
                step(args[i]);
                // A wait step has already run its own runFor, and with 0 the do-while still runs
                // one 20 ms slice. Every other step gets 1 s to settle before the screenshot.
                runFor(args[i].startsWith("wait:") ? 0 : 1000);
                show(args[i]);
            }
        }

        private Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        /** Runs the main looper in real time, launching the app's own activities and services when started. */
        @SuppressWarnings("unchecked")
        private void runFor(long millis) throws Exception {
            // This runs in wall-clock time. Each pass idles the looper for 20 ms and then sleeps
            // 20 ms, so other threads get real time to work.
            long end = System.currentTimeMillis() + millis;
            // The do-while makes at least one pass even when millis is 0.
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Each pass takes at most one started activity. A second activity started at the
                // same time is handled on the next pass.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null) {
                    launch(started);
                }
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // Service intents without a component are skipped, because there is no class name
                // to build the service from.
                if (service != null && service.getComponent() != null) {
                    // The system creates the app's own service and hands it the start command.
                    Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                            .create().startCommand(0, 1);
                }
                // Only a non-bottom activity is popped. A finishing launcher activity stays on the
                // stack and is shown as "(finished)".
                if (stack.size() > 1 && top().isFinishing()) {
                    finishTop();
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
        }

        @SuppressWarnings("unchecked")
        private void launch(Intent intent) {
            String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            // Intents with no class, or with a class outside the app's package (for example a
            // share chooser), are only printed.
            if (cls == null || !cls.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("started: " + intent + " " + intent.getExtras());
                return;
            }
            try {
                ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
                // This is read from the parent before the child is built, so the request found
                // belongs to the activity that started the child.
                ShadowActivity.IntentForResult request = shadowOf(parent.get()).getNextStartedActivityForResult();
                // The parent is paused, then the child is set up, then the parent is stopped,
                // which is the order Android uses when one activity covers another.
                parent.pause();
                stack.add(Robolectric.buildActivity((Class<Activity>) Class.forName(cls), intent).setup());
                parent.stop();
                // A plain startActivity records request code -1, so only startActivityForResult
                // calls with a code of 0 or more mark the child as owing a result.
                if (request != null && request.requestCode >= 0) {
                    resultWanted.put(stack.get(stack.size() - 1), request.intent);
                }
                if (top() instanceof MipcaActivityCapture) {
                    CaptureCamera.createSurface(top());
                }
            } catch (ClassNotFoundException e) {
                System.out.println("started: " + intent);
            }
        }

        private void finishTop() {
            ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
            child.pause();
            ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
            if (resultWanted.containsKey(child)) {
                // receiveResult calls the parent's onActivityResult with the parent's original
                // request code, the child's result code and the child's result data.
                shadowOf(parent.get()).receiveResult(resultWanted.remove(child),
                        shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
            }
            // The parent is restarted and resumed before the child is stopped and destroyed, which
            // matches the order of a real back navigation.
            parent.restart().resume();
            child.stop().destroy();
        }

        private void step(String step) throws Exception {
            System.out.println("> " + step);
            if (away) {
                // Back to the app from the launcher.
                task(top().getComponentName());
                stack.get(stack.size() - 1).restart().resume();
                away = false;
                // 500 ms lets the resumed screen settle before the step acts on it.
                runFor(500);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean onDialog = dialog != null && dialog.isShowing();
            // The step targets a showing popup first, then a showing dialog, then the top
            // activity, which is the order in which they cover each other.
            View root = popup() != null ? popup() : onDialog ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            if (step.equals("back")) {
                if (onDialog) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
            } else if (step.equals("home")) {
                // The launcher's component becomes the only running task, so app code that asks
                // ActivityManager sees itself in the background.
                task(new ComponentName("com.android.launcher", "Launcher"));
                stack.get(stack.size() - 1).pause().stop();
                away = true;
            } else if (step.startsWith("wait:")) {
                // For example, "wait:3" runs the looper for 3000 ms.
                runFor(Long.parseLong(step.substring(5)) * 1000);
            } else if (step.startsWith("tap:")) {
                View v = find(root, step.substring(4));
                if (v == null) {
                    System.out.println("no view " + step.substring(4));
                } else if (row(v).getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row(v).getParent();
                    int position = list.getPositionForView(row(v));
                    list.performItemClick(row(v), position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
            } else if (step.startsWith("type:")) {
                // The limit of 2 keeps any later '=' in the text, so "name=a=b" types "a=b" into
                // the field named name.
                String[] field = step.substring(5).split("=", 2);
                View v = find(root, field[0]);
                if (v instanceof EditText) {
                    ((EditText) v).setText(field[1]);
                } else {
                    System.out.println("no field " + field[0]);
                }
            } else if (step.startsWith("camera:")) {
                if (top() instanceof MipcaActivityCapture) {
                    CaptureCamera.show(top(), CaptureCamera.frame(ImageIO.read(new File(step.substring(7)))), 5000);
                } else {
                    System.out.println("no camera screen open");
                }
            } else {
                System.out.println("unknown step " + step);
            }
        }

        /** Makes the task whose top activity is top the phone's top task. */
        private static void task(ComponentName top) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top;
            // setTasks replaces the whole task list with this one task.
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(new ArrayList<>(List.of(task)));
        }

        /** A shown popup window (a list row's menu), if any. */
        private static View popup() {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Only a showing popup counts; a dismissed popup can still be the latest one, but it
            // gives null here.
            return popup != null && popup.isShowing() ? popup.getContentView() : null;
        }

        /** The list row a text that can't be tapped itself sits in, else the view. */
        private static View row(View v) {
            View row = v;
            // Climbs from a view that cannot be clicked up to its first clickable ancestor,
            // stopping below any AdapterView. A TextView inside a list row, for example, climbs to
            // the row whose parent is the ListView.
            while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            // If the climb ended anywhere other than directly inside an AdapterView, the original
            // view is returned and gets a normal click.
            return row.getParent() instanceof AdapterView ? row : v;
        }

        /** The shown view whose id name, text or hint is name. */
        private View find(View v, String name) {
            // Hidden or off-screen subtrees are skipped entirely, so a name matches only what is
            // visible on screen.
            if (!onScreen(v)) {
                return null;
            }
            // This view is checked before its children, so the first match in depth-first order
            // wins. A TextView matches on either its shown text or its hint.
            if (name.equals(idName(v)) || v instanceof TextView && (name.contentEquals(((TextView) v).getText())
                    || ((TextView) v).getHint() != null && name.contentEquals(((TextView) v).getHint()))) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View found = find(((ViewGroup) v).getChildAt(i), name);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        private static String idName(View v) {
            try {
                // getResourceEntryName throws for ids that are not in the resources, such as
                // generated ids. That case is caught and treated as having no name.
                return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void show(String label) throws Exception {
            Activity activity = top();
            System.out.println("== " + label + ": " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
                    + (away ? " (behind the launcher)" : ""));
            View decor = activity.getWindow().getDecorView();
            printTexts(decor, "  ");
            // The screenshot is the size of the activity's decor view, and dialogs are drawn over
            // it afterwards.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            decor.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    View view = dialog.getWindow().getDecorView();
                    System.out.println("  dialog:");
                    printTexts(view, "    ");
                    // A dialog with bottom gravity is drawn against the bottom edge, and any other
                    // dialog is centred. For a 640 px shot and a 400 px dialog, that puts the
                    // dialog at y 240 or at y 120.
                    boolean bottom = (dialog.getWindow().getAttributes().gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
                    // save and restore undo the translate, so each dialog is positioned from the
                    // screen's origin.
                    canvas.save();
                    canvas.translate((shot.getWidth() - view.getWidth()) / 2f,
                            bottom ? shot.getHeight() - view.getHeight() : (shot.getHeight() - view.getHeight()) / 2f);
                    view.draw(canvas);
                    canvas.restore();
                }
            }
            if (popup() != null) {
                System.out.println("  popup:");
                printTexts(popup(), "    ");
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                // matches requires the whole tag to equal one of the three names, not just to
                // contain one.
                if (logs.get(logged).tag.matches("Countly|Analytics|Facebook")) {
                    System.out.println("  " + logs.get(logged).tag + ": " + logs.get(logged).msg);
                }
            }
            // Only the latest toast's text is printed, even if several toasts appeared since the
            // last show.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            NotificationManager notices = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every posted notification is printed on each show, not only those that are new since
            // the last one.
            for (Notification notice : shadowOf(notices).getAllNotifications()) {
                System.out.println("  notice: " + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // The third screenshot, for example, is screen-02.png in target or in the folder that
            // flashshare.screens names.
            File file = new File(System.getProperty("flashshare.screens", "target"), String.format("screen-%02d.png", shots++));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file.getPath());
        }

        private static boolean onScreen(View v) {
            // isShown requires this view and all its ancestors to be visible. getGlobalVisibleRect
            // is false when no part of the view lies within the window.
            return v.isShown() && v.getGlobalVisibleRect(new Rect());
        }

        private static void printTexts(View v, String indent) {
            if (!onScreen(v)) {
                return;
            }
            // Empty texts are skipped, and newlines become spaces so that each text prints on one
            // line.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String id = idName(v);
                System.out.println(indent + (id == null ? "" : "[" + id + "] ") + ((TextView) v).getText().toString().replace('\n', ' '));
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    printTexts(((ViewGroup) v).getChildAt(i), indent);
                }
            }
        }
    }
}
