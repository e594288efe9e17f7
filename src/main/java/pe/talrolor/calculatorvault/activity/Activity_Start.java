/*
 * Runs first-time setup for the vault. The user enters a password twice, then a security question
 * and answer. Both are saved to the default shared preferences before control passes to
 * Activity_Calc. onCreate jumps straight to Activity_Calc when the "isset" flag is already true.
 * One click handler serves the create, save and question-picker buttons, and panelState records
 * which of the two panels is showing so the back key can step back. Every write goes through the
 * single editor made in onCreate, so onCreate must run before any click.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.R;

public class Activity_Start extends AppCompatActivity implements View.OnClickListener {

    /**
     * Anchor view for every Snackbar message shown by onClick.
     */
    View mainScroll;
    SharedPreferences preferences;
    /**
     * One editor, made once in onCreate and reused; each commit() writes all puts still pending on
     * it, synchronously.
     */
    SharedPreferences.Editor editor;

    private LinearLayout firstPanel;
    private EditText newPassword;
    private EditText repeatPassword;
    private Button createButton;

    private LinearLayout secondPanel;
    private EditText question;
    private EditText answer;
    private Button saveButton;

    // 0 while the password panel is shown, 1 while the security question panel is shown
    int panelState = 0;

    /**
     * Fills the question field from a fixed list; the field stays editable, so the user can still
     * type their own question.
     */
    private void showQuestionDialog() {
        final CharSequence[] questions = {
                "What is my favourite food?",
                "What is my nickname?",
                "What is my last 4 digits of mobile number?",
                "What is my favourite game?",
                "What is my childhood name?",
                "What is my birth place?"
        };
        AlertDialog.Builder builder;
        // On API 21 and up the dialog uses the app's own style; older versions get the default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Select Question as you want!");
        builder.setItems(questions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the index of the tapped entry, so it maps straight into questions.
                question.setText(questions[which]);
                // Writes any puts still pending on the shared editor.
                editor.commit();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Only the create and save buttons are wired here; btn_que is wired in onCreate and matched by
     * id in onClick.
     */
    private void initViews() {
        firstPanel = (LinearLayout) findViewById(R.id.llOp1);
        newPassword = (EditText) findViewById(R.id.new_pwd);
        repeatPassword = (EditText) findViewById(R.id.repeat_pwd);
        createButton = (Button) findViewById(R.id.create_btn);

        secondPanel = (LinearLayout) findViewById(R.id.llOp2);
        question = (EditText) findViewById(R.id.et_que);
        answer = (EditText) findViewById(R.id.et_ans);
        saveButton = (Button) findViewById(R.id.save_btn);

        createButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }


    /**
     * getCurrentFocus() returns null when no view has focus; the resulting exception is caught and
     * logged, not thrown.
     */
    public void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e("KeyBoardUtil", e.toString(), e);
        }
    }

    public void hideFirstPanel() {
        firstPanel.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.reset();
        firstPanel.startAnimation(anim);
    }

    public void showSecondPanel() {
        secondPanel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        anim.reset();
        secondPanel.startAnimation(anim);
    }


    /**
     * On the question panel, back returns to the password panel without animation instead of
     * leaving; the saved password hash stays until a new create overwrites "pwd".
     */
    @Override
    public void onBackPressed() {
        if (panelState == 0) {
            super.onBackPressed();
        } else {
            firstPanel.setVisibility(View.VISIBLE);
            secondPanel.setVisibility(View.GONE);
            panelState = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == createButton) {
            hideKeyboard(this);
            // Checks run in order and show one message: empty first field, then empty second
            // field, then mismatch.
            if (newPassword.getText().length() == 0) {
                Snackbar.make(mainScroll, "Enter New Password!", Snackbar.LENGTH_LONG).show();
            } else if (repeatPassword.getText().length() == 0) {
                Snackbar.make(mainScroll, "Enter Repeat Password!", Snackbar.LENGTH_LONG).show();
            } else if (!newPassword.getText().toString().equals(repeatPassword.getText().toString())) {
                Snackbar.make(mainScroll, "Both Password Not Matched!", Snackbar.LENGTH_LONG).show();
            } else {
                panelState = 1;
                // Only the hashed form is kept under "pwd", never the raw text.
                editor.putString("pwd", AppUtils.hashPassword(newPassword.getText().toString().trim()));
                editor.commit();
                showSecondPanel();
                hideFirstPanel();
            }
        } else if (v == saveButton) {
            hideKeyboard(this);
            if (question.getText().length() == 0) {
                Snackbar.make(mainScroll, "Enter your question!", Snackbar.LENGTH_LONG).show();
            } else if (answer.getText().length() == 0) {
                Snackbar.make(mainScroll, "Enter your answer!", Snackbar.LENGTH_LONG).show();
            } else {
                editor.putString("que", question.getText().toString().trim());
                editor.putString("ans", answer.getText().toString().trim());
                // "isset" is set only once both steps are done, so leaving after the password step
                // shows this setup again on the next launch.
                editor.putBoolean("isset", true);
                editor.commit();
                startActivity(new Intent(this, Activity_Calc.class));
                finish();
            }
        } else if (v.getId() == R.id.btn_que) {
            showQuestionDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_start);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        mainScroll = findViewById(R.id.main_scroll);

        // finish() does not return, so the listener setup below still runs for this closing
        // activity.
        if (preferences.getBoolean("isset", false)) {
            startActivity(new Intent(this, Activity_Calc.class));
            finish();
        }
        findViewById(R.id.btn_que).setOnClickListener(this);
        initViews();
    }
}
