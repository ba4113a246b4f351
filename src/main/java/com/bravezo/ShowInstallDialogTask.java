package com.bravezo;

import zx.xz.ApiClient;

/**
 * Shows the install prompt for packageName. url must be non-null. A url of 10 characters or fewer
 * is replaced by the install message.
 */
class ShowInstallDialogTask implements Runnable {

    private final DialogHelper.UpdateCheckCallback callback;
    final String label, url, packageName;

    ShowInstallDialogTask(DialogHelper.UpdateCheckCallback callback, String str, String str2, String str3) {
        this.callback = callback;
        label = str;
        this.url = str2;
        packageName = str3;
    }

    public void run() {

        DialogHelper.showUpdateDialog(
                this.callback.activity,
                (this.label != null ? this.label : "INSTALL"),
                (this.url.length() > 10 ? this.url : ApiClient.instance.getInstallMessage()), packageName);
    }
}
