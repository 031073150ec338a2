/*
 * Loads and edits the user's seven per-channel switches, stored as SettingsM records under the
 * user's child of user_settings in the Realtime Database. onCreateView resolves the user id and
 * reference, shows a progress dialog and calls init, which reads the stored settings once, sets
 * each switch from them and hides the dialog. Each switch's change listener writes its new value
 * to one record and keeps that record's id in a field, so later toggles overwrite the same node.
 * The call and sms values are also mirrored into the REPLY_ANY_DATA shared preferences, both when
 * loaded and when toggled.
 */
package com.pelvotia.replyany.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {
    //Fragments
    public static SettingsFragment fragment;

    //UI
    View rootView;

    // Firebase
    DatabaseReference databaseSettings;

    //variables
    boolean isSettingsCallOn = true;
    /**
     * Every flag starts true. A setting missing from the snapshot keeps true, and its id stays
     * null until its toggle creates the record under a new key.
     */
    boolean isSettingsSmsOn = true;
    boolean isSettingsFacebookOn = true;
    boolean isSettingsWhatsappOn = true;
    boolean isSettingsInstaOn = true;
    boolean isSettingsSkypeOn = true;
    boolean isSettingsGmailOn = true;
    /**
     * Filled from the snapshot. Each id names the child node that the matching toggle overwrites,
     * or creates when the snapshot had none.
     */
    String settingCallId;
    String settingSmsId;
    String settingFacebookId;
    String settingWhatsappId;
    String settingInstaId;
    String settingSkypeId;
    String settingGmailId;
    /**
     * Read once in onCreateView; every toggle builds its write path from it, so it must be set
     * before any switch listener runs.
     */
    String userId;

    //List & Models
    List<SettingsM> settingsMS;

    /* **************************************************************************************************
    * ********************************SettingsFragment-defaults******************************************
    * *************************************************************************************************/

    public static SettingsFragment newInstance() {
        // Kept in the static field so that getInstance returns this instance afterwards.
        fragment = new SettingsFragment();
        return fragment;
    }

    public static SettingsFragment getInstance() {
        // Before newInstance has run, every call builds an unstored fragment and the static field
        // stays null.
        if (fragment == null) {
            return new SettingsFragment();
        } else {
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        //user_id
        userId = getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).getString("USER_ID", null);
        // The one-time read and every push key below come from this per-user reference.
        databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings").child(userId);

        // The dialog stays up until one of the two callbacks of the single read hides it.
        Utils.showTransparentDialog(getActivity());

        init();
        return rootView;
    }

    public void init() {


        //array
        settingsMS = new ArrayList<>();

        //widgets
        Switch switch_call = (Switch) rootView.findViewById(R.id.switch_call);
        Switch switch_sms = (Switch) rootView.findViewById(R.id.switch_sms);
        Switch switch_whatsapp = (Switch) rootView.findViewById(R.id.switch_whatsapp);
        Switch switch_facebook = (Switch) rootView.findViewById(R.id.switch_facebook);
        Switch switch_insta = (Switch) rootView.findViewById(R.id.switch_insta);
        Switch switch_skype = (Switch) rootView.findViewById(R.id.switch_skype);
        Switch switch_gmail = (Switch) rootView.findViewById(R.id.switch_gmail);
        RelativeLayout rel_menu = (RelativeLayout) rootView.findViewById(R.id.rel_menu);

        //shared pref
        getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);

        //retrieve from firebase
        databaseSettings.addListenerForSingleValueEvent(new ValueEventListener() {
            // addListenerForSingleValueEvent delivers one snapshot and then detaches, so later
            // remote changes do not move the switches.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Nothing to show once the fragment has left its activity.
                if (getActivity() == null) {
                    return;
                }
                // Cleared before filling so the list holds only this snapshot's records.
                settingsMS.clear();

                for (DataSnapshot keyNode : dataSnapshot.getChildren()) {
                    SettingsM settingsM = keyNode.getValue(SettingsM.class);
                    settingsMS.add(settingsM);
                }

                // Records are matched by settingName: a name seen twice leaves the later record's
                // id and value, and other names are ignored. For example, a record with id k1,
                // name call_setting and value false sets settingCallId to k1 and the call flag to
                // false.
                for (int i = 0; i < settingsMS.size(); i++) {
                    SettingsM settingM = settingsMS.get(i);

                    if (settingM.getSettingName().equals("call_setting")) {
                        settingCallId = settingM.getSettingId();
                        isSettingsCallOn = settingM.getSettingValue();

                        // Only call and sms are copied into preferences here; commit writes
                        // synchronously before the loop continues.
                        SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("IS_SETTINGS_CALL_ON", settingM.getSettingValue());
                        editor.commit();

                    } else if (settingM.getSettingName().equals("sms_setting")) {
                        settingSmsId = settingM.getSettingId();
                        isSettingsSmsOn = settingM.getSettingValue();

                        SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("IS_SETTINGS_SMS_ON", settingM.getSettingValue());
                        editor.commit();

                    } else if (settingM.getSettingName().equals("whatsapp_setting")) {
                        settingWhatsappId = settingM.getSettingId();
                        isSettingsWhatsappOn = settingM.getSettingValue();

                    } else if (settingM.getSettingName().equals("facebook_setting")) {
                        settingFacebookId = settingM.getSettingId();
                        isSettingsFacebookOn = settingM.getSettingValue();

                    } else if (settingM.getSettingName().equals("insta_setting")) {
                        settingInstaId = settingM.getSettingId();
                        isSettingsInstaOn = settingM.getSettingValue();

                    } else if (settingM.getSettingName().equals("skype_setting")) {
                        settingSkypeId = settingM.getSettingId();
                        isSettingsSkypeOn = settingM.getSettingValue();

                    } else if (settingM.getSettingName().equals("gmail_setting")) {
                        settingGmailId = settingM.getSettingId();
                        isSettingsGmailOn = settingM.getSettingValue();

                    }
                }

                //set switch on off
                if (isSettingsCallOn) {
                    switch_call.setChecked(true);
                } else {
                    switch_call.setChecked(false);
                }

                if (isSettingsSmsOn) {
                    switch_sms.setChecked(true);
                } else {
                    switch_sms.setChecked(false);
                }

                if (isSettingsWhatsappOn) {
                    switch_whatsapp.setChecked(true);
                } else {
                    switch_whatsapp.setChecked(false);
                }

                if (isSettingsFacebookOn) {
                    switch_facebook.setChecked(true);
                } else {
                    switch_facebook.setChecked(false);
                }

                if (isSettingsInstaOn) {
                    switch_insta.setChecked(true);
                } else {
                    switch_insta.setChecked(false);
                }

                if (isSettingsSkypeOn) {
                    switch_skype.setChecked(true);
                } else {
                    switch_skype.setChecked(false);
                }

                if (isSettingsGmailOn) {
                    switch_gmail.setChecked(true);
                } else {
                    switch_gmail.setChecked(false);
                }

                // Hidden only after every switch has been set, so the user never sees the switches
                // before they reflect the loaded values.
                Utils.hideTransparentProgressDialog();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read leaves every switch in its layout state and every id field
                // null, so each toggle afterwards creates a new record.
                Utils.hideTransparentProgressDialog();
                Toast.makeText(rootView.getContext(), "Your settings could not be loaded, please try again later", Toast.LENGTH_LONG).show();
            }
        });

        //functions
        rel_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).performNavMenuAction();
            }
        });

        switch_call.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The preference is committed synchronously before the database write is started.
                SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                editor.putBoolean("IS_SETTINGS_CALL_ON", isChecked);
                editor.commit();

                // With no stored record, push() generates a new key locally; keeping it in
                // settingCallId makes later toggles overwrite that node instead of adding more.
                if (settingCallId == null) {
                    settingCallId = databaseSettings.push().getKey();
                }
                // The path equals databaseSettings.child(settingCallId); the record stores its own
                // key as settingId, which is what the load loop reads back into the id field.
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingCallId)
                        .setValue(new SettingsM(settingCallId, "call_setting", isChecked));

            }
        });

        switch_sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Same sequence as the call switch: preference first, then the key, then the
                // record under the sms_setting name.
                SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                editor.putBoolean("IS_SETTINGS_SMS_ON", isChecked);
                editor.commit();

                if (settingSmsId == null) {
                    settingSmsId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingSmsId)
                        .setValue(new SettingsM(settingSmsId, "sms_setting", isChecked));

            }
        });

        switch_whatsapp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // From here on the switches skip preferences and only write to the database, keyed
                // the same way as call and sms.
                if (settingWhatsappId == null) {
                    settingWhatsappId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingWhatsappId)
                        .setValue(new SettingsM(settingWhatsappId, "whatsapp_setting", isChecked));
            }
        });

        switch_facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same create-or-overwrite pattern, under the facebook_setting name.
                if (settingFacebookId == null) {
                    settingFacebookId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingFacebookId)
                        .setValue(new SettingsM(settingFacebookId, "facebook_setting", isChecked));
            }
        });

        switch_insta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same create-or-overwrite pattern, under the insta_setting name.
                if (settingInstaId == null) {
                    settingInstaId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingInstaId)
                        .setValue(new SettingsM(settingInstaId, "insta_setting", isChecked));
            }
        });

        switch_skype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same create-or-overwrite pattern, under the skype_setting name.
                if (settingSkypeId == null) {
                    settingSkypeId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingSkypeId)
                        .setValue(new SettingsM(settingSkypeId, "skype_setting", isChecked));
            }
        });

        switch_gmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same create-or-overwrite pattern, under the gmail_setting name; the key is kept
                // so repeated toggles reuse one node.
                if (settingGmailId == null) {
                    settingGmailId = databaseSettings.push().getKey();
                }
                FirebaseDatabase.getInstance().getReference("user_settings").child(userId).child(settingGmailId)
                        .setValue(new SettingsM(settingGmailId, "gmail_setting", isChecked));
            }
        });

    }

}
