/*
 * Shows a single-button alert for an account whose login no longer works; the caller sets the
 * texts, the button label and optionally a url and user name before showing it. The button's
 * action is chosen by its label: "Open Instagram" launches that app and falls back to opening the
 * url, and "Login" signs the account out and starts LP. Any other label just closes the dialog.
 */
package com.collections;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bravezo.InitialProgram;
import com.bravezo.LP;
import com.bravezo.R;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import zx.xz.AccountRepository;
import zx.xz.AccountStore;

public class CredentialExpiredDialog extends android.support.v4.app.DialogFragment{

    String userName; String title, message, buttonLabel,url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    /**
     * The button and texts are read here, so the setters must be called before the dialog is
     * shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),R.style.CustomAlertDialogTheme);
        builder.setMessage(getTitle())
                .setTitle(getMessage())
                .setPositiveButton(getButtonLabel(), new ButtonClickListener());
        return builder.create();
    }
    /**
     * Removes the account named by userName, or the current user if none was given, from
     * AccountRepository. Then it clears AccountStore and the persisted cookies, finishes
     * InitialProgram.instance and starts LP with fromCredentialExpired set.
     */
    private void logoutAndRestart() {
        AccountStore accountStore = new AccountStore(getActivity());
        AccountRepository accountRepository = new AccountRepository(getActivity());
        // The user name is read before accountStore.clear() so the current user is still
        // available.
        String targetUser = userName != null ? userName : accountStore.getCurrentUsername();
        accountRepository.removeAccount(targetUser);
        accountStore.clear();
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
        cookieJar.clear();
        InitialProgram.instance.finish();
        Intent intent = new Intent(getActivity(), LP.class);
        intent.putExtra("fromCredentialExpired", true);
        // userName is passed on only when the caller supplied one.
        if (userName != null) {
            intent.putExtra("userName", userName);
        }
        startActivity(intent);
    }

    /**
     * Dismisses the dialog first, then acts on the exact button label.
     */
    class ButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            CredentialExpiredDialog.this.dismiss();
            if (buttonLabel.equals("Open Instagram")) {
                try{
                    // When the app is not installed the launch intent is null; the resulting
                    // NullPointerException or ActivityNotFoundException sends control to the url
                    // fallback.
                    Intent launchIntent =getActivity().getPackageManager().getLaunchIntentForPackage
                            ("com.instagram.android");
                    startActivity(launchIntent);

                }
                catch (ActivityNotFoundException | NullPointerException e) {
                    // The url is opened only if it has more than one character; otherwise the tap
                    // does nothing further.
                    if (url != null && url.length() > 1) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(url));
                        startActivity(viewIntent);
                    }
                }
            }
            else if(buttonLabel.equalsIgnoreCase("Login")){
                logoutAndRestart();
            }
        }
    }
}
