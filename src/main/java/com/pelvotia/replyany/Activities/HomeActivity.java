/*
 * Hosts the main screen: a side drawer whose rows swap fragments into one container, a switch that
 * turns every reply setting on or off, and in-app billing. onCreate reads the stored user id from
 * the "REPLY_ANY_DATA" preferences, builds the Firebase references from it, starts billing setup
 * in the background, asks for notification access if it is missing, then shows the home fragment
 * and wires the drawer. The deactivate switch writes its state to preferences and then rewrites
 * each known setting under user_settings/<userId> in Firebase, copying call and SMS state into
 * preferences too. A purchase result with request code 10001 and RESULT_OK marks the current user
 * as premium both in preferences and in the users node.
 */
package com.pelvotia.replyany.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Fragments.AccountFragment;
import com.pelvotia.replyany.Fragments.FaqFragment;
import com.pelvotia.replyany.Fragments.GoPremiumFragment;
import com.pelvotia.replyany.Fragments.HistoryFragment;
import com.pelvotia.replyany.Fragments.HomeFragment;
import com.pelvotia.replyany.Fragments.SettingsFragment;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UsersM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.Utils;
import com.pelvotia.replyany.Support.util.IabHelper;
import com.pelvotia.replyany.Support.util.IabResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on its own drawer rows; onClick tells them apart by view id.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Set in init(), which onCreate calls last; signOut depends on it.
     */
    private FirebaseAuth mAuth;
    /**
     * Toggled by performNavMenuAction before every drawer action.
     */
    public DrawerLayout mDrawerLayout;
    /**
     * Drawer rows found in initializeLeftMenu; onClick switches on the ids of the ones given this
     * activity as listener.
     */
    RelativeLayout rel_msg_list, rel_history, rel_account, rel_settings, rel_remove_ads, rel_faq,
            rel_go_premium, rel_logout, rel_deactivate_all;

    Switch switch_deactivate_all;

    DatabaseReference groupsDatabase;

    /**
     * databaseSettings points at user_settings/<userId> and is read by deactivateAllSettings;
     * databaseUsers points at the whole users node and is read after a purchase.
     */
    DatabaseReference databaseSettings, databaseUsers;
    String userId;

    /**
     * Scratch lists refilled by the single-value listeners; each read clears its list first so
     * repeated reads do not pile up duplicates.
     */
    List<SettingsM> settingsMS;
    List<UsersM> usersMS;


    // Google play billing
    //The value of the key corresponds to the ProductID for an in-app product
    //"android.test.purchased" is a sample ProductID
    static final String ITEM_SKU = "android.test.purchased";

    // The helper object
    public IabHelper mHelper;
    /**
     * Becomes true only inside the billing setup callback on success, so it reads false until
     * setup finishes and stays false if setup fails.
     */
    public boolean payListo = false;
    //Put here the full public_key string from the Service Console
    String base64EncodedPublicKey;

    /**
     * Order matters here: userId must be read before the settings reference is built, and
     * setContentView must run before homeFragment and initializeLeftMenu look up views and the
     * fragment container.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences mPrefs = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        // Comes from preferences written outside this class; every settings read and write below
        // is keyed by it.
        userId = mPrefs.getString("USER_ID", null);

        // Fixed to this user's settings node for the life of the activity.
        databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings").child(userId);
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");

        // Supplies drawer_layout, the menu rows and fragment_container used by the calls that
        // follow.
        setContentView(R.layout.activity_home);

        // Google play billing
        base64EncodedPublicKey = getString(R.string.in_app_billing_api_key);
        mHelper = null;
        // Built from the key string in resources; startSetup then connects in the background and
        // reports through the listener.
        mHelper = new IabHelper(this, base64EncodedPublicKey);//From Google Play Console
        // The callback arrives later, so code after this line runs before billing is known to be
        // ready.
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               Toast.makeText(HomeActivity.this, "In-app billing failed", Toast.LENGTH_LONG).show();
                                           } else {
                                               payListo = true;
                                               //In-app billing is setup results are good
                                           }
                                       }
                                   });


        //check notification listner
        final String notificationListenerString = Settings.Secure.getString(this.getContentResolver(),
                "enabled_notification_listeners");

        // The secure setting lists the enabled notification listener components, or is null when
        // none are enabled; a substring match on this package name counts as enabled.
        if (notificationListenerString == null || !notificationListenerString.contains(getPackageName())) {
            showNotiListnerDialog();
        }

        // First fragment goes in via the same replace-and-back-stack path as the menu items.
        homeFragment();
        initializeLeftMenu();
        init();
    }

    public void init() {
        mAuth = FirebaseAuth.getInstance();
    }

    public void initializeLeftMenu() {
        SharedPreferences pref = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        // Defaults to true when nothing is stored, so on a first run the switch shows as checked.
        boolean deactivateAll = pref.getBoolean("DEACTIVATE_ALL_MESSAGES", true);

        settingsMS = new ArrayList<>();
        usersMS = new ArrayList<>();

        mDrawerLayout = findViewById(R.id.drawer_layout);

        rel_msg_list = findViewById(R.id.rel_msg_list);
        rel_history = findViewById(R.id.rel_history);
        rel_account = findViewById(R.id.rel_account);
        rel_settings = findViewById(R.id.rel_settings);
        rel_remove_ads = findViewById(R.id.rel_remove_ads);
        rel_faq = findViewById(R.id.rel_faq);
        rel_go_premium = findViewById(R.id.rel_go_premium);
        rel_logout = findViewById(R.id.rel_logout);

        rel_deactivate_all = findViewById(R.id.rel_deactivate_all);
        switch_deactivate_all = findViewById(R.id.switch_deactivate_all);

        rel_msg_list.setOnClickListener(this);
        rel_history.setOnClickListener(this);
        rel_account.setOnClickListener(this);
        rel_settings.setOnClickListener(this);
        rel_remove_ads.setOnClickListener(this);
        rel_faq.setOnClickListener(this);
        rel_go_premium.setOnClickListener(this);
        rel_logout.setOnClickListener(this);

        // The checked state is set before the listener is attached on the next statement, so
        // restoring it does not fire deactivateAllSettings or write to Firebase.
        if (deactivateAll) {
            switch_deactivate_all.setChecked(true);
        } else {
            switch_deactivate_all.setChecked(false);
        }

        switch_deactivate_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // commit() writes synchronously, so the stored flag is updated before the Firebase
                // read starts.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA",
                        MODE_PRIVATE).edit();
                editor.putBoolean("DEACTIVATE_ALL_MESSAGES", b);
                editor.commit();

                deactivateAllSettings(b);
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must press Ok; Ok
     * checks the setting again because access may have been granted meanwhile, and opens the
     * system listener settings only if it is still missing.
     */
    public void showNotiListnerDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        final AlertDialog.Builder alert1 = alertDialogBuilder.setMessage("Reply Any needs to access notifications so that it can auto" +
                " reply to third parties app. Please edit your notifications settings.");

        alert1.setCancelable(false);
        alert1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String notificationListenerString = Settings.Secure.getString(HomeActivity.this.getContentResolver(),
                        "enabled_notification_listeners");
                if (notificationListenerString == null || !notificationListenerString.contains(getPackageName())) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alert1.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Every row first toggles the drawer, which normally closes it because the rows sit inside
        // it; remove ads does nothing more than that.
        switch (view.getId()) {

            case R.id.rel_msg_list:
                performNavMenuAction();
                homeFragment();
                break;

            case R.id.rel_history:
                performNavMenuAction();
                historyFragment();
                break;

            case R.id.rel_account:
                performNavMenuAction();
                accountFragment();
                break;

            case R.id.rel_settings:
                performNavMenuAction();
                settingsFragment();
                break;

            case R.id.rel_remove_ads:
                performNavMenuAction();

                break;

            case R.id.rel_faq:
                performNavMenuAction();
                faqFragment();
                break;

            case R.id.rel_go_premium:
                performNavMenuAction();
                goPremiumFragment();
                break;

            case R.id.rel_logout:
                performNavMenuAction();
                signOut();
                break;
        }
    }


    /**
     * Only request code 10001 with RESULT_OK is handled; other results and cancelled purchases
     * change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchase request
        if (requestCode == 10001) {

            //  check whether the purchase was successful
            if (resultCode == RESULT_OK) {

                // Reads the whole users node once, loads every child into usersMS, then searches
                // the list for the entry whose id equals this activity's userId.
                databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        usersMS.clear();

                        for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                            UsersM users = userSnapshot.getValue(UsersM.class);
                            usersMS.add(users);
                        }

                        for (int i = 0; i < usersMS.size(); i++) {

                            UsersM users = usersMS.get(i);

                            String userId = users.getUserId();
                            String userMobile = users.getUserMobile();
                            String premiumStartDate = users.getPremiumStartDate();
                            String premiumEndDate = users.getPremiumEndDate();
                            String tryalStartDate = users.getTryalStartDate();
                            String tryalEndDate = users.getTryalEndDate();

                            // Skips other users' records; the local userId here shadows the field,
                            // hence the qualified HomeActivity.this.userId.
                            if (!userId.equals(HomeActivity.this.userId))
                                continue;

                            // Activate premium status
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA",
                                    MODE_PRIVATE).edit();
                            // The premium flag is stored locally before the Firebase write, so it
                            // is set even if that write later fails.
                            editor.putBoolean("IS_PREMIUM_USER", true);
                            editor.commit();

                            DatabaseReference databaseUsers = FirebaseDatabase.getInstance().getReference("users");

                            // Rebuilds the record from the fields just read with true as the last
                            // argument, then setValue replaces users/<userId> with it; the break
                            // stops after the first match.
                            UsersM u = new UsersM(userId, userMobile, premiumStartDate, premiumEndDate, tryalStartDate,
                                    tryalEndDate, true);

                            databaseUsers.child(userId).setValue(u);
                            break;
                        }
                    }

                    // A failed read is ignored: no message, and neither preferences nor Firebase
                    // change.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }
    }

    /**
     * Reads this user's settings once and rewrites each recognised setting with settingValue,
     * keeping its id. For example, turning the switch off writes false to all seven known names,
     * and also stores false under IS_SETTINGS_CALL_ON and IS_SETTINGS_SMS_ON; the other five are
     * changed only in Firebase. Entries with any other name are left alone.
     */
    public void deactivateAllSettings(final boolean settingValue) {

        databaseSettings.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //clearing the previous settings list
                settingsMS.clear();

                //getting all settings
                for (DataSnapshot settingSnapshot : dataSnapshot.getChildren()) {
                    //getting setting

                    SettingsM setting = settingSnapshot.getValue(SettingsM.class);
                    //adding setting to the list
                    settingsMS.add(setting);
                }

                // Works on the list just filled from the snapshot, so it sees exactly the settings
                // stored at read time.
                for (int i = 0; i < settingsMS.size(); i++) {

                    final SettingsM settingM = settingsMS.get(i);

                    // Names are matched exactly and case-sensitively against the seven fixed
                    // strings below.
                    if (settingM.getSettingName().equals("call_setting")) {

                        // Save call setting status
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA",
                                MODE_PRIVATE).edit();
                        editor.putBoolean("IS_SETTINGS_CALL_ON", settingValue);
                        editor.commit();

                        // Writes to user_settings/<userId>/<settingId>, the same path the entry
                        // was read from, so the record is overwritten in place rather than added.
                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "call_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);

                    } else if (settingM.getSettingName().equals("sms_setting")) {

                        // Save sms setting status
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA",
                                MODE_PRIVATE).edit();
                        editor.putBoolean("IS_SETTINGS_SMS_ON", settingValue);
                        editor.commit();

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "sms_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);

                    } else if (settingM.getSettingName().equals("whatsapp_setting")) {

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "whatsapp_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);

                    } else if (settingM.getSettingName().equals("facebook_setting")) {

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "facebook_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);
                    } else if (settingM.getSettingName().equals("insta_setting")) {

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "insta_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);
                    } else if (settingM.getSettingName().equals("skype_setting")) {

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "skype_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);
                    } else if (settingM.getSettingName().equals("gmail_setting")) {

                        DatabaseReference databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings");
                        SettingsM s = new SettingsM(settingM.getSettingId(), "gmail_setting", settingValue);
                        databaseSettings.child(userId).child(settingM.getSettingId()).setValue(s);
                    }
                }

                // Dismisses the transparent progress dialog through Utils once every write has
                // been issued; the writes themselves may still be in flight.
                Utils.hideTransparentProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read nothing is written and the switch keeps its new position and
                // stored value.
                Toast.makeText(HomeActivity.this, "Could not update settings", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Signs out of Firebase and clears only the verification flag; USER_ID and the other stored
     * values stay in preferences.
     */
    private void signOut() {
        mAuth.signOut();

        // Reset the verification flag
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("REPLY_ANY_DATA",
                MODE_PRIVATE).edit();
        editor.putBoolean("IS_VERIFICATION_COMPLETE", false);
        editor.commit();

        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops this activity and its back stack, so back from the login
        // screen cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Toggles rather than always closing, so a call made while the drawer is shut opens it.
     */
    public void performNavMenuAction() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Replaces whatever is in fragment_container with a new HomeFragment and adds the change to
     * the back stack; each menu method below follows the same steps with its own fragment and tag.
     */
    public void homeFragment() {

        getSupportFragmentManager().findFragmentByTag("HomeFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = HomeFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "HomeFragment").addToBackStack(null);
        transaction.commit();
    }

    public void accountFragment() {

        getSupportFragmentManager().findFragmentByTag("AccountFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = AccountFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "AccountFragment").addToBackStack(null);
        transaction.commit();
    }

    public void faqFragment() {

        getSupportFragmentManager().findFragmentByTag("FaqFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = FaqFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "FaqFragment").addToBackStack(null);
        transaction.commit();
    }

    public void settingsFragment() {

        getSupportFragmentManager().findFragmentByTag("FaqFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = SettingsFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "SettingsFragment").addToBackStack(null);
        transaction.commit();
    }

    public void historyFragment() {

        getSupportFragmentManager().findFragmentByTag("FaqFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = HistoryFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "HistoryFragment").addToBackStack(null);
        transaction.commit();
    }

    public void goPremiumFragment() {

        getSupportFragmentManager().findFragmentByTag("FaqFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = GoPremiumFragment.newInstance();
        transaction.replace(R.id.fragment_container, fragment, "GoPremiumFragment").addToBackStack(null);
        transaction.commit();
    }

    /**
     * Uses the EditText's window token; flag 0 asks the input method to hide with no extra
     * conditions.
     */
    public void hideSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Overrides default back handling, so back always asks to exit and never pops the fragment
     * entries added by the menu methods.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog() {

        android.support.v7.app.AlertDialog.Builder builder;
        // From Lollipop up the dialog uses the platform Material alert theme; older versions use
        // the builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Exit")
                .setMessage("Are you sure you want to Exit?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() closes the activity, then System.exit(0) ends the whole
                        // process, so nothing else in the app keeps running.
                        HomeActivity.this.finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
