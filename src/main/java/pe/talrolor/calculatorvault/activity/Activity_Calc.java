/*
 * Runs a calculator screen that also acts as the unlock gate for the rest of the app. Every button
 * click arrives at onClick, which edits answerEdit and expressionText and calls calculate to fold
 * the typed number into the running result using the stored operator. The typed text is hashed and
 * compared with the saved "pwd" preference. The "IsNeedEqual" preference decides when this
 * happens: on every text change through afterTextChanged, or only when equals is pressed. A match
 * opens MainActivity and finishes this screen. When "isFinger" is set on API 23 and up, onCreate
 * also prepares a keystore key and cipher for FingerprintAuthenticator, whose success opens
 * MainActivity the same way.
 */
package pe.talrolor.calculatorvault.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rey.material.widget.Button;
import com.rey.material.widget.ImageButton;
import com.rey.material.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import pe.talrolor.calculatorvault.AppUtils;
import pe.talrolor.calculatorvault.MyApplication;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.adapter.ColorAdapter;
import pe.talrolor.calculatorvault.applock.FingerprintAuthenticator;

public class Activity_Calc extends AppCompatActivity implements View.OnClickListener, TextWatcher{

	/**
	 * NaN means no left-hand value is held, so calculate takes the typed number as the new result
	 * instead of applying operator. Reset, delete on an empty field, equals and parse failures all
	 * put it back to NaN.
	 */
	private double result = Double.NaN;
	/**
	 * Right-hand value last read by calculate; equals prints it into the expression line.
	 */
	private double operand;
	/**
	 * Applied by the next calculate. Equals sets it to '0', which matches none of the four
	 * arithmetic branches.
	 */
	private char operator;
	/**
	 * Kept in step by onTextChanged: true while answerEdit is empty, false once it has text.
	 * Equals only computes while this is false, so a second press on an empty field does nothing.
	 */
	boolean resultShown = false; 
	boolean equalsPending = false;
	boolean plusPending = false;
	boolean dirty = false;
	boolean multiplyPending = false;
	boolean minusPending = false;
	/**
	 * Loaded from "IsNeedEqual". True moves the password check from each text change to the equals
	 * button.
	 */
	boolean needEqual;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	MyApplication app;
	Vibrator vibrator;

	private LinearLayout topLayout;
	private RelativeLayout answerLayout;
	private EditText answerEdit;
	private FrameLayout colorLayout;
	private ImageButton colorButton;
	private TextView expressionText;

	private LinearLayout bottomLayout;
	private Button button7, button8, button9;
	private Button button4, button5, button6;
	private Button button1, button2, button3, pointButton;
	private Button button0;

	private ImageView equalButton;
	private ImageButton resetButton, divideButton, multiplyButton, minusButton, plusButton;
	private ImageView deleteButton;

	SoundPool soundPool;
	int soundId;
	/**
	 * Becomes true only when the pool reports the click sample loaded; until then playClick is
	 * silent.
	 */
	boolean soundLoaded;
	int streamId;
	/**
	 * Music stream level as a fraction of its maximum, used for both channels when the click
	 * plays.
	 */
	float volume;
	/**
	 * Set in createFingerprintKey and reused by initCipher, so createFingerprintKey must run
	 * first.
	 */
	private KeyStore keyStore;
	private Cipher cipher;
	private FingerprintManager fingerprintManager;

	private KeyguardManager keyguardManager;
	/**
	 * Set in onCreate to show at most ten fraction digits without trailing zeros, so 2.5 shows
	 * "2.5" and 3.0 shows "3".
	 */
	private DecimalFormat decimalFormat;

	/**
	 * Finishing here keeps the back button from returning to the calculator after unlock.
	 */
	private void goToMain(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Must run after setContentView has inflated the layout. Every button gets this activity as
	 * its listener, and onClick tells them apart by reference.
	 */
	private void bindViews(){
		topLayout = (LinearLayout) findViewById(R.id.top);
		answerLayout = (RelativeLayout) findViewById(R.id.rlAnswer);
		answerEdit = (EditText) findViewById(R.id.ans_edittext);
		colorLayout = (FrameLayout) findViewById(R.id.rlColor);
		colorButton = (ImageButton) findViewById(R.id.btnColor);
		expressionText = (TextView) findViewById(R.id.tvTempText);
		
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		button7 = (Button) findViewById(R.id.char7);
		button8 = (Button) findViewById(R.id.char8);
		button9 = (Button) findViewById(R.id.char9);
		button4 = (Button) findViewById(R.id.char4);
		button5 = (Button) findViewById(R.id.char5);
		button6 = (Button) findViewById(R.id.char6);
		button1 = (Button) findViewById(R.id.char1);
		button2 = (Button) findViewById(R.id.char2);
		button3 = (Button) findViewById(R.id.char3);
		pointButton = (Button) findViewById(R.id.point_btn);
		button0 = (Button) findViewById(R.id.char0);
		
		equalButton = (ImageView) findViewById(R.id.equal_btn);
		resetButton = (ImageButton) findViewById(R.id.reset_btn);
		divideButton = (ImageButton) findViewById(R.id.divide_btn);
		multiplyButton = (ImageButton) findViewById(R.id.multiply_btn);
		minusButton = (ImageButton) findViewById(R.id.minus_btn);
		plusButton = (ImageButton) findViewById(R.id.plus_btn);
		deleteButton = (ImageView) findViewById(R.id.del_btn);
		
		colorButton.setOnClickListener(this);
		button7.setOnClickListener(this);
		button8.setOnClickListener(this);
		button9.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		button6.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		pointButton.setOnClickListener(this);
		button0.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		divideButton.setOnClickListener(this);
		multiplyButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		equalButton.setOnClickListener(this);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_calculator);
		overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
		decimalFormat = new DecimalFormat("#.##########");
		app = (MyApplication) getApplication();
		app.createInterstitialAd();
		app.requestInterstitialAd();
		// SoundPool.Builder exists only from API 21, so older devices use the legacy constructor.
		if (Build.VERSION.SDK_INT >= 21) {
			initSoundPoolApi21();
		} else {
			initSoundPoolLegacy();
		}
		// The listener is registered before load is called, so the completion callback cannot be
		// missed.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				soundLoaded = true;
			}
		});
		soundId = soundPool.load(this, R.raw.click, 1);
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Get the volume from 0 to 1
		float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, a stream level of 6 out of 15 gives a volume of 0.4.
		volume = actualVolume / maxVolume;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// A password saved before it was hashed is hashed in place.
		String savedPwd = prefs.getString("pwd", null);
		// Exactly 64 lowercase hex characters is taken as already hashed. Anything else is
		// rehashed once and committed synchronously, so the reads in afterTextChanged and onClick
		// see the hashed form.
		if (savedPwd != null && !savedPwd.matches("[0-9a-f]{64}")) {
			prefsEditor.putString("pwd", AppUtils.hashPassword(savedPwd)).commit();
		}
		
		needEqual = prefs.getBoolean("IsNeedEqual", false);
		
		bindViews();
		// Uses the saved theme colour if one exists, otherwise colorPrimary; the colour dialog in
		// onClick changes this value.
		answerLayout.setBackgroundColor(prefs.getInt("themeColor", getResources().getColor(R.color.colorPrimary)));
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		boolean isFinger = prefs.getBoolean("isFinger", false);

		// Each check below shows a toast and stops on failure. Fingerprint unlock is offered only
		// when the hardware, permission, at least one enrolled print and a secure lock screen are
		// all present. Typing the password still works either way.
		if(isFinger) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
					if (!fingerprintManager.isHardwareDetected()) {
						Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_SHORT).show();
					} else {
						// Check whether the user has granted your app the USE_FINGERPRINT permission.
						if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(getApplicationContext(), "Fingerprint authentication permission not enabled", Toast.LENGTH_SHORT).show();
						} else {
							// Check that the user has registered at least one fingerprint
							if (!fingerprintManager.hasEnrolledFingerprints()) {
								Toast.makeText(getApplicationContext(), "Register at least one fingerprint in Settings", Toast.LENGTH_SHORT).show();
							} else {
								// Checks whether lock screen security is enabled or not
								if (!keyguardManager.isKeyguardSecure()) {
									Toast.makeText(getApplicationContext(), "Lock screen security not enabled in Settings", Toast.LENGTH_SHORT).show();
								} else {
									// The key is generated each time under the same alias, and
									// initCipher then loads it from the keystore.
									createFingerprintKey();
									if (initCipher()) {
										// If the cipher is initialized successfully, then create a CryptoObject instance
										FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
										FingerprintAuthenticator fingerDialog = new FingerprintAuthenticator(this);
										fingerDialog.authenticate(fingerprintManager, cryptoObject, new FingerprintAuthenticator.ResultCallback() {
											@Override
											public void onSuccess() {
												// Callback success auth, open main activity
												goToMain();
											}

											@Override
											public void onFailure() {
												// Vibrate on failed authentication
												vibrator.vibrate(100);
											}
										});
									}
								}
							}
						}
					}
				}
			} catch (IllegalStateException e) {
				throw new RuntimeException("Failed to get KeyGenerator instance", e);
			}
		}

		// Both lines are cleared before the watcher is attached, so this clear does not run the
		// password check in afterTextChanged.
		expressionText.setText("");
		answerEdit.setText("");
		answerEdit.addTextChangedListener(this);
	}
	
	/**
	 * Folds the typed number into result. When a result is held, the field is parsed as operand
	 * (an empty field counts as 0) and combined using operator; for example, result 8, operator
	 * '/' and field "2" give 4. When no result is held, the field becomes both result and operand
	 * and nothing is combined. The field is cleared in both paths.
	 */
	private void calculate() {
		try {
			if(!Double.isNaN(result)) {
				if(!answerEdit.getText().toString().equals("")) {
					operand = Double.parseDouble(""+ answerEdit.getText().toString());
					answerEdit.setText(null);
				} else {
					operand = 0;
					answerEdit.setText(null);
				}
				if(operator == '+') {
					result += operand;
				} else if(operator == '-') {
					result -= operand;
				} else if(operator == '*') {
					result *= operand;
				} else if(operator == '/') {
					result  /= operand;
				}
			} else {
				try {
					// Here a field that does not parse, such as "." or "", is caught silently;
					// result stays NaN and the field is left as it was.
					result = Double.parseDouble(answerEdit.getText().toString());
					operand = result;
					answerEdit.setText(null);
				} catch(Exception e) {}
			}
		} catch(NumberFormatException e) {
			// show some error
			System.out.println("not a number");
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if(!needEqual) {
			// Hashes the whole field text after every edit, including edits made by the digit
			// buttons, so the vault opens as soon as the last password digit is typed.
			String pwd = prefs.getString("pwd", AppUtils.hashPassword(""));
			if (pwd.toString().equals(AppUtils.hashPassword(answerEdit.getText().toString()))) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@TargetApi(21)
	protected void initSoundPoolApi21()
	{
		// Click sounds are tagged as game sonification, with up to six allowed to overlap.
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

		soundPool = new SoundPool.Builder()
				.setAudioAttributes(attributes)
				.setMaxStreams(6)
				.build();
	}

	protected void initSoundPoolLegacy()
	{
		// Pre-21 pool with ten streams on the music stream and default sample quality.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}


	@TargetApi(23)
	protected void createFingerprintKey() {
		// This alias must match the one initCipher reads back.
		String KEY_NAME = "example_key";
		// If this fails, the error is only printed and keyStore keeps its previous value.
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}
		KeyGenerator keyGenerator;
		try {
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}
		try {
			keyStore.load(null);
			// Creates an AES key usable for CBC with PKCS7 padding that requires user
			// authentication before each use, matching the transformation built in initCipher.
			keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exception) {
			throw new RuntimeException(exception);
		}
	}


	@TargetApi(23)
	public boolean initCipher() {
		try {
			// Only a failure to obtain the cipher throws. Any failure to load the key or
			// initialise the cipher returns false, and onCreate then skips the fingerprint prompt.
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException |
				NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}
		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey("example_key",
					null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			//Return true if the cipher has been initialized successfully
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			//Return false if cipher initialization failed
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	void playClick()
	{
		if (soundLoaded) {
			try {
				// Plays at equal left and right volume, priority 1, with no loop and normal speed.
				streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Opens a grid of theme colours. Picking one saves it under "themeColor" and animates the
		// answer area to the new colour.
		if(v == colorButton) {
			final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_noActionBar);
			View view = getLayoutInflater().inflate(R.layout.grid_dialog_color, null);
			TextView textView = (TextView) view.findViewById(R.id.textView1);
			textView.setText("Calculator Theme");
			GridView colorGrid = (GridView) view.findViewById(R.id.gvColorList);
			// The order here is the grid order; the clicked position indexes straight into this
			// array.
			final String[] colors = new String[] {
					"#f44336",
					"#E91E63",
					"#9C27B0",
					"#673AB7",
					"#2196F3",
					"#03A9F4",
					"#00BCD4",
					"#009688",
					"#4CAF50",
					"#8BC34A",
					"#CDDC39",
					"#FFC107",
					"#FF9800",
					"#FF5722",
					"#795548",
					"#D84315",
					"#EF6C00",
					"#2E7D32",
					"#1565C0",
					"#4527A0",
					"#c62828",
					"#FF3D00",
					"#43A047",
					"#FF5722"
			};
			colorGrid.setAdapter(new ColorAdapter(this, colors));
			colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
										int position, long id) {
					dialog.dismiss();
					// The start colour is read from prefs before the new value is written below,
					// so the fade runs from the old colour to the new one.
					ObjectAnimator colorFade = ObjectAnimator.ofObject(answerLayout, "backgroundColor", new ArgbEvaluator(), prefs.getInt("themeColor", getResources().getColor(R.color.colorPrimary)), Color.parseColor(colors[position]));
					prefsEditor.putInt("themeColor", Color.parseColor(colors[position]));
					prefsEditor.commit();
					colorFade.setDuration(1000);
					colorFade.start();
				}
			});
			dialog.setContentView(view);
			dialog.show();
		} else if (v == button7) {
			// setText fires the text watchers, so afterTextChanged checks the password against the
			// new string and onTextChanged updates resultShown.
			answerEdit.setText(answerEdit.getText()+ "7");
			playClick();
		} else if (v == button8) {
			answerEdit.setText(answerEdit.getText()+ "8");
			playClick();
		} else if (v == button9) {
			answerEdit.setText(answerEdit.getText()+ "9");
			playClick();
		} else if (v == button4) {
			answerEdit.setText(answerEdit.getText()+ "4");
			playClick();
		} else if (v == button5) {
			answerEdit.setText(answerEdit.getText()+ "5");
			playClick();
		} else if (v == button6) {
			answerEdit.setText(answerEdit.getText()+ "6");
			playClick();
		} else if (v == button1) {
			answerEdit.setText(answerEdit.getText()+ "1");
			playClick();
		} else if (v == button2) {
			answerEdit.setText(answerEdit.getText()+ "2");
			playClick();
		} else if (v == button3) {
			answerEdit.setText(answerEdit.getText()+ "3");
			playClick();
		} else if (v == pointButton) {
			answerEdit.setText(answerEdit.getText()+ ".");
			playClick();
		} else if (v == button0) {
			answerEdit.setText(answerEdit.getText()+ "0");
			playClick();
		} else if (v == resetButton) {
			// Clears the held value and both lines so the next number starts a new calculation.
			result = Double.NaN;
			operand = Double.NaN;
			answerEdit.setText("");
			expressionText.setText("");
			playClick();
		} else if (v == divideButton) {
			try {
				// After equals, the expression line reads like "6*2 = 12". The text after '=' is
				// parsed back as the new left value so a chain continues from the shown answer;
				// here '/' would show "12/". Double.parseDouble ignores the leading space.
				if(expressionText.getText().toString().contains("=")) {
					result = Double.parseDouble(expressionText.getText().toString().substring(expressionText.getText().toString().indexOf("=")+1));
					expressionText.setText(decimalFormat.format(result)+"/");
					operator = '/';
				} else {
					// Otherwise the pending operation is folded first, so after "8-" and "3",
					// pressing '/' shows "5/".
					calculate();
					operator = '/';
					expressionText.setText(decimalFormat.format(result)+"/");
					answerEdit.setText(null);
				}
			} catch(NumberFormatException e) {
				// If the text after '=' fails to parse, everything is cleared as with reset.
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			playClick();
		} else if (v == multiplyButton) {
			try {
				if(expressionText.getText().toString().contains("=")) {
					result = Double.parseDouble(expressionText.getText().toString().substring(expressionText.getText().toString().indexOf("=")+1));
					expressionText.setText(decimalFormat.format(result)+"*");
					operator = '*';
					multiplyPending = true;
				} else {
					calculate();
					operator = '*';
					expressionText.setText(decimalFormat.format(result)+"*");
					answerEdit.setText(null);
					multiplyPending = true;
				}
			}catch(NumberFormatException e) {
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			playClick();
		} else if(v == minusButton) {
			try {
				if(expressionText.getText().toString().contains("=")) {
					result = Double.parseDouble(expressionText.getText().toString().substring(expressionText.getText().toString().indexOf("=")+1));
					expressionText.setText(decimalFormat.format(result)+"-");
					operator = '-';
					minusPending = true;
				} else {
					calculate();
					operator = '-';
					expressionText.setText(decimalFormat.format(result)+"-");
					answerEdit.setText(null);
					minusPending = true;
				}
			} catch(NumberFormatException e) {
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			playClick();
		} else if (v == plusButton) {
			try {
				if(expressionText.getText().toString().contains("=")) {
					result = Double.parseDouble(expressionText.getText().toString().substring(expressionText.getText().toString().indexOf("=")+1));
					expressionText.setText(decimalFormat.format(result)+"+");
					operator = '+';
					plusPending = true;
				} else {
					calculate();
					operator = '+';
					expressionText.setText(decimalFormat.format(result)+"+");
					answerEdit.setText(null);
					plusPending = true;
				}
			} catch(NumberFormatException e) {
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			playClick();
		} else if (v == equalButton) {

			// When the field holds this exact code, equals opens ResetPassActivity and finishes
			// this screen.
			if(answerEdit.getText().toString().equals("11223344")) {
				Intent intent = new Intent(getApplicationContext(), ResetPassActivity.class);
				startActivity(intent);
				finish();
			}

			// Captured before calculate clears the field, so the equals-mode password check below
			// sees what was typed.
			String input = answerEdit.getText().toString();
			try {
					if(!resultShown) {
						plusPending = false;
						minusPending = false;
						multiplyPending = false;
						equalsPending = false;
						if (answerEdit.getText().length() > 0) {
							calculate();
							// For example, "5+" with "3" in the field becomes "5+3 = 8". result
							// then returns to NaN, so a new number starts fresh unless an operator
							// picks the answer out of this line.
							expressionText.setText(expressionText.getText().toString() + decimalFormat.format(operand) + " = " + decimalFormat.format(result));
							result = Double.NaN;
							operator = '0';
							resultShown = true;
						} else {
							// setText fires onTextChanged, which sets resultShown to false; the
							// next line sets it back to true after that.
							answerEdit.setText("0");
							resultShown = true;
						}
					}
			} catch(NumberFormatException e) {
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			if(needEqual) {
			// If no password is saved, this compares against the hash of a fixed built-in string.
			String pwd = prefs.getString("pwd", AppUtils.hashPassword("hg123"));
			if (pwd.toString().equals(AppUtils.hashPassword(input))) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
			playClick();
		} else if (v == deleteButton) {
			// Removes one character from the end. On an empty field it clears all state instead,
			// the same as reset.
			if(answerEdit.getText().length() > 0) {
				CharSequence cs = answerEdit.getText();
				answerEdit.setText(cs.subSequence(0, cs.length()-1));
			} else {
				result = Double.NaN;
				operand = Double.NaN;
				answerEdit.setText("");
				expressionText.setText("");
			}
			playClick();
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
							  int count) {
		// Runs for every edit, whether typed, from a button or from a programmatic setText, so
		// equals always sees the current emptiness of the field.
		if((answerEdit.getText().length() > 0)) {
			resultShown = false;
		} else {
			resultShown = true;
		}
	}

}
