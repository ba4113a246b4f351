package com.bravezo;

import zx.xz.ApiClient;

/**
 * Shows the update prompt for this app's own package. A null label becomes UPDATE. A message of 10
 * characters or fewer becomes the default update message.
 */
class ShowUpdateDialogTask implements Runnable {

    final DialogHelper.UpdateCheckCallback callback;
    final String label, message;

    ShowUpdateDialogTask(DialogHelper.UpdateCheckCallback callback, String label, String message) {
        this.callback = callback;
        this.label = label;
        this.message = message;
    }

    public void run() {

        DialogHelper.showUpdateDialog(this.callback.activity, (this.label != null ? this.label : "UPDATE"), (this.message.length() > 10 ? this.message : ApiClient.instance.getUpdateMessage()), "com.bravezo");
    }
}
