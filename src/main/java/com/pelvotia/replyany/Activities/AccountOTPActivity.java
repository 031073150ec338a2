/*
 * Checks the SMS code for a phone number and then records the result in the Firebase database and
 * in shared preferences. The verification id comes from MyApplication: LoginActivity stores it
 * before starting this screen, and a resend here replaces it. signIn is the single path for both a
 * typed code and an automatic verification. After sign-in it reads the whole "users" node, then
 * either registers a new user through registerUser and getPhoneContacts or rewrites an existing
 * record. It saves the user in "REPLY_ANY_DATA" and finally clears the task into HomeActivity.
 */
package com.pelvotia.replyany.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Models.UsersM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Checks the code sent to the "mobileNumber" extra, with the verification id and resend token that
 * MyApplication holds. Started by LoginActivity with "isLogin" true, it signs the user in and
 * registers a first-time user; started by AccountFragment, it moves the signed-in user's record to
 * the new number. Both end in HomeActivity.
 */
public class AccountOTPActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Account OTP Activity";
    /**
     * Length of a new user's trial, counted from the first sign-in.
     */
    private static final int TRYAL_DAYS = 7;
    /**
     * Written as both the start time and the end time of every contact in the GENERAL message that
     * registerUser creates.
     */
    private static final String NO_TIME = "1970-01-01 01:01:01";
    /**
     * registerUser adds one SettingsM per name, each switched on. Push keys sort by creation time,
     * so the children end up in this array's order.
     */
    private static final String[] SETTING_NAMES = {"call_setting", "sms_setting", "whatsapp_setting",
            "facebook_setting", "insta_setting", "skype_setting", "gmail_setting"};

    RelativeLayout rel_back;
    TextView tv_mobile_number, tv_verify, tv_resend;
    EditText et_otp;
    /**
     * The full number with its country prefix, as LoginActivity built it, for example
     * "+919876543210". signIn compares it exactly against the stored userMobile, so a number typed
     * without the prefix would not match.
     */
    String mobileNumber;
    /**
     * Defaults to false when the extra is missing, so a launch without it is treated as a number
     * change.
     */
    boolean isLogin;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_otp);
        mobileNumber = getIntent().getStringExtra("mobileNumber");
        isLogin = getIntent().getBooleanExtra("isLogin", false);

        rel_back = findViewById(R.id.rel_back);
        tv_mobile_number = findViewById(R.id.tv_mobile_number);
        tv_verify = findViewById(R.id.tv_verify);
        tv_resend = findViewById(R.id.tv_resend);
        et_otp = findViewById(R.id.et_otp);

        tv_mobile_number.setText(mobileNumber);
        rel_back.setOnClickListener(this);
        tv_verify.setOnClickListener(this);
        tv_resend.setOnClickListener(this);

        // Used by a resend only; the first code was asked for by the screen that started this one.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                signIn(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                Utils.hideTransparentProgressDialog();
                Toast.makeText(AccountOTPActivity.this, "Invalid phone number.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Utils.hideTransparentProgressDialog();
                MyApplication.getInstance().setVerificationId(verificationId);
                MyApplication.getInstance().setmResendToken(token);
                Toast.makeText(AccountOTPActivity.this, "Verification code sent", Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rel_back:
                finish();
                break;
            case R.id.tv_verify:
                // Trimmed so that a code pasted with spaces still matches; an empty field stops
                // here, before any call to Firebase.
                String code = et_otp.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(this, "Please enter the verification code", Toast.LENGTH_LONG).show();
                } else {
                    // The credential pairs the typed code with the verification id in
                    // MyApplication, so the order matters: onCodeSent in LoginActivity or in a
                    // resend must have run first.
                    signIn(PhoneAuthProvider.getCredential(MyApplication.getInstance().getVerificationId(), code));
                }
                break;
            case R.id.tv_resend:
                Utils.showTransparentDialog(this);
                // The 60-second timeout and this activity are passed to Firebase. The resend token
                // from the earlier request makes Firebase send a fresh SMS instead of reusing the
                // pending one.
                PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60, TimeUnit.SECONDS, this,
                        mCallbacks, MyApplication.getInstance().getmResendToken());
                break;
        }
    }

    public void signIn(PhoneAuthCredential credential) {
        // showTransparentDialog first dismisses any spinner still showing, so a resend spinner
        // cannot stack under this one.
        Utils.showTransparentDialog(this);
        FirebaseAuth.getInstance().signInWithCredential(credential, new FirebaseAuth.OnSignInListener() {
            @Override
            public void onSignIn(final FirebaseUser user, FirebaseException error) {
                // A wrong or expired code ends here. The user stays on this screen and can type
                // the code again or ask for a resend.
                if (error != null) {
                    Utils.hideTransparentProgressDialog();
                    Toast.makeText(AccountOTPActivity.this, "Invalid verification code.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Reads every user once and matches on the client. The time this takes grows with
                // the number of users, and the listener fires a single time.
                FirebaseDatabase.getInstance().getReference("users").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // USER_ID is read only when changing a number; for a sign-in on a fresh
                        // install it is the default empty string and is not used.
                        SharedPreferences sp = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
                        String userId = sp.getString("USER_ID", "");
                        UsersM found = null;
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            UsersM users = postSnapshot.getValue(UsersM.class);
                            // A sign-in looks for the number; a number change for the user's own record.
                            if (isLogin ? mobileNumber.equals(users.getUserMobile()) : userId.equals(users.getUserId())) {
                                found = users;
                                break;
                            }
                        }

                        // Sign-in with no match registers a new user. A number change with a match
                        // rewrites that record under its own id. Sign-in with a match keeps the
                        // record as it is. A number change with no match writes nothing and stores
                        // nothing, yet still goes on to HomeActivity.
                        if (found == null && isLogin) {
                            found = registerUser(user.getUid());
                        } else if (found != null && !isLogin) {
                            // setValue replaces the whole record, so every other field is copied.
                            FirebaseDatabase.getInstance().getReference("users").child(found.getUserId())
                                    .setValue(new UsersM(found.getUserId(), mobileNumber, found.getPremiumStartDate(),
                                            found.getPremiumEndDate(), found.getTryalStartDate(), found.getTryalEndDate(),
                                            found.getIsPremiumUser()));
                        }

                        if (found != null) {
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putBoolean("IS_VERIFICATION_COMPLETE", true);
                            ed.putString("USER_ID", found.getUserId());
                            ed.putString("USER_MOBILE", mobileNumber);
                            ed.putString("TRYAL_END_DATE", found.getTryalEndDate());
                            ed.putBoolean("IS_PREMIUM_USER", found.getIsPremiumUser());
                            // commit writes synchronously, so IS_VERIFICATION_COMPLETE is already
                            // on disk when HomeActivity starts. LoginActivity reads that flag on
                            // the next launch to skip this flow.
                            ed.commit();
                        }

                        Utils.hideTransparentProgressDialog();
                        Intent intent = new Intent(AccountOTPActivity.this, HomeActivity.class);
                        // Clearing the task removes LoginActivity and this screen, so Back from
                        // HomeActivity leaves the app instead of returning to the code entry.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Utils.hideTransparentProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Stores a first-time user: the record with a trial from today, every reply setting on, and a
     * GENERAL message, switched on, for all phone contacts.
     */
    public UsersM registerUser(String uid) {
        // The trial checks parse TRYAL_END_DATE with this pattern.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        // Calendar does the month rollover. For example, day 28 of a 30-day month plus TRYAL_DAYS
        // gives day 5 of the next month.
        Calendar c = Calendar.getInstance();
        String today = df.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, TRYAL_DAYS);
        UsersM usersM = new UsersM(uid, mobileNumber, null, null, today, df.format(c.getTime()), false);
        // setValue is asynchronous and its result is not awaited. The returned object is what
        // signIn saves to preferences, whether or not the write succeeds.
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(usersM);

        DatabaseReference settings = FirebaseDatabase.getInstance().getReference("user_settings").child(uid);
        for (String name : SETTING_NAMES) {
            // push() makes a unique key on the device without a server round trip, so all the
            // settings get their ids at once.
            String settingId = settings.push().getKey();
            settings.child(settingId).setValue(new SettingsM(settingId, name, true));
        }

        DatabaseReference messages = FirebaseDatabase.getInstance().getReference("messages").child(uid);
        String messageId = messages.push().getKey();
        // When getPhoneContacts returns an empty list, as it does without permission, the message
        // is still stored, just with no contacts.
        messages.child(messageId).setValue(new HomeMessageM(uid, messageId,
                getString(R.string.default_general_message), "GENERAL", true, getPhoneContacts()));
        return usersM;
    }

    /**
     * The phone's numbers as the contact pickers list them: spaces and punctuation cleaned, sorted by
     * name, and a number equal to its neighbour's dropped. Empty without READ_CONTACTS.
     */
    public List<UserMessageContacts> getPhoneContacts() {
        List<UserMessageContacts> contacts = new ArrayList<>();
        // The permission is only checked here, never requested, so a user who has not granted it
        // gets an empty list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return contacts;
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cursor == null)
            return contacts;
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // All spaces go first, so by the time the loop runs, punctuation is the only thing
            // left to clean.
            String phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
            String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            // The loop reads phoneNum again after each replacement, so it walks the shortened
            // string. For "+91(987)654-3210", the "(" at index 3 removes every punctuation mark at
            // once, giving "+919876543210". A "+" is a symbol, not punctuation, so it is kept.
            for (int i = 0; i < phoneNum.length(); i++) {
                String chr = String.valueOf(phoneNum.charAt(i));
                if (chr.equals("(")) {
                    phoneNum = phoneNum.replaceAll("\\p{P}", "");
                }
                if (chr.equals("-")) {
                    phoneNum = phoneNum.replaceAll("-", "");
                }
                if (chr.equals(" ")) {
                    phoneNum = phoneNum.replaceAll(" ", "");
                }
            }
            contacts.add(new UserMessageContacts(name, phoneNum, imageUri, NO_TIME, NO_TIME, false, false));
        }
        cursor.close();

        // compareTo is case-sensitive, so all names starting with a capital letter sort ahead of
        // those starting with a lowercase one.
        Collections.sort(contacts, new Comparator<UserMessageContacts>() {
            @Override
            public int compare(UserMessageContacts o1, UserMessageContacts o2) {
                return o1.getContactName().compareTo(o2.getContactName());
            }
        });
        List<UserMessageContacts> uniqueContacts = new ArrayList<>();
        // Only neighbours are compared after the name sort. "Ann 123" twice keeps one entry, but
        // "Ann 123", "Bob 456", "Cal 123" keeps all three.
        for (int i = 0; i < contacts.size(); i++) {
            if (i == 0 || !contacts.get(i).getContactNumber().equals(contacts.get(i - 1).getContactNumber()))
                uniqueContacts.add(contacts.get(i));
        }
        return uniqueContacts;
    }
}
