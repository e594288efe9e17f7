/*
 * Shows the saved recovery address, or suggests an e-mail-shaped device account name when none is
 * saved, and stores the edited address only once it passes Android's e-mail pattern. Saving writes
 * to the default shared preferences with a synchronous commit and then finishes with RESULT_OK. On
 * stop, the screen passes its telephony and power managers to AppUtils.closeVaultOnLeave.
 */
package pe.talrolor.calculatorvault.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;


import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

/**
 * Sets the recovery e-mail "regEmail" that the password reset screen offers after three wrong
 * answers. Saving a valid address ends with RESULT_OK; back leaves it unchanged.
 */
public class SetEmailActivity extends Activity {
    EditText emailInput;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the display from timing out while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_set_email);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        emailInput = (EditText) findViewById(R.id.et_email);
        // The empty default means the account lookup runs on first use; this screen never stores
        // an empty value, because save rejects anything that fails the pattern.
        String email = prefs.getString("regEmail", "");
        if (email.length() == 0)
            email = findAccountEmail();
        emailInput.setText(email);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                // Invalid input only shows a toast; the screen stays open and the preference is
                // left as it was.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(SetEmailActivity.this, "Please enter a valid e-mail", Toast.LENGTH_SHORT).show();
                } else {
                    // commit writes synchronously, so the new value is stored before the result is
                    // returned.
                    prefs.edit().putString("regEmail", email).commit();
                    Toast.makeText(getApplicationContext(), "Recovery e-mail saved", Toast.LENGTH_SHORT).show();
                    // This is the only place a result is set; leaving by back returns the default
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Suggests the first account on the device that is an e-mail address (needs GET_ACCOUNTS, which
     * the home screen asks for); empty when there is none or the permission is missing.
     */
    String findAccountEmail() {
        try {
            // Returns the first match in the order AccountManager lists the accounts; names that
            // are not e-mail addresses are skipped.
            for (Account account : AccountManager.get(this).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches())
                    return account.name;
            }
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    protected void onPause() {
        // Replaces the default transition with the exit animation whenever the screen is paused.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop, while the managers fetched in onCreate are still held.
        AppUtils.closeVaultOnLeave(this, telephonyManager, powerManager);
        super.onStop();
    }
}
