/*
 * Replaces the stored password hash under "pwd" in the default preferences. The old entry is
 * hashed and compared with the stored hash. The new entry must be non-empty and repeated exactly,
 * and only then is its hash written. Like the other settings screens, it hands itself to
 * closeVaultOnLeave when it stops.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;


import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

/**
 * Changes the vault password "pwd", the number typed on the calculator: the old password must
 * match, and the new one must be entered twice.
 */
public class ChangePasscodeActivity extends Activity {
    EditText oldPwd, newPwd, repeatPwd;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_change_passcode);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        oldPwd = (EditText) findViewById(R.id.old_pwd);
        newPwd = (EditText) findViewById(R.id.new_pwd);
        repeatPwd = (EditText) findViewById(R.id.repeat_pwd);

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
    }

    void savePassword() {
        // All three entries are trimmed, so spaces around the digits are ignored both when
        // checking and when saving.
        String oldPass = oldPwd.getText().toString().trim();
        String newPass = newPwd.getText().toString().trim();
        String repeat = repeatPwd.getText().toString().trim();
        // When no "pwd" has been saved, the default is the hash of "", so an empty old entry
        // passes only until a password has been set.
        if (!AppUtils.hashPassword(oldPass).equals(prefs.getString("pwd", AppUtils.hashPassword("")))) {
            Toast.makeText(this, "Old password is wrong", Toast.LENGTH_SHORT).show();
        } else if (newPass.length() < 1) {
            Toast.makeText(this, "Please Enter New Password", Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals(repeat)) {
            Toast.makeText(this, "Both passwords did not match.", Toast.LENGTH_SHORT).show();
        } else {
            // commit writes synchronously, so the new hash is stored before the screen finishes.
            prefs.edit().putString("pwd", AppUtils.hashPassword(newPass)).commit();
            Toast.makeText(getApplicationContext(), "Password has been changed.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The exit animation is set in onPause so that it applies to the transition away from this
        // screen.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The delayed check is started on every stop; it then decides whether this screen, the
        // settings and the vault are closed.
        AppUtils.closeVaultOnLeave(this, telephonyManager, powerManager);
        super.onStop();
    }
}
