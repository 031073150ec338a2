/*
 * Tests phone sign-in end to end through the login, code and country-list screens. Each test
 * drives the screens with helpers inherited from Host. It then checks what the app saved: database
 * records read back by path, shared preferences, toasts, field errors and the next activity
 * started.
 */
package com.pelvotia.replyany;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvotia.replyany.Activities.AccountOTPActivity;
import com.pelvotia.replyany.Activities.CountryCodesActivity;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.LoginActivity;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UsersM;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends Host {

    @Test
    public void firstSignInRegistersTheUserAndLandsOnHome() {
        // The contact is saved before signing in. The single GENERAL message must carry it with
        // the spaces removed: "+91 98765 00001" becomes "+919876500001".
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        assertTrue(home instanceof HomeActivity);

        List<UsersM> users = read("users", UsersM.class);
        assertEquals(1, users.size());
        // A plain signIn() ends with the number +919876543210, as stored here and in USER_MOBILE.
        assertEquals("+919876543210", users.get(0).getUserMobile());
        String uid = users.get(0).getUserId();
        // The uid kept in preferences must be the same one that keys the users record, the
        // settings path and the messages path.
        assertEquals(uid, prefs().getString("USER_ID", null));
        assertEquals("+919876543210", prefs().getString("USER_MOBILE", null));
        // Each new user gets seven settings entries under user_settings/<uid>.
        assertEquals(7, read("user_settings/" + uid, SettingsM.class).size());
        List<HomeMessageM> messages = read("messages/" + uid, HomeMessageM.class);
        assertEquals(1, messages.size());
        assertEquals("GENERAL", messages.get(0).getMessageType());
        assertEquals("+919876500001", messages.get(0).getUserMessageContacts().get(0).getContactNumber());
    }

    @Test
    public void signedInUserStartsOnHome() {
        signIn();
        LoginActivity login = start(LoginActivity.class);
        // With someone already signed in, the login screen sends them on to HomeActivity and
        // finishes itself.
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyOrShortNumberIsRefused() {
        // With the SIM country set to "in", the login screen preselects India (+91).
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        LoginActivity login = start(LoginActivity.class);
        assertEquals("India (+91)", ((TextView) login.findViewById(R.id.tv_country_code)).getText().toString());
        // With the field empty, the app shows a toast.
        click(login, R.id.tv_next);
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());

        // With five digits, the app puts an error on the field instead, and no activity starts.
        type(login, R.id.et_mobile_number, "98765");
        click(login, R.id.tv_next);
        assertEquals("Invalid phone number.", ((EditText) login.findViewById(R.id.et_mobile_number)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongCodeIsRefusedAndAResentCodeSignsIn() {
        // Passing false makes the code step fail. The code screen stays open, no user is written
        // and IS_VERIFICATION_COMPLETE stays false.
        Activity otp = signIn("India", "9876543210", false);
        assertTrue(otp instanceof AccountOTPActivity);
        assertFalse(otp.isFinishing());
        assertEquals("Invalid verification code.", ShadowToast.getTextOfLatestToast());
        assertTrue(read("users", UsersM.class).isEmpty());
        assertFalse(prefs().getBoolean("IS_VERIFICATION_COMPLETE", false));

        click(otp, R.id.tv_resend);
        assertEquals("Verification code sent", ShadowToast.getTextOfLatestToast());
        // The stub PhoneAuthProvider logs every code it sends under this tag. Two entries mean the
        // first send plus the resend.
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthProvider").size());
        // The stub gives each resend a new verification id and code. sentCode() is what supplies
        // the code typed here.
        type(otp, R.id.et_otp, sentCode());
        click(otp, R.id.tv_verify);
        assertEquals(HomeActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+919876543210", read("users", UsersM.class).get(0).getUserMobile());
    }

    @Test
    public void signingInAgainFindsTheSameUser() {
        Activity home = signIn();
        String uid = prefs().getString("USER_ID", null);
        // Logging out returns to LoginActivity.
        click(home, R.id.rel_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The stub FirebaseAuth derives the uid from the phone number, so signing in again gives
        // the same uid. The counts of 1, 1 and 7 show that the second sign-in duplicates no
        // records.
        assertTrue(signIn() instanceof HomeActivity);
        assertEquals(uid, prefs().getString("USER_ID", null));
        assertEquals(1, read("users", UsersM.class).size());
        assertEquals(1, read("messages/" + uid, HomeMessageM.class).size());
        assertEquals(7, read("user_settings/" + uid, SettingsM.class).size());
    }

    @Test
    public void countrySearchMatchesNamesInAnyCaseAndWidensAgain() {
        Activity countries = start(CountryCodesActivity.class);
        RecyclerView list = countries.findViewById(R.id.recycler_countries);
        int all = list.getAdapter().getItemCount();
        // The query uses mixed case to show that matching ignores case.
        type(countries, R.id.et_search, "uNITED");
        // Lets the filtering work queued on the main looper run.
        idle();
        // Measuring and laying out the list makes the RecyclerView bind its rows so that texts can
        // read them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("United Arab Emirates (+971)\nUnited Kingdom (+44)\nUnited States (+1)\n", texts(list));
        // Clearing the query must bring back the full list.
        type(countries, R.id.et_search, "");
        idle();
        assertEquals(all, list.getAdapter().getItemCount());
    }
}
