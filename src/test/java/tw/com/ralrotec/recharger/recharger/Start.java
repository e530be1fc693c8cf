/*
 * Replays a scripted session on MainActivity, one command at a time, and reports the screen after
 * each. start() splits the input into commands and hands each to run(), which finds views by
 * resource name through find() and id(), preferring an open dialog, and touches them with real
 * motion events; show() then idles the main looper, prints the visible views, any dialog, started
 * intent, new toast and keyboard state, draws the picture, and repeats itself while background
 * tasks remain. The controller field is replaced on restart, so every step reads the activity
 * through it.
 */
package tw.com.ralrotec.recharger.recharger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

import phone.ContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. Robolectric is the host and this class plays the phone, no more: it launches
 * MainActivity with the contacts stand-in registered, carries out the user's commands given in
 * -Dinput (the README lists them) and after each prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Holds AsyncTask work until show() calls runAll(), so a step is reported once before and once
     * after its background loading.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    /**
     * The toast printed last, compared by reference so that one toast is not printed again on
     * later steps.
     */
    private Object shownToast;

    @Test
    public void start() throws Exception
    {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show("start");
        // Commands are separated by ";", for example -Dinput="type edt_pin 512345678901; tap
        // btn_submit"; with no property the single blank command is skipped.
        for (String command : System.getProperty("input", "").split(";")) {
            if (!command.isBlank()) {
                // Splits into at most three words, so the last keeps its spaces: "contact Ann (02)
                // 2345-6789" gives the name "Ann" and the number "(02) 2345-6789".
                run(command.trim().split(" +", 3));
                show(command.trim());
            }
        }
    }

    private void run(String[] words)
    {
        MainActivity activity = controller.get();
        switch (words[0]) {
            case "tap":
                View view = find(words[1]);
                // "tap lv_number 0 btn_remove" gives row ["0", "btn_remove"]: the list's row 0,
                // then the remove button inside it.
                String[] row = words.length > 2 ? words[2].split(" ") : new String[0];
                if (row.length > 0)
                    view = ((RecyclerView) view).findViewHolderForAdapterPosition(Integer.parseInt(row[0])).itemView;
                if (row.length > 1)
                    view = view.findViewById(id(row[1]));
                touch(view);
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "grant":
            case "deny":
                // The phone's permission screen answers through the activity's result.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A new int array is all zeros, which is PERMISSION_GRANTED, so only deny needs
                // filling.
                int[] results = new int[request.requestedPermissions.length];
                if (words[0].equals("grant"))
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                else
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // Activity routes a result with this who-prefix to onRequestPermissionsResult with
                // the request's code; a request must have been made before, or request is null
                // here.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
                break;
            case "back":
                // Needs a dialog to have been created, or getLatestDialog() gives null.
                ShadowDialog.getLatestDialog().cancel();
                break;
            case "contact":
                addContact(activity, words[1], words[2]);
                break;
            case "restart":
                // The old activity is torn down fully before a new one starts, while stored
                // numbers and contacts stay in the application.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + words[0]);
        }
    }

    /** Adds a contact with one number to the phone, as its contacts app would. */
    static void addContact(Context context, String name, String number)
    {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues phone = new ContentValues();
        // The insert returns the contacts URI with the new row id appended, and that id ties the
        // phone row to the contact.
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, Long.parseLong(uri.getLastPathSegment()));
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
    }

    private Dialog openDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so find() and touch() fall back to the activity.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private int id(String name)
    {
        return controller.get().getResources().getIdentifier(name, "id", controller.get().getPackageName());
    }

    private View find(String name)
    {
        Dialog dialog = openDialog();
        View view = dialog == null ? null : dialog.findViewById(id(name));
        // A name found in the open dialog wins over the same name on the activity's screen.
        return view != null ? view : controller.get().findViewById(id(name));
    }

    /** A finger's touch a quarter into the view, clear of a row's buttons, through its window. */
    private void touch(View view)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Dialog dialog = openDialog();
        // Robolectric's activity reports only the focus it is told of; the phone reports the window's.
        shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getCurrentFocus());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // For a view at (0, 100) in its window, 400 wide and 80 high, both events land at
            // (100, 140).
            MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 4f, at[1] + view.getHeight() / 2f, 0);
            // The event goes to the window the view belongs to, since its coordinates are relative
            // to that window.
            if (dialog != null && view.getRootView() == dialog.getWindow().getDecorView())
                dialog.dispatchTouchEvent(event);
            else
                controller.get().dispatchTouchEvent(event);
        }
    }

    private void show(String step) throws Exception
    {
        // Idling first lets posted work finish before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        System.out.println("== " + step);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("-- dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Taking the intent off the queue means each started activity is reported only once.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (opened != null)
            System.out.println("-- opened: " + opened.getAction() + " " + opened.getData() + " package " + opened.getPackage() + " " + opened.getExtras());
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        boolean keyboard = shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
        System.out.println("-- keyboard " + (keyboard ? "shown" : "hidden"));

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen: a 400 by 300 dialog on a 480 by 800 screen is
            // drawn at (40, 250).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // runAll() returns how many tasks ran; each nonzero count reports the step again, until
        // the queue stays empty.
        if (background.runAll() > 0)
            show(step + ", loaded in the background");
    }

    /** Prints the views a user sees: the lists and each view that holds no others. */
    private void print(View view)
    {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A RecyclerView is printed as a line and its rows are still visited below, as it is a
        // ViewGroup.
        if (!(view instanceof ViewGroup) || view instanceof RecyclerView) {
            String line = view.getClass().getSimpleName();
            if (view.getId() != View.NO_ID)
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView)
                line += " \"" + ((TextView) view).getText() + "\" " + (view instanceof EditText ? "hint " + ((TextView) view).getHint() : "");
            System.out.println(line + (view.isEnabled() ? "" : " (disabled)") + (view.isFocused() ? " (focused)" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
