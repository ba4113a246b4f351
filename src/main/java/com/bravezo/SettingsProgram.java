package com.bravezo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.BriviRa.NeedHelpProgram;

import java.util.ArrayList;
import java.util.Collections;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;
import zx.xz.AppUtils;

/**
 * Settings: background downloads, app lock, remove ads, switch account, log out and help. The
 * static instance lets HomeFragment close this screen once a switched account has logged in.
 */
public class SettingsProgram extends AppCompatActivity implements View.OnClickListener {

    public static SettingsProgram instance;
    private final int pinRequestCode = 321;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    CheckBox backgroundCheck;
    TextView setPinText, changePinText, removePinText, removeAdsText, switchAccountText, logoutText, helpText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_settings);
        instance = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        backgroundCheck = findViewById(R.id.cbBackground);
        setPinText = findViewById(R.id.tvSetPin);
        changePinText = findViewById(R.id.tvChangePin);
        removePinText = findViewById(R.id.tvRemovePin);
        removeAdsText = findViewById(R.id.tvRemoveAds);
        switchAccountText = findViewById(R.id.tvSwitchAccount);
        logoutText = findViewById(R.id.tvLogout);
        helpText = findViewById(R.id.tvHelp);
        backgroundCheck.setTypeface(AppUtils.typeface);
        TextView[] texts = {setPinText, changePinText, removePinText, removeAdsText, switchAccountText,
                logoutText, helpText};
        for (TextView text : texts) {
            text.setTypeface(AppUtils.typeface);
            text.setOnClickListener(this);
        }

        // With "hideDialog" on, InitialProgram hands downloads to ForegroundService.
        backgroundCheck.setChecked(prefs.getBoolean("hideDialog", false));
        backgroundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefsEditor.putBoolean("hideDialog", isChecked);
                prefsEditor.commit();
            }
        });
        showPinOptions();
    }

    /** Set is offered while no PIN is set; change and remove once one is. */
    private void showPinOptions() {
        boolean pinSet = prefs.getBoolean("isPin", false);
        setPinText.setVisibility(pinSet ? View.GONE : View.VISIBLE);
        changePinText.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        removePinText.setVisibility(pinSet ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSetPin:
                startPinScreen("fromSet");
                break;
            case R.id.tvChangePin:
                startPinScreen("fromReset");
                break;
            case R.id.tvRemovePin:
                startPinScreen("fromDisable");
                break;
            case R.id.tvRemoveAds:
                DialogHelper.showProDialog(this);
                break;
            case R.id.tvSwitchAccount:
                showAccountsDialog();
                break;
            case R.id.tvLogout:
                DialogHelper.showLogoutDialog(this, "Do you want to log out?", new DialogHelper.DialogAction() {
                    @Override
                    public void onConfirm() {
                        if (InitialProgram.instance != null)
                            InitialProgram.instance.logoutAndFinish();
                        startActivity(new Intent(getApplicationContext(), LP.class));
                        finish();
                    }
                });
                break;
            case R.id.tvHelp:
                startActivity(new Intent(getApplicationContext(), NeedHelpProgram.class));
                break;
        }
    }

    private void startPinScreen(String mode) {
        Intent intent = new Intent(getApplicationContext(), AppLockActivity.class);
        intent.putExtra(mode, true);
        startActivityForResult(intent, pinRequestCode);
    }

    /**
     * Lists the saved accounts other than the current one. A pick starts a new InitialProgram with
     * "switchAcc", whose home tab logs in with the saved password; this screen stays until that
     * login succeeds (HomeFragment finishes it).
     */
    private void showAccountsDialog() {
        ArrayList<String> usernames = new AccountRepository(this).getUsernames();
        usernames.remove(new AccountStore(this).getCurrentUsername());
        if (usernames.isEmpty()) {
            Toast.makeText(this, "No other saved account. Log out and log in to add one.", Toast.LENGTH_SHORT).show();
            return;
        }
        Collections.sort(usernames);
        final String[] names = usernames.toArray(new String[usernames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle("Switch account");
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (InitialProgram.instance != null)
                    InitialProgram.instance.finish();
                Intent intent = new Intent(getApplicationContext(), InitialProgram.class);
                intent.putExtra("switchAcc", true);
                intent.putExtra("username", names[which]);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppLockActivity ends with RESULT_OK once a PIN is set, changed or removed.
        if (requestCode == pinRequestCode && resultCode == RESULT_OK)
            showPinOptions();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
