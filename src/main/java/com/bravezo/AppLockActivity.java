/*
 * Shows a numeric keypad that takes a four-digit PIN and works in four modes chosen by intent
 * extras: unlocking the app, setting a new PIN (entered twice), resetting it after the old PIN is
 * confirmed, and turning the PIN off. Each digit tap appends to enteredPin and adds a dot, and the
 * fourth dot triggers verifyEnteredPin, which branches on the mode flags and either stores the PIN
 * in default SharedPreferences, finishes with RESULT_OK, opens InitialProgram, or shakes and
 * clears the entry. Outside set mode it also offers fingerprint unlock backed by an AES key in the
 * Android keystore. The forgot-PIN dialog can wipe accounts, cookies and PIN settings, then open
 * LP.
 */
package com.bravezo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.auth.FingerprintCallback;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;
import zx.xz.AppUtils;

public class AppLockActivity extends AppCompatActivity {

    /**
     * Digits typed so far in the current round; every branch of verifyEnteredPin that keeps the
     * screen open resets it to an empty string.
     */
    String enteredPin = "";
    /**
     * Holds the first entry while a new PIN is being chosen, so the second entry can be compared
     * with it.
     */
    String firstPin;
    /**
     * Stored PIN read once in onCreate; it is "000" when no "password" key exists, so no
     * four-digit entry can match it then.
     */
    String savedPassword;
    /**
     * Stays true through both the first entry and the repeat of a new PIN. It becomes true either
     * from the "fromSet" extra or after a reset passes the old-PIN check.
     */
    boolean settingNewPin;
    /**
     * True only during the second entry of a new PIN; verifyEnteredPin tests it first because
     * settingNewPin is also true at that point.
     */
    boolean repeatingPin;
    /**
     * Taken from the "fromReset" and "fromDisable" extras; resettingPin is cleared once the old
     * PIN or a fingerprint is accepted.
     */
    boolean resettingPin, disablingPin;
    public TextView forgetPinView, fingerHintView;
    Animation shakeAnimation;
    LinearLayout dotsLayout, mainLayout;
    int dotSize, dotMargin;
    Vibrator vibrator;
    TextView numLimitText;
    public SharedPreferences prefs;
    /**
     * One editor is shared by every write in the activity, and each write ends with commit(), so
     * the values are on disk before the activity finishes.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Appends the tapped key's digit, then addDot draws a dot and decides whether the PIN is
     * complete.
     */
    View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl0:
                    enteredPin = enteredPin + "0";
                    break;
                case R.id.rl1:
                    enteredPin = enteredPin + "1";
                    break;
                case R.id.rl2:
                    enteredPin = enteredPin + "2";
                    break;
                case R.id.rl3:
                    enteredPin = enteredPin + "3";
                    break;
                case R.id.rl4:
                    enteredPin = enteredPin + "4";
                    break;
                case R.id.rl5:
                    enteredPin = enteredPin + "5";
                    break;
                case R.id.rl6:
                    enteredPin = enteredPin + "6";
                    break;
                case R.id.rl7:
                    enteredPin = enteredPin + "7";
                    break;
                case R.id.rl8:
                    enteredPin = enteredPin + "8";
                    break;
                case R.id.rl9:
                    enteredPin = enteredPin + "9";
                    break;
            }
            addDot();
        }
    };
    /**
     * Deletes the last digit and its dot together, so the dot count keeps matching the PIN length
     * that addDot counts on.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pattern matches the final character, so "123" becomes "12"; an empty PIN has no
            // match and stays empty.
            enteredPin = enteredPin.replaceFirst(".$", "");
            removeDot();
        }
    };
    /**
     * The on-screen home key behaves like the back key, so the mode-dependent rules in
     * onBackPressed apply to it too.
     */
    View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private KeyguardManager keyguardManager;
    /**
     * Wraps the cipher so the fingerprint scan unlocks use of the "finger_key" key; it is built
     * only after initCipher succeeds.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    FingerprintHandler fingerprintHelper;
    private FingerprintManager fingerprintManager;

    /**
     * Runs when the fourth digit is entered and picks one branch by mode flags. The order of the
     * checks matters: the repeat check must come before the others, and the reset check must come
     * before the plain unlock check, because reset mode also has settingNewPin false.
     */
    private void verifyEnteredPin() {
        if (repeatingPin) {
            if (enteredPin.equals(firstPin)) {
                prefsEditor.putString("password", enteredPin);
                prefsEditor.putBoolean("isPin", true);
                // Example: entering 1234 and then 1234 again stores "password"="1234" and
                // isPin=true, and the caller receives RESULT_OK.
                prefsEditor.commit();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(AppLockActivity.this, "Repeat pin didn't matched", Toast.LENGTH_SHORT).show();
                enteredPin = "";
                mainLayout.startAnimation(shakeAnimation);
                dotsLayout.removeAllViews();
                vibrator.vibrate(300);
                numLimitText.setText("Set 4 digit pin");
                firstPin = "";
                repeatingPin = false;
            }
        }  else if (resettingPin) {
            if (enteredPin.equals(savedPassword)) {
                resettingPin = false;
                settingNewPin = true;
                enteredPin = "";
                numLimitText.setText("Enter new pin");
                dotsLayout.removeAllViews();
                // The fingerprint listener may never have started, for example on older devices or
                // without enrolled fingers, so both references are checked before cancelling.
                if (fingerprintHelper!=null)
                if (fingerprintHelper.cancellationSignal!=null) {
                    fingerprintHelper.cancellationSignal.cancel();
                    fingerHintView.clearAnimation();
                    fingerHintView.setVisibility(View.GONE);
                }
            } else {
                enteredPin = "";
                mainLayout.startAnimation(shakeAnimation);
                dotsLayout.startAnimation(shakeAnimation);
                dotsLayout.removeAllViews();
                vibrator.vibrate(300);
            }
        } else if (!settingNewPin) {
            if (enteredPin.equals(savedPassword)) {
                if (disablingPin) {
                    // Turning the PIN off writes "000", the same value onCreate uses as the
                    // default, and sets isPin false.
                    prefsEditor.putString("password", "000");
                    prefsEditor.putBoolean("isPin", false);
                    prefsEditor.commit();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Unlocking closes this screen with a fade and opens InitialProgram. The lock
                    // does not report a result in this case.
                    finish();
                    overridePendingTransition(0, R.anim.fade_out);
                    startActivity(new Intent(getApplicationContext(), InitialProgram.class));
                }
            } else {
                enteredPin = "";
                mainLayout.startAnimation(shakeAnimation);
                dotsLayout.startAnimation(shakeAnimation);
                dotsLayout.removeAllViews();
                vibrator.vibrate(300);
            }
        } else {
            firstPin = enteredPin;
            enteredPin = "";
            numLimitText.setText("Repeat pin");
            repeatingPin = true;
            dotsLayout.removeAllViews();
        }
    }

    /**
     * Shows an information dialog with a single OK button. The forgot-PIN link opens it when the
     * user is setting or resetting a PIN.
     */
    public void App_protect_dialog(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AppLockActivity.this,R.style.CustomAlertDialogTheme);
        builder.setTitle("App Protector Hint");
        builder.setMessage(getResources().getString(R.string.app_protect_dialog));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK button code
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Adds one animated dot per digit and vibrates for 30 ms. When three dots already exist, the
     * new one is the fourth, so the PIN is checked right after it is drawn.
     */
    void addDot() {

        final ImageView dot = new ImageView(getApplicationContext());
        // dotSize and dotMargin are the 12 dp and 5 dp values converted to pixels in onCreate; the
        // vertical margin is a fixed 2 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotMargin, 2, dotMargin, 2);

        // The dot sits inside a FrameLayout so the inner image can run insert and remove
        // animations while the frame keeps its slot in the row.
        final FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        frameLayout.setLayoutParams(params);

        dot.setBackgroundResource(R.drawable.lock_screen_dot);

        frameLayout.addView(dot);
        vibrator.vibrate(30);

        // Example: after digits 1, 2 and 3 the count is 3, so the digit 4 takes the else branch,
        // the fourth dot is added and verifyEnteredPin runs.
        if (dotsLayout.getChildCount() < 3) {
            dotsLayout.addView(frameLayout);
            dot.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
        } else {
            dotsLayout.addView(frameLayout);
            dot.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
            verifyEnteredPin();
        }
    }

    /**
     * Takes away the newest dot with a fade-out animation. Any failure, such as when no dot is
     * left because the PIN is already empty, is caught and ignored.
     */
    void removeDot() {
        try {
            // With no children the index is -1, getChildAt returns null, and the calls that follow
            // throw into the catch below.
            final FrameLayout frameLayout = (FrameLayout) dotsLayout.getChildAt(dotsLayout.getChildCount() - 1);
            Animation removeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
            // The dot leaves the count at once, so the dots keep up with the PIN while it fades.
            dotsLayout.startViewTransition(frameLayout);
            dotsLayout.removeView(frameLayout);
            frameLayout.getChildAt(0).startAnimation(removeAnim);
            // Ending the transition when the fade finishes lets the layout release the view that
            // was kept drawing after removeView.
            removeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dotsLayout.endViewTransition(frameLayout);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } catch (Exception ignored) {

        }
    }

    /**
     * Makes a new AES key under the alias "finger_key" in the Android keystore for CBC mode with
     * PKCS7 padding. It can be used only after the user authenticates. Every failure is rethrown
     * as a RuntimeException, which onCreate catches to skip fingerprint setup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createFingerprintKey(){

        // Obtain a keyStore Instance
        try {
            keyStore=KeyStore.getInstance("AndroidKeyStore");
        }
        catch (Exception e) {

            throw  new RuntimeException("Failed to get KeyStore instance",e);
        }

        try {

            keyGenerator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");

        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e ) {

            throw new RuntimeException("Failed to get KeyGenerator instance",e);
        }


        try {

            // The keystore must be loaded before use; the Android keystore takes null because it
            // has no file or password to read.
            keyStore.load(null);
            // The block mode and padding here must match the transformation that initCipher asks
            // for, or cipher.init fails.
            keyGenerator.init(new KeyGenParameterSpec.Builder("finger_key"
                    ,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());

            keyGenerator.generateKey();


        }
        catch (NoSuchAlgorithmException |InvalidAlgorithmParameterException
                |CertificateException | IllegalStateException | IOException
                exp) {
            throw new RuntimeException(exp);
        }
    }


    /**
     * Builds an AES/CBC/PKCS7Padding cipher and sets it to encrypt with the stored "finger_key".
     * It returns false with a toast when the key cannot be loaded or used. It throws only when the
     * transformation itself is unavailable.
     */
    public boolean initCipher() {

        try {

            cipher=Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES+"/"+
                    KeyProperties.BLOCK_MODE_CBC+"/"
                    +KeyProperties.ENCRYPTION_PADDING_PKCS7);
        }
        catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {

            throw  new RuntimeException("Failed to get Cipher",e);
        }


        try {

            keyStore.load(null);
            // Keystore keys from this provider take no password, so null is passed; the key is
            // created by createFingerprintKey, which onCreate calls just before.
            SecretKey key=(SecretKey)keyStore.getKey("finger_key",null);
            cipher.init(Cipher.ENCRYPT_MODE,key);
            //initialize cipher

            return true;
        }

        catch (Exception e) {

            // Returning false makes onCreate skip the fingerprint prompt, and the user can still
            // unlock with the PIN.
            Toast.makeText(getApplicationContext(),"Failed to init cifer",Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * In set, reset and disable modes, back closes the screen without setting a result. In unlock
     * mode it leaves this activity in place and shows the home screen, so the lock stays up.
     */
    @Override
    public void onBackPressed() {
        if (settingNewPin || resettingPin || disablingPin) {
            super.onBackPressed();
        } else {
            // NEW_TASK is needed to launch the launcher's home activity as its own task from here.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Reads the mode extras and the stored PIN, wires the keypad, and then, unless a new PIN is
     * being set, tries to start fingerprint unlock.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_lock);

        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor=prefs.edit();
        // Each flag defaults to false, so an intent with no extras opens the screen in plain
        // unlock mode.
        settingNewPin = this.getIntent().getBooleanExtra("fromSet", false);
        resettingPin = this.getIntent().getBooleanExtra("fromReset", false);
        disablingPin = this.getIntent().getBooleanExtra("fromDisable", false);

        // The dp values are turned into pixels once here and reused for every dot addDot creates.
        dotSize = (int) DisplayUtils.dpToPx(12, getApplicationContext());
        dotMargin = (int) DisplayUtils.dpToPx(5, getApplicationContext());

        ((TextView)findViewById(R.id.textView1)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView2)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView3)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView4)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView5)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView6)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView7)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView8)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView9)).setTypeface(AppUtils.typeface);
        ((TextView)findViewById(R.id.textView0)).setTypeface(AppUtils.typeface);

        forgetPinView = findViewById(R.id.tvForget);
        fingerHintView=findViewById(R.id.tvFinger);
        dotsLayout = findViewById(R.id.ll_dots);
        mainLayout = findViewById(R.id.ll_main);
        numLimitText = findViewById(R.id.tvNumLimit);

        if (resettingPin) {
            numLimitText.setText(getResources().getString(R.string.enter_old_password));
        }

        vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        // The PIN is read once; verifyEnteredPin compares entries against this copy and not
        // against the preferences.
        savedPassword = prefs.getString("password","000");

        findViewById(R.id.rl0).setOnClickListener(digitClickListener);
        findViewById(R.id.rl1).setOnClickListener(digitClickListener);
        findViewById(R.id.rl2).setOnClickListener(digitClickListener);
        findViewById(R.id.rl3).setOnClickListener(digitClickListener);
        findViewById(R.id.rl4).setOnClickListener(digitClickListener);
        findViewById(R.id.rl5).setOnClickListener(digitClickListener);
        findViewById(R.id.rl6).setOnClickListener(digitClickListener);
        findViewById(R.id.rl7).setOnClickListener(digitClickListener);
        findViewById(R.id.rl8).setOnClickListener(digitClickListener);
        findViewById(R.id.rl9).setOnClickListener(digitClickListener);
        findViewById(R.id.rlHome).setOnClickListener(homeClickListener);
        findViewById(R.id.rlDelete).setOnClickListener(deleteClickListener);

        // A long press on delete clears the whole PIN and all dots at once.
        findViewById(R.id.rlDelete).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                enteredPin = "";
                dotsLayout.removeAllViews();
                // Returning false leaves the long press unconsumed, so the normal delete handling
                // can still run afterwards; on an empty PIN it has nothing to remove.
                return false;
            }
        });

        // Each key gets its own touch listener instance, which the click listeners above work
        // alongside.
        findViewById(R.id.rl0).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl1).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl2).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl3).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl4).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl5).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl6).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl7).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl8).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rl9).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rlHome).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));
        findViewById(R.id.rlDelete).setOnTouchListener(new ButtonTouchListener(getApplicationContext()));

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        // The shake is shared by every wrong-PIN branch, and clearing the dots when it ends
        // catches any dot added while it played.
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dotsLayout.removeAllViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // In set and reset modes the link shows only a hint. In unlock and disable modes it opens
        // the dialog that logs the user out.
        forgetPinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (settingNewPin || resettingPin)
                    App_protect_dialog(v);
                else
                    open_dialog(v);
            }
        });

        // Fingerprint unlock is skipped in set mode. In reset mode the prompt set earlier is kept,
        // and every other mode gets the standard prompt.
        if (!settingNewPin) {

            if (!resettingPin) numLimitText.setText("Enter Your Pin Code");

            keyguardManager=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                fingerprintManager=(FingerprintManager)getSystemService(FINGERPRINT_SERVICE);

                // The fingerprint prompt needs API 23 or later, a secure lock screen, sensor
                // hardware, the permission and at least one enrolled fingerprint; if any is
                // missing, only the PIN remains.
                if ( keyguardManager.isKeyguardSecure()&&fingerprintManager.isHardwareDetected()) {

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                        Toast.makeText(AppLockActivity.this,"Fingerprint authentication permission not enabled",Toast.LENGTH_LONG).show();
                    else
                        {
                         //Check whether at least one fingerprint is registered

                            try {
                                if (fingerprintManager.hasEnrolledFingerprints())
                                {

                                /*
                                Create the key used for fingerprint unlock
                                 */

                                    try {
                                        // A key is created each time the screen opens, and if that
                                        // fails onCreate returns here; everything except
                                        // fingerprint setup is already done.
                                        createFingerprintKey();

                                    }
                                    catch (RuntimeException e) {

                                        // Fingerprint unlock is unavailable without a key
                                        return;
                                    }

                                 //Create a new cryptoObject

                                    if (initCipher()) {

                                        // The handler listens through this CryptoObject and
                                        // reports the outcome to the callback below.
                                        cryptoObject = new FingerprintManager.CryptoObject(cipher);

                                        fingerprintHelper = new FingerprintHandler(this);
                                        fingerprintHelper.startAuthentication(fingerprintManager, cryptoObject,

                                                new FingerprintCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        // A fingerprint success does what a correct PIN does
                                                        // in the current mode: disable mode clears the PIN,
                                                        // reset mode moves to entering a new PIN, and unlock
                                                        // mode opens InitialProgram.
                                                        if (disablingPin) {
                                                            prefsEditor.putString("password", "000");
                                                            prefsEditor.putBoolean("isPin", false);
                                                            prefsEditor.commit();
                                                            setResult(RESULT_OK);
                                                            finish();
                                                        }else if (resettingPin) {
                                                            resettingPin = false;
                                                            settingNewPin = true;
                                                            enteredPin = "";
                                                            numLimitText.setText("Enter new pin");
                                                            dotsLayout.removeAllViews();
                                                            // Listening stops after reset succeeds because the
                                                            // screen now collects a new PIN, and another scan
                                                            // would otherwise run this callback again.
                                                            fingerprintHelper.cancellationSignal.cancel();
                                                            fingerHintView.clearAnimation();
                                                            fingerHintView.setVisibility(View.GONE);
                                                        }
                                                        else
                                                        if (!settingNewPin)
                                                        {
                                                            finish();
                                                            overridePendingTransition(0, R.anim.fade_out);
                                                        startActivity(new Intent(getApplicationContext(), InitialProgram.class));
                                                    }

                                                }

                                                    @Override
                                                    public void onFailure() {

                                                        // A failed scan only vibrates and changes the hint
                                                        // text; listening continues and the PIN keys still
                                                        // work.
                                                        vibrator.vibrate(200);
                                                      fingerHintView.setText("Fingerprint Authentication failed.Try again");
                                                    }

                                                });

                                        // The hint fades between full and 60% opacity every 400 ms
                                        // in each direction and repeats until it is cleared or
                                        // hidden.
                                        Animation alphaAnimation=new AlphaAnimation(1.0f,0.6f);
                                        alphaAnimation.setDuration(400);
                                        alphaAnimation.setInterpolator(new LinearInterpolator());
                                        alphaAnimation.setRepeatCount(Animation.INFINITE);
                                        alphaAnimation.setRepeatMode(Animation.REVERSE);
                                        fingerHintView.setVisibility(View.VISIBLE);
                                        // The forgot-PIN link is hidden while the fingerprint hint
                                        // is shown.
                                        forgetPinView.setVisibility(View.GONE);
                                        fingerHintView.startAnimation(alphaAnimation);
                                    }
                                }
                            }
                            catch (Exception ignored)  {
                            }
                        }
                }
            }
        } else {
            // In set mode the link leads to the hint dialog, so its text is changed to match.
            forgetPinView.setText("What if forgot Pin?");
        }
    }

    /**
     * Cancelling the signal stops fingerprint listening when the screen goes away. The listener
     * exists only if setup got that far.
     */
    @Override
    protected void onDestroy() {

        if (fingerprintHelper!=null)
            if (fingerprintHelper.cancellationSignal!=null)
            fingerprintHelper.cancellationSignal.cancel();

        super.onDestroy();
    }

    /**
     * Offers to log out as the way out of a forgotten PIN. Confirming wipes the stored accounts
     * and cookies and the PIN settings, then sends the user to LP.
     */
    public void open_dialog(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(AppLockActivity.this, R.style.CustomAlertDialogTheme);
        builder.setTitle("Pin Forgotten ?");
        builder.setMessage(getResources().getString(R.string.forgot_protect_dialog));

        builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both the stored account list and the AccountStore data are cleared before the
                // cookies.
                AccountStore accountStore = new AccountStore(AppLockActivity.this);

               new AccountRepository(getApplicationContext()).deleteAll();
                accountStore.clear();

                // Clearing the persisted cookies removes the saved web session as well as the
                // local account data.
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(AppLockActivity.this)).clear();

                // This writes the same "000" value and isPin false as disable mode, so the next
                // launch is not locked.
                prefsEditor.putBoolean("isPin", false);
                prefsEditor.putString("password", "000");
                prefsEditor.commit();


                try {
                    // Asks an InitialProgram instance that is still running to log out and close;
                    // any exception from that call is ignored so the logout still completes.
                    if (InitialProgram.instance != null) {
                        InitialProgram.instance.logoutAndFinish();
                    }
                } catch (Exception ex) {
                }


                // The lock screen finishes before LP opens, so back from LP does not return here.
                finish();

                Intent intent = new Intent(AppLockActivity.this, LP.class);
                startActivity(intent);
            }
        });

                // Cancel needs no code of its own, because AlertDialog closes itself when a button
                // is tapped.
                builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            }
        }
