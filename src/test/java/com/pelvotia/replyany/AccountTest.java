/*
 * Drives the account screen inside HomeActivity with Robolectric. Before each test, openAccount
 * sets the SIM country, signs in with the default number and opens the account fragment from the
 * drawer row. The tests then use the repeat-delay picker, the on-screen number keypad and the code
 * confirmation screen. Each result is checked in the views, in the SharedPreferences from prefs()
 * and in the user record read back with read(). The local tap helpers click and then drain the
 * main looper, so every assertion sees the work the click posted.
 */
package com.pelvotia.replyany;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Fragments.AccountFragment;
import com.pelvotia.replyany.Models.UsersM;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account screen, reached from the drawer after signing in. */
public class AccountTest extends Host {

    /**
     * Cast from signIn(), which returns HomeActivity only when the default sign-in reaches the
     * home screen; otherwise it returns the code screen and this cast fails.
     */
    private HomeActivity home;
    private View account;

    /** The host's part: an Indian SIM, whose country code the account screen preselects. */
    @Before
    public void openAccount() {
        // Set before signIn() starts any activity, so every screen created afterwards sees the
        // Indian SIM.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        home = (HomeActivity) signIn();
        click(home, R.id.rel_account);
        // getView() is read only after click() has idled, so the fragment found by its tag is
        // already attached and laid out.
        account = home.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
    }

    @Test
    public void pickedRepeatDelayIsSaved() {
        tap(account, R.id.rel_minutes);
        // The request is peeked, not consumed, so next(home) can still start it; the same intent
        // is needed again on receiveResult so the result matches its request.
        Intent pick = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity minutes = next(home);
        clickRow(minutes, R.id.recycler_minutes, "30");
        // Robolectric does not pass results between activities by itself, so the picker's result
        // code and intent are delivered to home by hand.
        shadowOf(home).receiveResult(pick, shadowOf(minutes).getResultCode(), shadowOf(minutes).getResultIntent());
        assertEquals("30", text(R.id.tv_message_time));

        tap(account, R.id.tv_next);
        assertEquals("30", prefs().getString("TIME_DURATION", null));
        assertEquals("Your repeat message delay time modified successfully", ShadowToast.getTextOfLatestToast());
        // The picker's start was already consumed by next(home), so a null here means saving
        // launched no further screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void newNumberTypedOnTheKeypadIsConfirmedByItsCode() {
        // Snapshot taken before the change, so the id and trial end date can be compared after the
        // number is replaced.
        UsersM before = read("users", UsersM.class).get(0);
        tap(account, R.id.et_mobile_number);
        Dialog keypad = ShadowDialog.getLatestDialog();
        // One tap on the cross removes the last digit: "9876543210" becomes "987654321".
        tap(keypad.findViewById(R.id.cv_cross));
        assertEquals("987654321", text(R.id.et_mobile_number));
        // Nine more taps remove the remaining nine digits, leaving the field empty before the new
        // number is keyed.
        for (int i = 0; i < 9; i++) tap(keypad.findViewById(R.id.cv_cross));
        for (int key : new int[]{R.id.cv_9, R.id.cv_1, R.id.cv_2, R.id.cv_3, R.id.cv_4, R.id.cv_5, R.id.cv_6,
                R.id.cv_7, R.id.cv_8, R.id.cv_0}) tap(keypad.findViewById(key));
        assertEquals("9123456780", text(R.id.et_mobile_number));
        tap(keypad.findViewById(R.id.cv_done));
        assertFalse(keypad.isShowing());

        Activity otp = next(home);
        // The code screen shows the keyed number with the SIM's "+91" prefix added.
        assertEquals("+919123456780", text(otp, R.id.tv_mobile_number));
        type(otp, R.id.et_otp, sentCode());
        click(otp, R.id.tv_verify);
        assertEquals(HomeActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        List<UsersM> users = read("users", UsersM.class);
        // Still exactly one record, with the same id and trial end date, so the change updates the
        // signed-in user in place instead of adding a user.
        assertEquals(1, users.size());
        assertEquals(before.getUserId(), users.get(0).getUserId());
        assertEquals("+919123456780", users.get(0).getUserMobile());
        assertEquals(before.getTryalEndDate(), users.get(0).getTryalEndDate());
        assertEquals("+919123456780", prefs().getString("USER_MOBILE", null));
    }

    @Test
    public void shortNewNumberIsRefused() {
        tap(account, R.id.et_mobile_number);
        Dialog keypad = ShadowDialog.getLatestDialog();
        // The test relies on a long press on the cross clearing the whole field, so the two taps
        // below leave only "12".
        keypad.findViewById(R.id.cv_cross).performLongClick();
        tap(keypad.findViewById(R.id.cv_1));
        tap(keypad.findViewById(R.id.cv_2));
        tap(keypad.findViewById(R.id.cv_done));
        assertEquals("Invalid phone number.", ((EditText) account.findViewById(R.id.et_mobile_number)).getError().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The stored number is unchanged: "+91" from the India sign-in plus "9876543210".
        assertEquals("+919876543210", read("users", UsersM.class).get(0).getUserMobile());
    }

    @Test
    public void newNumberSavedWithoutPhonePermissionsGetsItsCode() {
        // setUpHost granted these two permissions; they are denied here, and the account screen is
        // opened again so it runs under the denial.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
        click(home, R.id.rel_account);
        account = home.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        ((EditText) account.findViewById(R.id.et_mobile_number)).setText("9123456780");
        // The number is set directly, bypassing the keypad; the save button alone must lead to the
        // code screen.
        tap(account, R.id.tv_next);
        assertEquals("+919123456780", text(next(home), R.id.tv_mobile_number));
    }

    /**
     * Finds the child by id under the given view and taps it.
     */
    private static void tap(View view, int id) {
        tap(view.findViewById(id));
    }

    /**
     * Clicks, then runs the main looper's pending tasks so toasts, dialogs and started activities
     * exist before the next assertion.
     */
    private static void tap(View view) {
        view.performClick();
        idle();
    }

    /**
     * Reads a text view inside the account fragment's view.
     */
    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text view in another activity, such as the code screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
