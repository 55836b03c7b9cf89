/*
 * Shows one alert dialog with a fixed message and an OK button, and closes the activity when the
 * dialog goes away. `showNotifyMessage` starts this activity from any given `Context`.
 */
package com.dormevex.dbxsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class NotifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showMessage();
    }

    private void showMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_notify_acvtivity);
        builder.setPositiveButton(R.string.button_ok, null);
        // Back and outside taps can't close the dialog, so OK is the way out, and the dismiss
        // listener then finishes the activity.
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    public static void showNotifyMessage(Context context) {
        Intent intent = new Intent(context, NotifyActivity.class);
        context.startActivity(intent, null);
    }
}
