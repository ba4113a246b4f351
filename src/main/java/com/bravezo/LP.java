package com.bravezo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.BriviRa.NeedHelpProgram;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;
import zx.xz.AppUtils;

/**
 * The launcher. A signed-in account goes on at once (to the PIN screen when a PIN is set);
 * otherwise the login form is shown. The login itself is HomeFragment's: the account is saved
 * here and InitialProgram is started with "switchAcc", which hands the name to the home tab.
 */
public class LP extends AppCompatActivity {

    EditText usernameInput, passwordInput;
    Button loginButton;
    TextView helpText;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (new AccountStore(this).isLoggedIn()) {
            // AppLockActivity writes isPin=true together with the PIN and false when it is removed.
            if (prefs.getBoolean("isPin", false))
                startActivity(new Intent(getApplicationContext(), AppLockActivity.class));
            else
                startActivity(new Intent(getApplicationContext(), InitialProgram.class));
            finish();
            return;
        }
        setContentView(R.layout.prog_login);

        usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etPassword);
        loginButton = findViewById(R.id.btnLogin);
        helpText = findViewById(R.id.tvNeedHelp);
        usernameInput.setTypeface(AppUtils.typeface);
        passwordInput.setTypeface(AppUtils.typeface);
        loginButton.setTypeface(AppUtils.typeface);
        helpText.setTypeface(AppUtils.typeface);

        // CredentialExpiredDialog sends the user back here with the name of the account that failed.
        if (getIntent().getBooleanExtra("fromCredentialExpired", false)) {
            usernameInput.setText(getIntent().getStringExtra("userName"));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (username.length() == 0) {
                    Toast.makeText(LP.this, "Please enter your username", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() == 0) {
                    Toast.makeText(LP.this, "Please enter your password", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AccountRepository(getApplicationContext()).saveAccount(username, password);
                Intent intent = new Intent(getApplicationContext(), InitialProgram.class);
                intent.putExtra("switchAcc", true);
                intent.putExtra("username", username);
                startActivity(intent);
                finish();
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NeedHelpProgram.class));
            }
        });
    }
}
