package com.bravezo;

import zx.xz.ApiClient;

/**
 * Shows the install prompt for packageName. message must be non-null. A message of 10 characters or
 * fewer is replaced by the install message.
 */
class ShowInstallDialogTask implements Runnable {

    private final DialogHelper.UpdateCheckCallback callback;
    final String label, message, packageName;

    ShowInstallDialogTask(DialogHelper.UpdateCheckCallback callback, String label, String message, String packageName) {
        this.callback = callback;
        this.label = label;
        this.message = message;
        this.packageName = packageName;
    }

    public void run() {

        DialogHelper.showUpdateDialog(
                this.callback.activity,
                (this.label != null ? this.label : "INSTALL"),
                (this.message.length() > 10 ? this.message : ApiClient.instance.getInstallMessage()), packageName);
    }
}
