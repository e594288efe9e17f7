/*
 * Recovers a forgotten password in two stages on one screen: the user first answers the saved
 * security question, and a correct answer either reveals the new-password fields or, when started
 * with "isFromReset", opens the pattern or passcode setup screen. Whether a Save tap is handled as
 * the question stage or the password stage depends on whether the new-password layout is visible.
 * A new password entered identically twice is hashed and stored under "pwd", and the user is sent
 * to the home screen. Three or more wrong answers reveal the mail layout when a registered email
 * is stored.
 */
package pe.talrolor.calculatorvault.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.applock.LockPatternActivity;
import pe.talrolor.calculatorvault.applock.SetAppPasscodeActivity;

public class ResetPassActivity extends Activity {

    LinearLayout mailLayout;
    LinearLayout newPwdLayout;

    /**
     * Counts wrong answers for this activity instance only and is never reset, so once it reaches
     * 3, every further wrong answer shows the mail layout again.
     */
    int wrongAnswerCount;

    /**
     * Holds the most recently created instance so it can be reached statically; it is not cleared
     * here.
     */
    public static ResetPassActivity instance;

    private void showToast(String message) {
        Toast.makeText(ResetPassActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for the home screen with CLEAR_TASK and then lets super finish this
        // activity, instead of returning to the previous screen.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        super.onBackPressed();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_reset_password_new);
        AppUtils.loadNightModePreference(this);
        AppUtils.setVisibleIfNightMode(findViewById(R.id.viewNightMode));

        instance = this;

        // When true, a correct answer never shows the new-password fields, so setting the new lock
        // is handed to the pattern or passcode screen instead.
        final boolean isFromReset = getIntent().getBooleanExtra("isFromReset", false);

        newPwdLayout = (LinearLayout) findViewById(R.id.llNewPwd);
        mailLayout = (LinearLayout) findViewById(R.id.llMail);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResetPassActivity.this);
        final SharedPreferences.Editor editor = prefs.edit();
        // Compared case-insensitively with the typed answer, so "Paris" matches a stored "paris";
        // the typed text is trimmed only for the emptiness check, not for the comparison.
        final String answer = prefs.getString("ans", "default");

        final EditText newPwd = (EditText) findViewById(R.id.new_pwd);
        final EditText repwd = (EditText) findViewById(R.id.repeat_pwd);
        final TextView question = (TextView) findViewById(R.id.tv_que);
        final EditText ans = (EditText) findViewById(R.id.et_ans);
        question.setText(prefs.getString("que", "You Doesn't Save your password yet!"));

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPass = newPwd.getText().toString();
                String repeat = repwd.getText().toString();
                String enteredAnswer = ans.getText().toString();

                // A hidden new-password layout means the user is still at the question stage.
                if (newPwdLayout.getVisibility() != View.VISIBLE) {
                    if (enteredAnswer.toString().trim().length() < 1) {
                        showToast("Please Enter Answer First");
                    } else if (!enteredAnswer.equalsIgnoreCase(answer)) {
                        wrongAnswerCount++;
                        showToast("Incorrect Answer!!!");

                        if (wrongAnswerCount >= 3) {
                            // Mail recovery is offered only when the stored "regEmail" is longer
                            // than 3 characters and the screen is not in isFromReset mode.
                            if (prefs.getString("regEmail", "").length() > 3) {

                                if (!isFromReset) {
                                    mailLayout.setVisibility(View.VISIBLE);
                                    mailLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                                }

                            }
                        }

                    } else {

                        if (!isFromReset) {
                            newPwdLayout.setVisibility(View.VISIBLE);
                            newPwdLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                            // Hides the mail layout in case earlier wrong answers had already
                            // revealed it.
                            mailLayout.setVisibility(View.GONE);
                        } else {
                            // "isPattern" decides which lock type is recreated: the pattern screen
                            // with the isFromReset extra, otherwise the passcode screen.
                            if (prefs.getBoolean("isPattern", false)) {
                                Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, ResetPassActivity.this,
                                        LockPatternActivity.class);
                                intent.putExtra("isFromReset", true);
                                startActivity(intent);

                            } else {
                                startActivity(new Intent(getApplicationContext(), SetAppPasscodeActivity.class));
                            }
                        }


                    }
                } else {
                    if (newPass.length() < 1) {

                        showToast("Please Enter New Password");

                    } else if (repeat.length() < 1) {
                        showToast("Please reEnter Password");
                    } else if (repeat.equals(newPass)) {

                        // Only the hash is stored; commit writes synchronously, so the new value
                        // is saved before the app leaves for the home screen.
                        editor.putString("pwd", AppUtils.hashPassword(newPass));
                        editor.commit();
                        Toast.makeText(getApplicationContext(), "Password has been reset.", Toast.LENGTH_SHORT).show();

                        // The home intent uses CLEAR_TASK and finish() follows, so this screen
                        // does not stay in the stack after a successful reset.
                        Intent in = new Intent(Intent.ACTION_MAIN);
                        in.addCategory(Intent.CATEGORY_HOME);
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                        finish();

                    } else {
                        showToast("Both passwords did not match.");
                    }
                }
            }
        });

    }

    @Override
    protected void onPause() {
        // Replaces the default closing animation with R.anim.exit whenever the activity pauses.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Applies the entry animation each time the activity resumes, not only on first launch.
        overridePendingTransition(R.anim.activitychange,
                android.R.anim.fade_out);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
