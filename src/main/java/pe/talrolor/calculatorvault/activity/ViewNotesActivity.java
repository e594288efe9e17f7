/*
 * Edits a single note that either starts empty (extra "new") or is filled from the "message" and
 * "date" extras, in the database chosen by the "Dbnumber" extra. The note is saved in
 * onBackPressed, which both the system back key and the save icon reach: a new note that is not
 * blank is inserted and appended to NotesFragment.notes, and a changed note is updated by matching
 * its original text. The result code tells the caller whether anything was written. The screen
 * also carries the face-down accelerometer action and the delayed onStop check, which close this
 * screen and others when the app leaves the foreground or the screen turns off.
 */
package pe.talrolor.calculatorvault.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.Note;
import pe.talrolor.calculatorvault.NotesDatabaseHelper;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.audiobrowser.NotesFragment;

public class ViewNotesActivity  extends Activity implements View.OnClickListener {
    EditText noteText;
    NotesDatabaseHelper noteStore;
    boolean isNewNote;
    /**
     * Starts empty so the caret position and the change check work for a new note.
     */
    String originalNote = "";
    /**
     * Cleared in onStart and read by the onStop check; while it is true the check does not close
     * screens when the app leaves the foreground.
     */
    boolean ignoreStop;

    PowerManager powerManager;
    TelephonyManager telephonyManager;

    /**
     * Face-down action: 0 opens the home screen, 1 launches the stored package, 2 opens the stored
     * URL.
     */
    public int selectedPos;
    SharedPreferences prefs;

    String url;

    /**
     * Set on the first face-down reading and never cleared here, so the action runs at most once
     * for each instance.
     */
    boolean faceDownTriggered;
    Sensor sensor;
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_note);
        app = (MyApplication) getApplication();
        app.requestInterstitialAd();
        if (app.isInterstitialLoaded()) {
            app.displayInterstitial();
        }
        this.sensorListener = new FaceDownListener();

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The accelerometer is used only when "faceDown" is on; a device without one throws on
            // get(0), which is swallowed and leaves detection off.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.selectedPos = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }

        TextView dateText = (TextView) findViewById(R.id.tv_for_Date);
        AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
        ((ImageView) findViewById(R.id.btn_save)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);

        this.noteText = (EditText) findViewById(R.id.textView_note);

         Intent intent = getIntent();

        this.isNewNote = intent.getBooleanExtra("new", false);
        // The label shows the current time and is replaced by the stored date when an existing
        // note is opened.
        dateText.setText(new SimpleDateFormat("MMM d,hh:mm a").format(Calendar.getInstance().getTime()));
        if (!this.isNewNote) {
            this.originalNote = intent.getStringExtra("message");
            this.noteText.setText("" + this.originalNote);
            dateText.setText("" + intent.getStringExtra("date"));
        }
        // Puts the caret after the existing text, or at position 0 for a new note.
        this.noteText.setSelection(this.originalNote.length());
        this.noteStore = new NotesDatabaseHelper(getApplicationContext(),getIntent().getStringExtra("Dbnumber"));

    }
    @Override
    public void onBackPressed() {

        // One timestamp pattern, month abbreviation, day, then 12-hour time with AM/PM, is used
        // for both inserts and updates.
        String timeStamp = new SimpleDateFormat("MMM d,hh:mm a").format(Calendar.getInstance().getTime());

        if (this.isNewNote) {
            // Blank or whitespace-only text saves nothing and sets no result; the text is trimmed
            // only for this check and is stored as typed.
            if (noteText.getText().toString().trim().length() > 0) {
                // insertNote returning false is reported as a duplicate note. The in-memory list
                // NotesFragment.notes is appended to only after a successful insert.
                if (this.noteStore.insertNote(""
                        + this.noteText.getText().toString(), timeStamp)) {
                    NotesFragment.notes.add(new Note(""
                            + this.noteText.getText().toString(), false, timeStamp));
                    Toast.makeText(getApplicationContext(),
                            "Note Saved Successfully!", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                } else {
                    // The message is kept in the shared static field, and the update error message
                    // below also reads that field.
                    NotesFragment.emptyText = "Duplicate Entry not allowed with same note";
                    Toast.makeText(
                            getApplicationContext(),
                            "Error saving note. "
                                    + NotesFragment.emptyText,
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                }
            }
        } else if (!originalNote.equals(noteText.getText().toString())) {
            // The update finds the row by the note's original text and replaces it with the new
            // text and timestamp.
            if (noteStore
                    .updateNote(
                            ""
                                    + originalNote,
                            ""
                                    + noteText
                                    .getText()
                                    .toString(),
                            timeStamp)) {
                Toast.makeText(getApplicationContext(),
                        "Note was updated.",
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "Error updating note."
                                + NotesFragment.emptyText,
                        Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
            }
        }
        // The screen finishes whatever the save outcome, so the user never stays on it to retry.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // The back icon finishes without saving; only the save icon and the system back
                // key go through onBackPressed.
                finish();
                break;
            case R.id.btn_save:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ignoreStop = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registers the listener again after onStop removed it; set up only with face-down on.
            if (this.sensorManager != null) {
                // Registers the listener again after onStop removed it; sensorManager is set only
                // when face-down was on at creation.
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }

        if (telephonyManager != null) {
            final Timer timer = new Timer();

            // Runs once on the Timer's background thread 1000 ms after the screen stops, and
            // cancelling at the end stops that thread.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {


                        // When a call is ringing or another package is in the foreground, and
                        // ignoreStop is false, this screen is closed along with the static
                        // MainActivity and AppSettingActivity instances. An exception from any
                        // step skips the rest of the block.
                        if ((AppUtils.isPhoneRinging(telephonyManager) || (!AppUtils.getForegroundPackageName(getApplicationContext()).equals(getPackageName()))) && !ignoreStop) {
                            MainActivity.instance.finish();
                            AppSettingActivity.instance.finish();
                            finish();
                        }
                        // With the screen off, the calculator screen is opened and the three
                        // screens are closed, whatever the value of ignoreStop.
                        if (!AppUtils.isScreenInteractive(powerManager)) {

                            startActivity(new Intent(getApplicationContext(), Activity_Calc.class));
                            MainActivity.instance.finish();
                            AppSettingActivity.instance.finish();
                            finish();
                        }
                    } catch (Exception e) {

                    }
                    timer.cancel();
                }
            }, 1000);
        }
        super.onStop();
    }

    class FaceDownListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration out of the screen in m/s²; face down gives about -9.8,
                // which lies inside the -10 < z < -9 window that fires the action.
                float z = event.values[2];

                if (((z <= 9.0F) || (z >= 10.0F)) && (z > -10.0F) && (z < -9.0F) && (!ViewNotesActivity.this.faceDownTriggered)) {
                    ViewNotesActivity.this.faceDownTriggered = true;
                    if (ViewNotesActivity.this.selectedPos == 1) {
                        AppUtils.launchApp(ViewNotesActivity.this.getApplicationContext(), ViewNotesActivity.this.getPackageManager(), ViewNotesActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (ViewNotesActivity.this.selectedPos == 2) {
                        ViewNotesActivity.this.url = ViewNotesActivity.this.prefs.getString("URL_Name", null);
                        // A null URL or a failed launch is swallowed by the catch below.
                        ViewNotesActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ViewNotesActivity.this.url)));
                    }
                    if (ViewNotesActivity.this.selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ViewNotesActivity.this.startActivity(intent);
                    }
                }
            } catch (Exception ignored) {
            }
        }

    }
}
