/*
 * Screen for changing the user's registered mobile number and the repeat-message delay.
 * setInitialElements fills the views from the REPLY_ANY_DATA preferences, guesses the dialing code
 * from the SIM and builds the phone-auth callbacks. Either the Next button or the keypad's done
 * key then calls changeMobileNumber. When the number is unchanged, only the delay is saved.
 * Otherwise sendOtp starts Firebase phone verification, and the callbacks either rewrite the
 * matching user record directly or hand the verification id on to AccountOTPActivity. Country and
 * delay choices come back through onActivityResult with request codes 1 and 2.
 */
package com.pelvotia.replyany.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.AccountOTPActivity;
import com.pelvotia.replyany.Activities.CountryCodesActivity;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.SelectMinutesActivity;
import com.pelvotia.replyany.Models.SelectCountryM;
import com.pelvotia.replyany.Models.UsersM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class AccountFragment extends Fragment implements View.OnClickListener {
    View rootView;
    private static final String TAG = "Account Fragment";
    RelativeLayout rel_menu, rel_country_code, rel_minutes;
    TextView tv_next, tv_country_code, tv_message_time;
    EditText et_mobile_number;
    Animation bounceAnim;
    /**
     * Written only by newInstance; getInstance hands it back when it is set.
     */
    public static AccountFragment fragment;
    List<SelectCountryM> countryMS;
    DatabaseReference databaseUsers;

    /**
     * countryCode is the prefix placed in front of the typed number. setInitialElements sets it to
     * "+" plus the matched code, or leaves the bare GetCountryZipCode result when nothing matches,
     * and the country picker replaces it. resultTimeDuration is the delay that changeMobileNumber
     * saves; it starts equal to timeDuration and changes when the minutes picker returns.
     */
    String countryCode, timeDuration, resultTimeDuration;

    /**
     * Keeps the new fragment in the static field, so later getInstance calls return this same
     * object.
     */
    public static AccountFragment newInstance() {
        fragment = new AccountFragment();
        return fragment;
    }

    /**
     * If newInstance has not run yet, each call builds a new fragment without storing it, so two
     * calls give two different objects.
     */
    public static AccountFragment getInstance() {
        if(fragment == null)
            return new AccountFragment();
        else
            return fragment;
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        // Assigned before setInitialElements, so the users reference is in place before any
        // verification callback created there can read it.
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");
        setInitialElements();
        return rootView;
    }


    /**
     * Built at the end of setInitialElements; startPhoneNumberVerification passes it to Firebase,
     * so verification needs onCreateView to have run first.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Set true once verifyPhoneNumber is called, and back to false in the completed and failed
     * callbacks.
     */
    private boolean mVerificationInProgress = false;


    public void setInitialElements() {
        usersMS = new ArrayList<>();
        // The same REPLY_ANY_DATA file is read and written by the callbacks and by
        // changeMobileNumber. USER_MOBILE must already be stored, because the contains call below
        // runs on the null default.
        SharedPreferences sp_rt = getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userMobileNumber = sp_rt.getString("USER_MOBILE", null);
        // With no saved delay the screen shows and keeps "15".
        timeDuration = sp_rt.getString("TIME_DURATION","15");
        resultTimeDuration = timeDuration;

        String mobileSubStr = userMobileNumber;
        // A stored number carrying a country prefix keeps only its last ten characters, e.g.
        // "+919876543210" becomes "9876543210". A stored number without "+" is shown whole.
        if (userMobileNumber.contains("+"))
            mobileSubStr = userMobileNumber.substring(userMobileNumber.length() - 10);

        countryMS = new ArrayList<>();

        bounceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_anim);

        et_mobile_number = rootView.findViewById(R.id.et_mobile_number);
        rel_menu = rootView.findViewById(R.id.rel_menu);
        tv_next = rootView.findViewById(R.id.tv_next);
        tv_country_code = rootView.findViewById(R.id.tv_country_code);
        rel_country_code = rootView.findViewById(R.id.rel_country_code);
        rel_minutes = rootView.findViewById(R.id.rel_minutes);
        tv_message_time = rootView.findViewById(R.id.tv_message_time);


        et_mobile_number.setText(mobileSubStr);
        tv_message_time.setText(timeDuration);

        // Tapping the field opens the in-app keypad dialog, and that dialog's keys edit this
        // field.
        et_mobile_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountKeyboard(getActivity(), et_mobile_number);
            }
        });

        // These three views share the fragment's onClick, which switches on the view id.
        rel_menu.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        rel_minutes.setOnClickListener(this);

        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        // Ask for phone state access when neither SMS nor phone state access is granted
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {

                Log.v("TAG", "Permission is revoked");
                // The answer goes to the activity's permission callback, not to onActivityResult,
                // so it does not clash with request code 2 of the minutes picker.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 2);

            }
            // Everything below, including the country picker listener, countryCode and mCallbacks,
            // needs neither permission, so it is set up either way.
        }

        // Get Country Code
        rel_country_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent countryActivity = new Intent(getActivity(), CountryCodesActivity.class);
                // Request code 1 is read back in onActivityResult, which updates countryCode and
                // the label.
                startActivityForResult(countryActivity, 1);
            }
        });

        // Yields the dialing code without "+", or an empty string when the SIM's country is not in
        // the list.
        countryCode = GetCountryZipCode();
        String[] arrCountryNames = getResources().getStringArray(R.array.CountryNames);

        // Each CountryNames entry is read as "name,code"; an entry without a comma makes the
        // second nextToken throw NoSuchElementException.
        for (int i = 0; i < arrCountryNames.length; i++) {
            String data = arrCountryNames[i];
            StringTokenizer token = new StringTokenizer(data, ",");
            String country_name = token.nextToken();
            String country_code = token.nextToken();
            countryMS.add(new SelectCountryM(country_name, country_code));
        }

        for (int i = 0; i < countryMS.size(); i++) {
            SelectCountryM selectCountryM = countryMS.get(i);
            String strCountryCode = selectCountryM.getCountryCode();
            String strCountryName = selectCountryM.getCountryName();

            // The first entry whose code matches wins, so a code shared by several countries shows
            // the earliest listed name. For example, a SIM code of "44" sets the label to "<name>
            // (+44)" and countryCode to "+44". With no match the label keeps its layout text.
            if (countryCode.equals(strCountryCode)) {
                tv_country_code.setText(strCountryName + " (+" + strCountryCode + ")");
                countryCode = "+" + strCountryCode;
                break;
            }

        }


        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Runs when Firebase verifies the number without the user typing the code. In that
                // case this fragment writes the change itself and AccountOTPActivity is skipped.
                Log.d(TAG, "onVerificationCompleted:" + credential);
                mVerificationInProgress = false;
                Utils.hideTransparentProgressDialog();

                SharedPreferences sp = getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
                String mobileNum = sp.getString("USER_MOBILE", null);
                String uId = sp.getString("USER_ID", "");
                // The new number that sendOtp saved in MyApplication just before verification
                // started.
                String checkMobileNum = MyApplication.getInstance().getAccountChangeMobileNo();

                //automatic verification on same device
                databaseUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Clearing first keeps records from an earlier read out of the list.
                        usersMS.clear();
                        //iterating through all the nodes
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                            //getting values
                            UsersM users = postSnapshot.getValue(UsersM.class);

                            //adding value to the list
                            usersMS.add(users);
                        }

                        for (UsersM users : usersMS) {
                            String mobile = users.getUserMobile();
                            String id = users.getUserId();
                            String premiumSDate = users.getPremiumStartDate();
                            String premiumEDate = users.getPremiumEndDate();
                            String tryalSDate = users.getTryalStartDate();
                            String tryalEDate = users.getTryalEndDate();
                            boolean premiumAccount = users.getIsPremiumUser();

                            // do match here
                            if (uId.equals(id)) {
                                SharedPreferences sp_m = MyApplication.getInstance().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed_m = sp_m.edit();
                                ed_m.putBoolean("IS_VERIFICATION_COMPLETE", true);
                                ed_m.putString("USER_ID", id);
                                ed_m.putString("USER_MOBILE", checkMobileNum);
                                // commit writes synchronously, so the new number is saved before
                                // the record is rewritten and the screen changes.
                                ed_m.commit();


                                DatabaseReference db = FirebaseDatabase.getInstance().getReference("users");
                                UsersM usersM = new UsersM(id, checkMobileNum, premiumSDate, premiumEDate, tryalSDate, tryalEDate, premiumAccount);
                                // setValue replaces the whole child under the id. The dates and
                                // premium flag are copied from the record just read, so only the
                                // mobile number changes.
                                db.child(id).setValue(usersM);

                                // The screen may have been left while the users were read.
                                if (getActivity() != null)
                                    ((HomeActivity) getActivity()).homeFragment();
                                break;
                            }

                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Uses the application context, since this fragment may no longer be
                        // attached when the read fails.
                        Toast.makeText(MyApplication.getInstance(), "Your mobile number could not be changed, please try again", Toast.LENGTH_LONG).show();
                    }


                });
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                mVerificationInProgress = false;
                // A malformed number closes the progress dialog and marks the field. Too many
                // requests only shows a snackbar, and any other exception is only logged.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Utils.hideTransparentProgressDialog();
                    et_mobile_number.setError("Invalid phone number.");

                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(rootView, "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                // The id and resend token are stored on the application singleton, so they stay
                // available after AccountOTPActivity starts and this fragment is no longer in
                // front.
                mVerificationId = verificationId;
                mResendToken = token;
                MyApplication.getInstance().setmResendToken(mResendToken);
                MyApplication.getInstance().setVerificationId(mVerificationId);
                Utils.hideTransparentProgressDialog();
                SharedPreferences sp_m = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed_m = sp_m.edit();
                // Saves the chosen prefix under USER_COUNTRY_CODE before the code-entry screen
                // opens.
                ed_m.putString("USER_COUNTRY_CODE", countryCode);
                ed_m.commit();

                Intent intent = new Intent(getActivity(), AccountOTPActivity.class);
                // Rebuilt from the current prefix and field, which gives the same string sendOtp
                // verified unless the field changed in between.
                intent.putExtra("mobileNumber", countryCode + et_mobile_number.getText().toString());
                startActivity(intent);
            }
        };
    }


    /**
     * The SIM's ISO country is upper-cased and compared with the second field of each "code,ISO"
     * entry in CountryCodes. The first field of the first match is returned, and an empty string
     * when no entry matches.
     */
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] fields = countryCodes[i].split(",");
            // Each CountryCodes entry needs a comma, or fields[1] throws
            // ArrayIndexOutOfBoundsException.
            if (fields[1].trim().equals(CountryID.trim())) {
                CountryZipCode = fields[0];
                break;
            }
        }
        return CountryZipCode;
    }

    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private String mVerificationId;
    List<UsersM> usersMS;


    /**
     * Example: saved "+919876543210", with countryCode "+91" and the field holding "9876543210",
     * gives an exact match. Then only the delay is saved and the home screen opens; any difference
     * starts verification instead.
     */
    public void changeMobileNumber() {

        SharedPreferences sp_m = getActivity().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String savedMobileNumber = sp_m.getString("USER_MOBILE", null);
        String enteredNumber = et_mobile_number.getText().toString();
        String newMobileNumber = countryCode + enteredNumber;

        if (savedMobileNumber.equals(newMobileNumber)) {
            Utils.hideTransparentProgressDialog();
            SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("TIME_DURATION",resultTimeDuration);
            // Committed before navigating, so the new delay is stored when the home screen reads
            // preferences.
            ed.commit();
            Toast.makeText(getActivity(),"Your repeat message delay time modified successfully",Toast.LENGTH_LONG).show();
            ((HomeActivity) getActivity()).homeFragment();
        } else {
            sendOtp();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the country picker and is applied only on RESULT_OK; the label shows the
        // returned code as it comes. Code 2 is the minutes picker, whose result code is not
        // checked: any returned "result" extra is taken, and it is cast to String.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String countryCodeV = data.getStringExtra("countryCode");
                String countryName = data.getStringExtra("countryName");
                countryCode = countryCodeV;
                tv_country_code.setText(countryName + " (" + countryCodeV + ")");
            }
        } else if (requestCode == 2) {
            if (data != null && data.getExtras() != null) {
                resultTimeDuration = (String) data.getExtras().get("result");
                tv_message_time.setText(resultTimeDuration);
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        int id = view.getId();
        switch (id) {
            case R.id.rel_menu:
                ((HomeActivity) getActivity()).performNavMenuAction();
                break;
            case R.id.tv_next:
                changeMobileNumber();
                break;
            case R.id.rel_minutes:
                Intent selMin = new Intent(getActivity(), SelectMinutesActivity.class);
                startActivityForResult(selMin, 2);
                break;

        }
    }

    public void sendOtp() {

        SharedPreferences sp_m = getActivity().getSharedPreferences("MY_TEXT_BACK_DATA", Context.MODE_PRIVATE);
        String mobileno = sp_m.getString("USER_MOBILE", null);
        String enteredNumber = et_mobile_number.getText().toString();
        String enteredCountryCode = countryCode;
        String enteredMobNumber = enteredCountryCode + enteredNumber;

        // Stored before verification starts because onVerificationCompleted reads the new number
        // from MyApplication, not from the field.
        MyApplication.getInstance().setAccountChangeMobileNo(enteredMobNumber);
        startPhoneNumberVerification(enteredMobNumber);

    }

    private void startPhoneNumberVerification(String phoneNumber) {
        // Firebase either sends an SMS code or verifies automatically within the 60-second window,
        // then reports through mCallbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                getActivity(),               // Activity (for callback binding)
                mCallbacks);

        mVerificationInProgress = true;
    }

    private void hideSoftKeyboard(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Builds a full-width dialog holding a numeric keypad for the number field. Digit keys append
     * to the field, the cross key deletes one character and a long press on it clears the field.
     * The done key submits. Every key also vibrates for 100 ms.
     */
    public void showAccountKeyboard(Activity context, final EditText editText) {

        final Dialog dialog = new Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.keyboard_account);
        // A transparent window background leaves only the keypad layout's own cards visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.DialogAnimation);
        // Full screen width and only as tall as the keypad.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        CardView cv_0 = dialog.findViewById(R.id.cv_0);
        CardView cv_1 = dialog.findViewById(R.id.cv_1);
        CardView cv_2 = dialog.findViewById(R.id.cv_2);
        CardView cv_3 = dialog.findViewById(R.id.cv_3);
        CardView cv_4 = dialog.findViewById(R.id.cv_4);
        CardView cv_5 = dialog.findViewById(R.id.cv_5);
        CardView cv_6 = dialog.findViewById(R.id.cv_6);
        CardView cv_7 = dialog.findViewById(R.id.cv_7);
        CardView cv_8 = dialog.findViewById(R.id.cv_8);
        CardView cv_9 = dialog.findViewById(R.id.cv_9);
        CardView cv_cross = dialog.findViewById(R.id.cv_cross);
        CardView cv_done = dialog.findViewById(R.id.cv_done);

        cv_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                // Appends by replacing the whole text. No length limit is applied, so more than
                // ten digits can be entered.
                editText.setText(et + "0");
                vibrator.vibrate(100);
            }
        });

        cv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "1");
                vibrator.vibrate(100);
            }
        });

        cv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "2");
                vibrator.vibrate(100);
            }
        });

        cv_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "3");
                vibrator.vibrate(100);
            }
        });

        cv_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "4");
                vibrator.vibrate(100);
            }
        });

        cv_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "5");
                vibrator.vibrate(100);
            }
        });

        cv_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "6");
                vibrator.vibrate(100);
            }
        });

        cv_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "7");
                vibrator.vibrate(100);
            }
        });

        cv_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "8");
                vibrator.vibrate(100);
            }
        });

        cv_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                editText.setText(et + "9");
                vibrator.vibrate(100);
            }
        });

        cv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // changeMobileNumber runs before dismiss, so navigation or verification starts
                // while the dialog is still showing.
                changeMobileNumber();
                dialog.dismiss();
                vibrator.vibrate(100);
            }
        });

        cv_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String et = editText.getText().toString();
                // The length check guards the empty field, where substring(0, -1) would throw.
                if (et.length() != 0)
                    et = et.substring(0, et.length() - 1);

                editText.setText(et);
                vibrator.vibrate(100);

            }
        });

        cv_cross.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editText.setText("");
                vibrator.vibrate(100);
                // Returning true consumes the long press, so the single-character delete from the
                // click listener does not also fire.
                return true;
            }
        });
        dialog.show();
    }

}
