package com.bravezo;

import zx.xz.ApiClient;

/**
 * Shows the update prompt for this app's own package. A null label becomes UPDATE. A url of 10
 * characters or fewer becomes the default update message.
 */
class ShowUpdateDialogTask implements Runnable {

    final DialogHelper.UpdateCheckCallback callback;
    final String label, url;

    ShowUpdateDialogTask(DialogHelper.UpdateCheckCallback callback, String str, String str2) {
        this.callback = callback;
        label = str;
        this.url = str2;
    }

    public void run() {

        DialogHelper.showUpdateDialog(this.callback.activity, (this.label != null ? this.label : "UPDATE"), (this.url.length() > 10 ? this.url : ApiClient.instance.getUpdateMessage()), "com.bravezo");
    }
}
