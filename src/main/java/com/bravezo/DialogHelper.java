/*
 * Builds and shows the app's dialogs, each static method inflating its own layout into a Dialog
 * themed with CustomDialogTheme, or an AlertDialog, then wiring its buttons and showing it at
 * once. Several dialogs send the user to a store page, trying a market URI first and opening a web
 * URL when no activity handles it. Rating answers and some flags are kept in SharedPreferences,
 * and some dialogs log the chosen button to Firebase Analytics through one Bundle shared by their
 * listeners. UpdateCheckCallback reads a config response on OkHttp's background thread, stores its
 * settings, and posts ShowUpdateDialogTask or ShowInstallDialogTask to the UI thread, both of
 * which end in showUpdateDialog.
 */
package com.bravezo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import zx.xz.AppUtils;
import zx.xz.ApiClient;
import zx.xz.HintType;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DialogHelper {

    /**
     * Parses HTML into styled text; from API 24 the flags overload is used with 0, the legacy
     * mode, and older versions use the single-argument call.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, 0);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Shows a notice that only its done view closes; when opened from SettingsProgram the note is
     * replaced with the settings string, otherwise the layout's own text stays.
     */
    public static void showProDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.pro_feature_dialog, null);
        dialog.setContentView(dialogView);
        if (activity instanceof SettingsProgram) {
            TextView tvNote = dialogView.findViewById(R.id.tvNote);
            tvNote.setText(activity.getResources().getString(R.string.pro_text_setting));
        }
        dialogView.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a three-button rate prompt whose answers are tracked in prefs. The first positive
     * answer resets rateCount and sets yesCount to 1, and a later one (yesCount already above 0)
     * sets neverRate instead; the negative button works the same way with noCount. The neutral
     * button only closes. Any exception while building or showing is swallowed, so the prompt
     * simply does not appear.
     */
    public static void showRateDialog(Activity activity, SharedPreferences prefs) {
        try {
            // One editor is shared by both answer listeners, and each commits synchronously before
            // going on.
            final SharedPreferences.Editor editor = prefs.edit();
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(activity);
            }
            builder.setTitle(activity.getResources().getString(R.string.rate_dialog_title));
            builder.setMessage(activity.getResources().getString(R.string.rate_dialog_message));
            builder.setPositiveButton(activity.getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (prefs.getInt("yesCount", 0) > 0) {
                        editor.putBoolean("neverRate", true);
                    } else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("yesCount", 1);
                    }
                    editor.commit();
                    // Opens the rate URL from ApiClient; if no app can handle it, ApiClient's
                    // fallback URL is opened instead.
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ApiClient.instance.getRateUrl())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ApiClient.instance.getRateFallbackUrl())));
                    }
                }
            });
            builder.setNegativeButton(activity.getString(R.string.rate_dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (prefs.getInt("noCount", 0) > 0) {
                        editor.putBoolean("neverRate", true);
                    } else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("noCount", 1);
                    }
                    editor.commit();
                }
            });
            builder.setNeutralButton(activity.getString(R.string.rate_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            // The button views exist only after show(), so the panel is reached through the
            // positive button's parent; making it vertical stacks the three buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LinearLayout buttonPanel = (LinearLayout) alert.getButton(AlertDialog.BUTTON_POSITIVE).getParent();
                buttonPanel.setOrientation(LinearLayout.VERTICAL);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The delete area runs action.onConfirm() before dismissing, while cancel, and back since the
     * dialog stays cancelable, close it without calling the action.
     */
    public static void showDeleteDialog(Activity activity, final DialogAction action) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_delete, null);
        TextView textView = dialogView.findViewById(R.id.tv_dialogText);
        textView.setTypeface(AppUtils.typeface);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.onConfirm();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public interface DialogAction {
        void onConfirm();
    }

    /**
     * The dialog is not cancelable, so only the OK view closes it. If the checkbox is ticked,
     * ShowCaptionDialog is written false to the default preferences and committed synchronously
     * before listener.onConfirm() runs, so the listener already sees the new value.
     */
    public static void showRepostDialog(final Activity activity, final RepostConfirmListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_layout_repost, null);
        dialog.setContentView(dialogView);

        dialog.setCancelable(false);
        TextView ok = dialogView.findViewById(R.id.TVOk);
        CheckBox checkBox = dialogView.findViewById(R.id.CBNagain);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (checkBox.isChecked()) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    edit.putBoolean("ShowCaptionDialog", false);
                    edit.commit();
                }
                listener.onConfirm();
            }
        });
        dialog.show();

    }

    /**
     * Being protected, this callback is reachable only from this package and from subclasses of
     * DialogHelper.
     */
    protected interface RepostConfirmListener {
        void onConfirm();
    }

    /**
     * Yes/No confirmation in the logout layout, with the given message as its title. RippleView
     * calls its listener once the ripple animation completes, so the action and the dismissal come
     * after the touch effect; Yes runs action.onConfirm() and then dismisses.
     */
    public static void showLogoutDialog(final Activity activity, String message, final DialogAction action) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.layout_logout, null);
        TextView logout = dialogView.findViewById(R.id.tvLogout);
        logout.setText("Yes");
        TextView cancel = dialogView.findViewById(R.id.tvCancel);
        cancel.setText("Oops, No!");
        dialog.setContentView(dialogView);
        TextView textView = dialogView.findViewById(R.id.tvTitle);
        textView.setText(message);
        RippleView flLogout = dialogView.findViewById(R.id.flLogout);
        flLogout.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                action.onConfirm();
                dialog.dismiss();
            }
        });
        RippleView flCancel = dialogView.findViewById(R.id.flCancel);
        flCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable tip dialog chosen by hintType. TYPE_FEED only sets the feed text and keeps
     * the layout's image; TYPE_DP and TYPE_USERNAME get their own text and image, and every other
     * type gets the download text and image.
     */
    public static void showQuickTipDialog(Activity activity, HintType hintType) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.quick_tip_dialog, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        if (hintType != HintType.TYPE_FEED) {
            TextView tvNote = dialogView.findViewById(R.id.tvNote);
            String hintText = hintType == HintType.TYPE_DP ? activity.getString(R.string.hint_dp) : hintType == HintType.TYPE_USERNAME ? activity.getString(R.string.hint_username) : activity.getString(R.string.hint_download);
            tvNote.setText(fromHtml(hintText));
            ImageView ivPic = dialogView.findViewById(R.id.ivPic);
            int hintImage = hintType == HintType.TYPE_DP ? R.drawable.hint_dp : hintType == HintType.TYPE_USERNAME ? R.drawable.hint_username : R.drawable.hint_download;
            ivPic.setImageResource(hintImage);
        } else {
            TextView tvNote = dialogView.findViewById(R.id.tvNote);
            tvNote.setText(fromHtml(activity.getString(R.string.hint_feed)));
        }
        dialogView.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows an update or install prompt in the logout layout. The args replace the defaults only
     * when there are at least three of them, as button label, message and target package; with
     * zero, one or two args the label stays UPDATE, the message comes from ApiClient and the
     * package is this app's. For example the install task passes ("INSTALL", message,
     * newPackName).
     */
    public static void showUpdateDialog(final Activity activity, String... args) {
        String defPackName = "com.bravezo";
        final Dialog updateDialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.layout_logout, null);
        String message = ApiClient.instance.getUpdateMessage();
        // One Bundle is reused by all three listeners, so each logged event carries only the
        // latest buttonClicked value.
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        final Bundle bundle = new Bundle();

        String btnName = "UPDATE";
        String packName = defPackName;
        if (args != null && args.length > 2) {
            btnName = args[0];
            message = args[1];
            packName = args[2];
        }
        TextView updateBtn = dialogView.findViewById(R.id.tvLogout);
        updateBtn.setText(btnName);
        TextView textView = dialogView.findViewById(R.id.tvTitle);
        textView.setText(message);
        updateDialog.setContentView(dialogView);
        final String installPackName = packName;
        RippleView flLogout = dialogView.findViewById(R.id.flLogout);
        // Confirm logs "true", opens the store app for the target package, opens the web store
        // page if no activity handles market URIs, then dismisses.
        flLogout.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                bundle.putString("buttonClicked", "true");
                mFirebaseAnalytics.logEvent("AppUpdate", bundle);
                Uri uri = Uri.parse("market://details?id=" + installPackName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + installPackName)));
                }
                updateDialog.dismiss();
            }
        });
        RippleView flCancel = dialogView.findViewById(R.id.flCancel);
        flCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                bundle.putString("buttonClicked", "false");
                mFirebaseAnalytics.logEvent("AppUpdate", bundle);
                updateDialog.dismiss();
            }
        });

        // dismiss() does not trigger this listener; only a cancel, such as back or an outside
        // touch, logs "cancelled".
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                bundle.putString("buttonClicked", "cancelled");
                mFirebaseAnalytics.logEvent("AppUpdate", bundle);
            }
        });

        updateDialog.show();

    }

    /**
     * Shows a CredentialExpiredDialog fragment with the message argument as its title and a fixed
     * body text. A first extra is passed as a user name when the button label is exactly "Login",
     * otherwise as a URL; further extras are ignored. An IllegalStateException from showing, which
     * fragment transactions raise after the activity state is saved, is dropped and nothing
     * appears.
     */
    public static void showMessageDialog(android.support.v7.app.AppCompatActivity activity, String message, String btnName, String... extras) {
        try {
            com.collections.CredentialExpiredDialog credentialExpiredDialog = new com.collections.CredentialExpiredDialog();
            credentialExpiredDialog.setButtonLabel(btnName);
            credentialExpiredDialog.setMessage("Something wrong");
            credentialExpiredDialog.setTitle(message);
            if (extras.length > 0) {
                if (btnName.equals("Login"))
                    credentialExpiredDialog.setUserName(extras[0]);
                else
                    credentialExpiredDialog.setUrl(extras[0]);
            }

            credentialExpiredDialog.show(activity.getSupportFragmentManager(), "dialog");

        } catch (IllegalStateException ignored) {

        }
    }


    /**
     * Prompt to install a fixed package, stretched to full width with wrap-content height, whose
     * outcome is logged under calcVaultDialog as Dismiss, Install or Cancelled.
     */
    public static void showInstallDialog(Activity activity) {
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        final Bundle bundle = new Bundle();

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_install, null);

        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.setContentView(dialogView);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialogView.findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bundle.putString("buttonClicked", "Dismiss");
                mFirebaseAnalytics.logEvent("calcVaultDialog", bundle);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btnInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Install dismisses first, then logs and opens the store page, opening the web
                // page when no app handles the market URI.
                dialog.dismiss();
                bundle.putString("buttonClicked", "Install");
                mFirebaseAnalytics.logEvent("calcVaultDialog", bundle);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=calc.gallery.lock")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=calc.gallery.lock")));
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bundle.putString("buttonClicked", "Cancelled");
                mFirebaseAnalytics.logEvent("calcVaultDialog", bundle);
            }
        });

        dialog.show();
    }


    /**
     * OkHttp callback for the remote config check. It runs on a background thread, so any dialog
     * is posted to the activity's UI thread. Network failures are ignored: nothing is stored and
     * no dialog appears.
     */
    public static class UpdateCheckCallback implements Callback {
        Activity activity;

        public UpdateCheckCallback(Activity activity) {
            this.activity = activity;
        }

        public void onFailure(Call call, IOException e) {
        }

        /**
         * A successful body is read with string(), which also closes it; an unsuccessful one is
         * closed without being read.
         */
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                String bodyStr = body.string().trim();
                if (bodyStr != null) {
                    try {
                        SharedPreferences.Editor edit;
                        JSONObject job = new JSONObject(bodyStr);
                        // required fields: if one is missing nothing is stored
                        int verCode = job.getInt("verCode");
                        // newPackName is demanded only when doUpgrade is above 0, since only the
                        // install branch reads it.
                        if (job.getInt("doUpgrade") > 0) {
                            job.getString("newPackName");
                        }
                        job.getString("dialogMessage");
                        edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        // Optional keys are copied only when present, and integer flags become
                        // booleans, any value above 0 meaning true. A present key of the wrong
                        // type throws JSONException before commit is reached, so none of this
                        // batch is saved.
                        if (job.has("instaUserId")) {
                            edit.putString("userId", job.getString("instaUserId"));
                        }
                        if (job.has("globeMsg")) {
                            edit.putString("globeMsg", job.getString("globeMsg"));
                        }
                        if (job.has("nativeId")) {
                            edit.putString("nativeId", job.getString("nativeId"));
                        }
                        if (job.has("showAdAfter")) {
                            edit.putInt("showAdAfter", job.getInt("showAdAfter"));
                        }
                        if (job.has("showMyNativeAdAfter")) {
                            edit.putInt("showMyNativeAdAfter", job.getInt("showMyNativeAdAfter"));
                        }
                        if (job.has("twoFactorLogin")) {
                            edit.putBoolean("twoFactorLogin", job.getInt("twoFactorLogin") > 0);
                        }
                        if (job.has("nativeEnabled")) {
                            edit.putBoolean("nativeEnabled", job.getInt("nativeEnabled") > 0);
                        }
                        if (job.has("continueDialogAds")) {
                            edit.putBoolean("continueDialogAds", job.getInt("continueDialogAds") > 0);
                        }
                        if (job.has("isGlobe")) {
                            edit.putBoolean("isGlobe", job.getInt("isGlobe") > 0);
                        }

                        if (job.has("latestPatcherPackName")) {
                            edit.putString("latestPatcherPackName", job.getString("latestPatcherPackName"));
                        }

                        // A sent actionText becomes the dialog's button label; otherwise each task
                        // uses its own default.
                        String actionText = null;
                        if (job.has("actionText")) {
                            actionText = job.getString("actionText");
                        }
                        edit.commit();
                        // Nothing is shown once the activity is gone. A newer server verCode wins:
                        // with verCode 42 and installed versionCode 40 the update dialog is
                        // posted; with 42 installed and doUpgrade 1 the install dialog for
                        // newPackName is posted instead; otherwise nothing is shown.
                        if (!isActivityGone(activity)) {
                            if (verCode > activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode)
                                activity.runOnUiThread(new ShowUpdateDialogTask(this, actionText, job.getString("dialogMessage")));
                            else if (job.getInt("doUpgrade") > 0)
                                activity.runOnUiThread(new ShowInstallDialogTask(this, actionText, job.getString("dialogMessage"), job.getString("newPackName")));
                        }
                    } catch (NumberFormatException | JSONException | PackageManager.NameNotFoundException e) {
                    }
                }
            } else if (body != null) {
                body.close();
            }
        }

        /**
         * isDestroyed exists only from API 17, so older versions use isFinishing as the closest
         * check.
         */
        private boolean isActivityGone(Activity activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return activity.isDestroyed();
            } else
                return activity.isFinishing();
        }
    }

    /**
     * Returns true when the package manager finds the package and false on NameNotFoundException;
     * the GET_ACTIVITIES flag only widens the info fetched.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Builds but does not show a non-cancelable progress dialog; the caller must show and dismiss
     * it, because back cannot close it.
     */
    public static Dialog createProgressDialog(Activity activity) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Custom rate prompt, shown only while isRated is false. Only RateNow sets isRated, after
     * opening the rate URL, so Cancel or back leave it false and a later call shows the prompt
     * again. Each choice is logged under CustomRate.
     */
    public static void showRateOnce(final Activity activity, final SharedPreferences prefs) {
        if (!prefs.getBoolean("isRated", false)) {
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            final Bundle bundle = new Bundle();
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.rate_dialog, null);
            dialog.setContentView(dialogView);
            dialogView.findViewById(R.id.rlRate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.putString("buttonClicked", "RateNow");
                    mFirebaseAnalytics.logEvent("CustomRate", bundle);
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ApiClient.instance.getRateUrl())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ApiClient.instance.getRateFallbackUrl())));
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isRated", true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.putString("buttonClicked", "Cancel");
                    mFirebaseAnalytics.logEvent("CustomRate", bundle);
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    bundle.putString("buttonClicked", "Cancelled");
                    mFirebaseAnalytics.logEvent("CustomRate", bundle);
                }
            });

            dialog.show();
        }
    }

    /**
     * Reuses the delete layout as an update notice for a fixed package: the confirm area opens
     * that package's store page, opening the web page when no app handles the market URI, and
     * cancel just closes.
     */
    public static void showUpdateRequiredDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_delete, null);
        TextView update = dialogView.findViewById(R.id.textView1);
        update.setText("UPDATE");
        TextView msg = dialogView.findViewById(R.id.tv_dialogText);
        msg.setTypeface(AppUtils.typeface);
        msg.setText("locker app needs update to use this feature");
        TextView delete = dialogView.findViewById(R.id.tvDelete);
        delete.setTypeface(AppUtils.typeface);
        delete.setText("UPDATE");
        TextView cancel = dialogView.findViewById(R.id.tvCancel);
        cancel.setTypeface(AppUtils.typeface);
        cancel.setText("CANCEL");
        cancel.setTextColor(Color.DKGRAY);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=calc.gallery.lock")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=calc.gallery.lock")));
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
