/*
 * Collects a phone number and asks Firebase to send it an SMS code, unless preferences show the
 * phone was already verified. init picks a default country prefix from the SIM.
 * CountryCodesActivity can replace that prefix through onActivityResult with request code 1. Next
 * joins the prefix and the digits and starts verification. When Firebase reports the code was
 * sent, onCodeSent stores the verification id and resend token in MyApplication and saves the
 * prefix. Only then does it open AccountOTPActivity as a sign-in, so that screen always finds an
 * id to check against.
 */
package com.pelvotia.replyany.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Launcher. A verified user goes straight to HomeActivity; anyone else types a number, which gets a
 * code by SMS. The code itself is checked in AccountOTPActivity, started here as a sign-in.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Login Activity";
    RelativeLayout rel_country_code;
    TextView tv_country_code, tv_next;
    EditText et_mobile_number;
    /**
     * countryCode stays empty when neither the SIM nor the picker supplies one; the number is then
     * sent exactly as typed.
     */
    String countryCode = "", mobileNumber;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        // AccountOTPActivity sets this flag after a successful sign-in. Once set, this screen
        // never shows again.
        if (sp.getBoolean("IS_VERIFICATION_COMPLETE", false)) {
            startActivity(new Intent(this, HomeActivity.class));
            // Finishing keeps this screen out of the back stack behind HomeActivity.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        init();
    }

    public void init() {
        rel_country_code = findViewById(R.id.rel_country_code);
        tv_country_code = findViewById(R.id.tv_country_code);
        tv_next = findViewById(R.id.tv_next);
        et_mobile_number = findViewById(R.id.et_mobile_number);

        rel_country_code.setOnClickListener(this);
        tv_next.setOnClickListener(this);

        // The SIM's country, looked up as "91,IN" in CountryCodes, preselects "+91" when found.
        String countryId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        for (String entry : getResources().getStringArray(R.array.CountryCodes)) {
            String[] fields = entry.split(",");
            // Both sides are trimmed, so a space after the comma in an entry still matches. An
            // empty ISO code from a phone without a SIM matches nothing.
            if (fields[1].trim().equals(countryId.trim())) {
                countryCode = "+" + fields[0];
                break;
            }
        }
        // Entries are read as "name,code", and the code is compared with the "+" added, so "+91"
        // picks the entry whose second field is 91. The label changes only if the first loop found
        // a prefix.
        for (String entry : getResources().getStringArray(R.array.CountryNames)) {
            String[] fields = entry.split(",");
            if (countryCode.equals("+" + fields[1])) {
                tv_country_code.setText(fields[0] + " (" + countryCode + ")");
                break;
            }
        }

        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // Not used: the code is always typed in AccountOTPActivity.
                Log.d(TAG, "onVerificationCompleted:" + credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);
                Utils.hideTransparentProgressDialog();
                // The error shows on the input field and the user stays here to correct the
                // number.
                et_mobile_number.setError("Invalid phone number.");
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + verificationId);
                Utils.hideTransparentProgressDialog();
                MyApplication.getInstance().setVerificationId(verificationId);
                MyApplication.getInstance().setmResendToken(token);
                // The saved prefix is the one in effect when the code was sent, whether from the
                // SIM or from the picker.
                SharedPreferences.Editor ed = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                ed.putString("USER_COUNTRY_CODE", countryCode);
                ed.commit();

                Intent intent = new Intent(LoginActivity.this, AccountOTPActivity.class);
                intent.putExtra("mobileNumber", mobileNumber);
                intent.putExtra("isLogin", true);
                // This screen is not finished, so Back from the code screen returns here to edit
                // the number.
                startActivity(intent);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rel_country_code:
                startActivityForResult(new Intent(this, CountryCodesActivity.class), 1);
                break;
            case R.id.tv_next:
                String number = et_mobile_number.getText().toString().trim();
                if (number.isEmpty()) {
                    Toast.makeText(this, "Please enter your mobile number", Toast.LENGTH_LONG).show();
                } else {
                    // For example, "+91" and "9876543210" become "+919876543210". That exact
                    // string is what AccountOTPActivity later matches against the stored
                    // userMobile.
                    mobileNumber = countryCode + number;
                    Utils.showTransparentDialog(this);
                    // Firebase waits up to 60 seconds to detect the SMS automatically; the code
                    // screen opens as soon as onCodeSent fires.
                    PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60,
                            TimeUnit.SECONDS, this, mCallbacks);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used for CountryCodesActivity. A cancelled pick keeps the
        // current prefix and label.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            countryCode = data.getStringExtra("countryCode");
            tv_country_code.setText(data.getStringExtra("countryName") + " (" + countryCode + ")");
        }
    }
}
