package com.pelvotia.replyany;

import android.app.Activity;

import com.pelvotia.replyany.Activities.AccountOTPActivity;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.LoginActivity;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UsersM;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends Host {

    @Test
    public void firstSignInRegistersTheUserAndLandsOnHome() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        assertTrue(home instanceof HomeActivity);

        List<UsersM> users = read("users", UsersM.class);
        assertEquals(1, users.size());
        assertEquals("+919876543210", users.get(0).getUserMobile());
        String uid = users.get(0).getUserId();
        assertEquals(uid, prefs().getString("USER_ID", null));
        assertEquals(7, read("user_settings/" + uid, SettingsM.class).size());
        List<HomeMessageM> messages = read("messages/" + uid, HomeMessageM.class);
        assertEquals("GENERAL", messages.get(0).getMessageType());
        assertEquals("+919876500001", messages.get(0).getUserMessageContacts().get(0).getContactNumber());
    }

    @Test
    public void signedInUserStartsOnHome() {
        signIn();
        LoginActivity login = start(LoginActivity.class);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
