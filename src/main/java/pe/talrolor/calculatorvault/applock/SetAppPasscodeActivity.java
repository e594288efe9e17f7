/*
 * Lets the user choose a four-digit passcode by entering it twice on an on-screen keypad. Each key
 * press appends to enteredDigits and digitHistory, copies the digits into passcodeInput, refreshes
 * the four dot toggles and then checks the length. The first four digits are kept in
 * firstPasscode. A matching second entry is saved under the "password" preference and returned to
 * the caller as the "pass" extra, while a mismatch clears the entry and shakes the dots. On pause,
 * a delayed timer task closes this screen and the vault screens when a call is ringing, another
 * app is in front or the screen is off.
 */
package pe.talrolor.calculatorvault.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.activity.Activity_Calc;
import pe.talrolor.calculatorvault.activity.MainActivity;

public class SetAppPasscodeActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout lockBackground, dotsContainer, keypadLayout;
    private TextView messageView;
    private EditText passcodeInput;
    /**
     * Digits typed so far. Its length drives updateDots, and it is emptied after each four-digit
     * entry.
     */
    String enteredDigits = "";
    /**
     * Holds one entry per key press and stays in step with enteredDigits. The delete key uses it
     * only to check whether anything is left to remove.
     */
    ArrayList<String> digitHistory = new ArrayList<String>();
    private RelativeLayout deleteButton;
    private ToggleButton dot1, dot2, dot3, dot4;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Animation shakeAnimation;
    Vibrator vibrator;
    /**
     * Null until the first four digits are entered. After that, every later four-digit entry is
     * compared against it.
     */
    String firstPasscode;
    TelephonyManager telephonyManager;
    PowerManager powerManager;

    /**
     * Binds the dot toggles and the keypad, sends digit keys to keypadListener and the close and
     * delete keys to onClick, and gives every key a ButtonTouchAnimator so it scales on touch. It
     * must run after setContentView because it looks the views up in the inflated layout.
     */
    private void initViews() {
        lockBackground = (LinearLayout) findViewById(R.id.lock_bg);
        messageView = (TextView) findViewById(R.id.lock_textView1);
        passcodeInput = (EditText) findViewById(R.id.lock_editText1);
        dotsContainer = (LinearLayout) findViewById(R.id.ll_dots);
        dot1 = (ToggleButton) findViewById(R.id.tb1);
        dot2 = (ToggleButton) findViewById(R.id.tb2);
        dot3 = (ToggleButton) findViewById(R.id.tb3);
        dot4 = (ToggleButton) findViewById(R.id.tb4);
        keypadLayout = (LinearLayout) findViewById(R.id.lock_tableLayout1);
        deleteButton = (RelativeLayout) findViewById(R.id.rDelete);

        findViewById(R.id.rClose).setOnClickListener(this);
        findViewById(R.id.rDelete).setOnClickListener(this);

        findViewById(R.id.r0).setOnClickListener(keypadListener);
        findViewById(R.id.r1).setOnClickListener(keypadListener);
        findViewById(R.id.r2).setOnClickListener(keypadListener);
        findViewById(R.id.r3).setOnClickListener(keypadListener);
        findViewById(R.id.r4).setOnClickListener(keypadListener);
        findViewById(R.id.r5).setOnClickListener(keypadListener);
        findViewById(R.id.r6).setOnClickListener(keypadListener);
        findViewById(R.id.r7).setOnClickListener(keypadListener);
        findViewById(R.id.r8).setOnClickListener(keypadListener);
        findViewById(R.id.r9).setOnClickListener(keypadListener);

        findViewById(R.id.r0).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r1).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r2).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r3).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r4).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r5).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r6).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r7).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r8).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.r9).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));

        findViewById(R.id.rClose).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
        findViewById(R.id.rDelete).setOnTouchListener(new ButtonTouchAnimator(getApplicationContext()));
    }

    /**
     * Each digit key appends the same digit to both digitHistory and enteredDigits, then writes
     * the text into passcodeInput, which is what verifyPasscode reads. A click from any other id
     * matches no case and only refreshes the dots and runs the check again.
     */
    View.OnClickListener keypadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.r1:
                    digitHistory.add("1");
                    enteredDigits += "1";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r2:
                    digitHistory.add("2");
                    enteredDigits += "2";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r3:
                    digitHistory.add("3");
                    enteredDigits += "3";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r4:
                    digitHistory.add("4");
                    enteredDigits += "4";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r5:
                    digitHistory.add("5");
                    enteredDigits += "5";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r6:
                    digitHistory.add("6");
                    enteredDigits += "6";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r7:
                    digitHistory.add("7");
                    enteredDigits += "7";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r8:
                    digitHistory.add("8");
                    enteredDigits += "8";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r9:
                    digitHistory.add("9");
                    enteredDigits += "9";
                    passcodeInput.setText(enteredDigits);
                    break;
                case R.id.r0:
                    enteredDigits += "0";
                    digitHistory.add("0");
                    passcodeInput.setText(enteredDigits);
                    break;
            }
            // The dots are refreshed before the check, so after a mismatch all four stay lit until
            // the shake animation ends.
            updateDots();
            verifyPasscode();
        }
    };

    /**
     * Acts only when passcodeInput holds exactly four characters. Example: a first entry of 1234
     * is stored and the input is reset for confirmation. A second 1234 saves it and finishes with
     * RESULT_OK. A second 1243 shows "Wrong Match" in red and waits for another confirmation,
     * keeping 1234 in firstPasscode.
     */
    private void verifyPasscode() {
        if (passcodeInput.getText().length() == 4) {
            if (firstPasscode == null) {
                messageView.setText("Confirm Passcode");
                firstPasscode = passcodeInput.getText().toString();
                // Text, digits and history are cleared together so all three start the
                // confirmation entry in step.
                passcodeInput.setText("");
                enteredDigits = "";
                digitHistory.clear();
                updateDots();
            } else {
                if (passcodeInput.getText().toString().equals(firstPasscode)) {
                    // commit writes synchronously, so the password is already stored when the
                    // result is returned and the activity finishes.
                    prefsEditor.putString("password", firstPasscode);
                    prefsEditor.commit();

                    Toast.makeText(SetAppPasscodeActivity.this, "Applock Password Set" + "\n Pass: " + firstPasscode, Toast.LENGTH_LONG).show();

                    // The caller receives the new passcode in the "pass" extra together with
                    // RESULT_OK.
                    Intent intent = new Intent();
                    intent.putExtra("pass", firstPasscode);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    messageView.setText("Wrong Match");
                    messageView.setTextColor(getResources().getColor(R.color.red));
                    passcodeInput.setText("");
                    enteredDigits = "";
                    digitHistory.clear();
                    // The dots are not refreshed here. The shake animation's end listener, set in
                    // onCreate, calls updateDots, which empties them because enteredDigits is
                    // already empty.
                    dotsContainer.startAnimation(shakeAnimation);
                    vibrator.vibrate(100);
                }
            }
        }
    }

    /**
     * Lights the first N dot toggles for N entered digits; for example, a length of 2 turns dot1
     * and dot2 on and dot3 and dot4 off. A length above four matches no case and leaves the
     * toggles as they were.
     */
    void updateDots() {
        switch (enteredDigits.length()) {
            case 0:
                dot1.setChecked(false);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 1:
                dot1.setChecked(true);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 2:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 3:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(false);
                break;
            case 4:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rDelete:
                // replaceFirst(".$", "") removes the last character, so "123" becomes "12". The
                // history check stops deletion once nothing is left. passcodeInput is not changed
                // here, and the next digit key overwrites it with enteredDigits.
                if (!digitHistory.isEmpty()) {
                    enteredDigits = enteredDigits.replaceFirst(".$", "");
                    digitHistory.remove(digitHistory.size() - 1);
                    updateDots();
                }
                break;
            case R.id.rClose:
                // Closing returns RESULT_CANCELED with no data, which lets the caller tell it
                // apart from a saved passcode.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the keypad is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_set_app_pwd);
        initViews();
        // The system services and the preferences editor are fetched here, after initViews, but
        // before any key press can reach verifyPasscode or any pause can reach onPause.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(SetAppPasscodeActivity.this);
        prefsEditor = prefs.edit();

        // The shake animation is loaded once and reused for every mismatch.
        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                updateDots();
            }
        });
    }

    @Override
    protected void onPause() {
        // Closes the vault screens when a call rings, another app comes to the front or the screen turns off
        if (telephonyManager != null) {
            // A new Timer thread is created on every pause and ends once its check has run 500 ms
            // later, so the foreground app and call state have time to settle.
            final Timer timer = new Timer();
            timer.schedule(new PasscodeCheckTask() {
                @Override
                public void run() {
                    super.run();
                    timer.cancel();
                }
            }, 500);
        }
        super.onPause();
    }

    /**
     * Runs on the Timer's background thread, not on the UI thread. The first check finishes the
     * app-list screen, the main screen and this activity when a call is ringing or the foreground
     * package reported by AppUtils is not this app. An exception in that check is caught and skips
     * only that check.
     */
    class PasscodeCheckTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                        !AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName())) {
                    if (Activity_AppLists.instance != null) {
                        Activity_AppLists.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This check runs whether or not the first one finished the screens. It opens
            // Activity_Calc and then finishes the same screens, so both branches can run in one
            // pass.
            if (!AppUtils.isScreenInteractive(powerManager)) { // Check if screen is off
                startActivity(new Intent(getApplicationContext(), Activity_Calc.class));

                if (Activity_AppLists.instance != null) {
                    Activity_AppLists.instance.finish();
                }
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                finish();
            }
        }
    }
}
