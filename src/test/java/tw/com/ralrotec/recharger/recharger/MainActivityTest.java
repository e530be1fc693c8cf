/*
 * Drives MainActivity through Robolectric as a user would and checks what it shows, sends and
 * stores: a twelve-character PIN and a destination become an SMS intent, sent numbers persist and
 * reappear in a history dialog, contacts are listed and picked as digits, missing permissions are
 * requested, and touches hide the keyboard. Each test calls launch() after any setup of
 * permissions or contacts, then acts through the small helpers below, which idle the main looper
 * after every tap so that posted and background work has finished before the assertions.
 */
package tw.com.ralrotec.recharger.recharger;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import phone.ContactsProvider;
import tw.com.ralrotec.recharger.recharger.data.UserConfigStore;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The order matters, since the first test compares it with the activity's request as an
     * ordered list.
     */
    private static final String[] PERMISSIONS = {WRITE_CONTACTS, READ_CONTACTS, GET_ACCOUNTS, INTERNET, ACCESS_NETWORK_STATE};
    private MainActivity activity;
    private ShadowApplication application;

    @Before
    public void setUp()
    {
        // Contacts inserted by the tests and queried by the activity both go through this provider
        // for the contacts authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Runs AsyncTask work at once on the calling thread, so a list loaded in the background is
        // filled by the time the looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void launch()
    {
        // setup() takes a new activity through create, start and resume; stored numbers and
        // inserted contacts outlive it, so a second launch acts as an app restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private void type(int id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    private String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private void tap(View view)
    {
        view.performClick();
        // Idling runs what the click posted, such as showing or dismissing a dialog, before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialogView(int id)
    {
        // The latest dialog created, which may already be dismissed.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private View row(int listId, int position)
    {
        // Gives a NullPointerException if the row at that position has not been laid out.
        return ((RecyclerView) dialogView(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent send(String pin, String destination)
    {
        type(R.id.edt_pin, pin);
        type(R.id.edt_dstn, destination);
        tap(view(R.id.btn_submit));
        // Removes the started intent from the queue and gives null when the send started nothing.
        return application.getNextStartedActivity();
    }

    @Test
    public void startShowsTheScreenAndAsksForMissingPermissions()
    {
        launch();
        // Submit starts disabled because both fields are empty.
        assertFalse(view(R.id.btn_submit).isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));

        // Java fills a new int array with zeros, which is PERMISSION_GRANTED, so each entry is set
        // to denied.
        int[] denied = new int[PERMISSIONS.length];
        Arrays.fill(denied, PERMISSION_DENIED);
        activity.onRequestPermissionsResult(200, PERMISSIONS, denied);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast.startsWith(activity.getString(R.string.please_grant_permission)));
        // The toast is expected to name a denied permission after the prompt text.
        assertTrue(toast.contains(READ_CONTACTS));

        application.grantPermissions(PERMISSIONS);
        launch();
        // A new activity has its own shadow, so null means the second launch asked for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void submitIsEnabledAtExactlyTwelveCharactersAndClearButtonsEmptyTheFields()
    {
        launch();
        View submit = view(R.id.btn_submit);
        // Submit needs exactly 12 characters: 11 and 13 leave it disabled, 12 enables it.
        type(R.id.edt_pin, "51234567890");
        assertFalse(submit.isEnabled());
        type(R.id.edt_pin, "512345678901");
        assertTrue(submit.isEnabled());
        type(R.id.edt_pin, "5123456789012");
        assertFalse(submit.isEnabled());

        type(R.id.edt_pin, "512345678901");
        type(R.id.edt_dstn, "0912345678");
        tap(view(R.id.pinCloseImageButton));
        tap(view(R.id.dstnCloseImageButton));
        assertEquals("", text(view(R.id.edt_pin)));
        assertEquals("", text(view(R.id.edt_dstn)));
        assertFalse(submit.isEnabled());
    }

    @Test
    public void sendOpensMessagingForThePinsFirstDigitAndSavesTheDestination()
    {
        launch();
        // "5123-4567-89" has 12 characters, so submit is enabled, yet the body keeps only its 10
        // digits; the destination "(02) 2345-6789" likewise becomes "0223456789". The body is PIN,
        // a slash, then destination.
        Intent sms = send("5123-4567-89", "(02) 2345-6789");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0900000001", sms.getDataString());
        assertEquals("5123456789/0223456789", sms.getStringExtra("sms_body"));
        assertEquals("", text(view(R.id.edt_pin)));
        assertEquals("", text(view(R.id.edt_dstn)));
        assertEquals(Arrays.asList("0223456789"), new UserConfigStore(activity).getAllValues());

        // A PIN starting with 6 goes to a different number than one starting with 5.
        assertEquals("smsto:0900000002", send("612345678901", "0912345678").getDataString());
    }

    @Test
    public void sendRefusesAnInvalidPinAndAnEmptyDestination()
    {
        launch();
        // Drops the intents of earlier steps, so null below means this send started nothing.
        application.clearNextStartedActivities();
        // A PIN starting with 9 is refused with the invalid-PIN alert.
        assertNull(send("912345678901", "0912345678"));
        assertEquals(activity.getString(R.string.pin_is_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // "()" has no digits, so the destination is empty and nothing is sent; unlike a successful
        // send, the PIN stays in its field.
        assertNull(send("512345678901", "()"));
        assertEquals("512345678901", text(view(R.id.edt_pin)));
    }

    @Test
    public void historyListsSentNumbersAfterARestartAndPicksOrRemovesThem()
    {
        launch();
        send("512345678901", "0911111111");
        send("512345678901", "0922222222");
        launch();
        tap(view(R.id.btn_history));
        // Rows are oldest first, so the second number sent is row 1.
        assertEquals("0922222222", text(row(R.id.lv_number, 1).findViewById(R.id.txt_item)));

        // Removing row 0 deletes 0911111111 from storage, and the remaining number moves up to row
        // 0.
        tap(row(R.id.lv_number, 0).findViewById(R.id.btn_remove));
        assertEquals(Arrays.asList("0922222222"), new UserConfigStore(activity).getAllValues());
        tap(row(R.id.lv_number, 0));
        assertEquals("0922222222", text(view(R.id.edt_dstn)));
        // Picking a row fills the destination field and closes the history dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(view(R.id.btn_history));
        tap(row(R.id.lv_number, 0).findViewById(R.id.btn_remove));
        // With the last number removed, the dialog shows its empty-list message.
        assertEquals(View.VISIBLE, dialogView(R.id.tv_msg).getVisibility());
        assertTrue(new UserConfigStore(activity).getAllValues().isEmpty());
    }

    @Test
    public void contactsListsNameAndNumberAndPicksTheNumberAsDigits()
    {
        application.grantPermissions(PERMISSIONS);
        Start.addContact(RuntimeEnvironment.getApplication(), "Ann", "(02) 2345-6789");
        Start.addContact(RuntimeEnvironment.getApplication(), "Bob", "0912-345-678");
        launch();
        tap(view(R.id.btn_contacts));
        // Rows show name and number exactly as stored, joined by " , ".
        assertEquals("Bob , 0912-345-678", text(row(R.id.lv_contacts, 1)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(row(R.id.lv_contacts, 0));
        assertEquals("0223456789", text(view(R.id.edt_dstn)));
        assertFalse(dialog.isShowing());

        tap(view(R.id.btn_contacts));
        // Cancelling as the back key does, then reopening, lists the contacts again.
        ShadowDialog.getLatestDialog().cancel();
        tap(view(R.id.btn_contacts));
        assertEquals("Ann , (02) 2345-6789", text(row(R.id.lv_contacts, 0)));
    }

    @Test
    public void contactsShowsTheMessageWhenThereAreNone()
    {
        application.grantPermissions(PERMISSIONS);
        launch();
        tap(view(R.id.btn_contacts));
        assertEquals(View.VISIBLE, dialogView(R.id.tv_msg).getVisibility());
        // The loading indicator is gone once the empty result has arrived.
        assertEquals(View.GONE, dialogView(R.id.avi).getVisibility());
    }

    @Test
    public void contactsWithAPermissionMissingAsksAgainAndShowsNothing()
    {
        application.grantPermissions(READ_CONTACTS);
        launch();
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        tap(view(R.id.btn_contacts));
        // A new request object, not the one made at launch, shows the tap asked again.
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void videoOpensTheYouTubeAppOrAnyViewer()
    {
        launch();
        tap(view(R.id.btn_video));
        Intent video = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("com.google.android.youtube", video.getPackage());
        assertEquals("https://www.youtube.com/watch?v=7CBfrkM2d_U&feature=youtu.be", video.getDataString());

        ComponentName viewer = new ComponentName("viewer", "viewer.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents carry CATEGORY_DEFAULT, so without it the filter would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        application.checkActivities(true);
        tap(view(R.id.btn_video));
        video = application.getNextStartedActivity();
        assertNull(video.getPackage());
    }

    @Test
    public void aTouchOrTheBackgroundHidesTheKeyboard()
    {
        launch();
        View pin = view(R.id.edt_pin);
        pin.requestFocus();
        // The shadow activity reports only the focus it is told of.
        shadowOf(activity).setCurrentFocus(pin);
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(pin, 0);
        long now = SystemClock.uptimeMillis();
        // A down event at (1, 1) on the activity window should hide the keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        keyboard.showSoftInput(pin, 0);
        // Child 0 of the content frame is the layout's root view, standing for the screen's
        // background.
        tap(((ViewGroup) view(android.R.id.content)).getChildAt(0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
