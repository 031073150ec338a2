/*
 * Receives both phone-state and incoming-SMS broadcasts and decides whether to start CallService.
 * Each broadcast rereads the call and SMS switches, TRYAL_END_DATE and the premium flag from
 * REPLY_ANY_DATA preferences. Call state goes through MyApplication: RINGING and OFFHOOK record
 * the direction, and IDLE stores number and type before the checks. For an SMS, the last PDU's
 * sender is stored with type "SMS". The service starts only when the matching switch is on and
 * either today is not past the stored end date or the user is premium; past that date, non-premium
 * users get an upgrade toast.
 */
package com.pelvotia.replyany.Support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PhoneStateReceiver extends BroadcastReceiver {

    final SmsManager sms = SmsManager.getDefault();
    String currentDate;
    boolean isSettingsCallOn = true, isSettingsSmsOn = true,isPremiumUser;
    String tryalEndDate;


    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        isSettingsCallOn = prefs.getBoolean("IS_SETTINGS_CALL_ON", true);
        isSettingsSmsOn = prefs.getBoolean("IS_SETTINGS_SMS_ON", true);
        tryalEndDate = prefs.getString("TRYAL_END_DATE", null);
        isPremiumUser = prefs.getBoolean("IS_PREMIUM_USER", false);

        // Read before the try so the SMS branch below still runs when the phone-state code throws.
        Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
        try {
            System.out.println("Receiver start");
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // An SMS broadcast carries no EXTRA_STATE, so stateStr is null and this call throws;
            // the outer catch absorbs it and control moves on to the pdus check.
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                // If the call is then answered, OFFHOOK below sets the flag back to true, so only
                // an unanswered incoming call reaches IDLE with false.
                MyApplication.getInstance().setIsOutGoingCall(false);
            }

            if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                MyApplication.getInstance().setIsOutGoingCall(true);
            }

            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                MyApplication.getInstance().setIncomingCallNumber(number);
                MyApplication.getInstance().setIncomingType("CALL");

                try{
                    Date d1 = null;
                    Date d2 = null;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    currentDate=getCurrentDate();
                    d1 = dateFormat.parse(currentDate);
                    // Both dates go through the same dd-MM-yyyy pattern, so the time of day is
                    // dropped: on the end day itself d1 equals d2, compareTo returns 0, and the
                    // else branch runs. A missing TRYAL_END_DATE makes parse throw, and the catch
                    // skips starting the service.
                    d2 = dateFormat.parse(tryalEndDate);

                    if(d1.compareTo(d2)>0)
                    {
                        if(isPremiumUser)
                        {
                            if(!MyApplication.getInstance().getIsOutGoingCall()){
                                if(isSettingsCallOn)
                                    context.startService(new Intent(context, CallService.class));
                            }
                        }
                        else{
                            Toast.makeText(context,"Reply Any : You need to upgrade app.",Toast.LENGTH_SHORT).show();
                        }

                    }
                    else{
                        if(!MyApplication.getInstance().getIsOutGoingCall()){
                            if(isSettingsCallOn)
                            context.startService(new Intent(context, CallService.class));
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bundle != null) {
            // Phone-state broadcasts have no pdus extra, so pdusObj is null and the SMS branch is
            // skipped for them.
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            if(pdusObj!=null)
            {   //---compose the SMS message----
                SmsMessage[] msgs = new SmsMessage[pdusObj.length];
                String smsText = "";
                String number = "";
                // One PDU per message part; number is overwritten on each pass, so it ends as the
                // address of the last PDU.
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    smsText += "SMS From Alex: ";
                    smsText += msgs[i].getOriginatingAddress();
                    number=msgs[i].getOriginatingAddress();
                    smsText+= " : ";
                    smsText += msgs[i].getMessageBody();
                    smsText += "\n";
                }
                MyApplication.getInstance().setIncomingCallNumber(number);
                MyApplication.getInstance().setIncomingType("SMS");

                try{
                    Date d1 = null;
                    Date d2 = null;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    currentDate=getCurrentDate();
                    d1 = dateFormat.parse(currentDate);
                    d2 = dateFormat.parse(tryalEndDate);

                    // Same date rule as the call branch, gated by the SMS switch; this path does
                    // not consult isOutGoingCall.
                    if(d1.compareTo(d2)>0)
                    {
                        if(isPremiumUser)
                        {
                            if(isSettingsSmsOn)
                                context.startService(new Intent(context, CallService.class));
                        }
                        else
                        {
                            Toast.makeText(context,"Reply Any : You need to upgrade app.",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{

                        if(isSettingsSmsOn)
                            context.startService(new Intent(context, CallService.class));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }


        }
    }

    /**
     * Formats the current moment as dd-MM-yyyy in the default locale and time zone, printing the
     * raw time to standard output; onReceive parses the result back with the same pattern.
     */
    public String getCurrentDate() {

        String ste = null;

        Date currentTime = Calendar.getInstance().getTime();// get current time
        System.out.println("Current time => " + currentTime);         // print current time

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = formatter.format(currentTime);
        ste = formattedDate;
        return ste;
    }


}
