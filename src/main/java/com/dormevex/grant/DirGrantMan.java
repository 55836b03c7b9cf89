package com.dormevex.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dormevex.common.R;

/**
 * Keeps the app's access to its data folder. On legacy storage the folder is a plain path; on
 * scoped storage the user grants a folder through the system folder picker, and its tree URI is
 * kept with a persisted read/write grant.
 */
public class DirGrantMan {
    private static final String PREF_NAME = DirGrantMan.class.getName();
    private static final String PREF_KEY_DATA_DIR = "DataDirPath";

    /**
     * Below Android 10 all storage is legacy; from 10 on only while the app has opted in.
     */
    public static boolean isExternalStorageLegacy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return Environment.isExternalStorageLegacy();
    }

    /**
     * The tree URI granted for the data folder, or null before the first grant.
     */
    public static String loadDataDirPath(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_DATA_DIR, null);
    }

    public static boolean isGrantedAccessDataDir(Context context) {
        if (isExternalStorageLegacy()) {
            return true;
        }

        String path = loadDataDirPath(context);
        if (path == null) {
            return false;
        }
        // The grant must still be held; the user can revoke it in the system settings.
        Uri treeUri = Uri.parse(path);
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(treeUri) && p.isReadPermission() && p.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the guide dialog; its Next opens the folder picker, whose answer comes back to the
     * activity's onActivityResult with requestCode.
     */
    public static void showDataDirDocumentTree(final Activity activity, String appName, final int requestCode) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_grant_dir, null);
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(R.string.grant_title_open_datadir);
        ((TextView) view.findViewById(R.id.textViewMessage)).setText(
                activity.getString(R.string.grant_format_open_datadir, appName));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                activity.startActivityForResult(intent, requestCode);
            }
        });
        builder.show();
    }

    public static void takeDataDirPermission(Context context, Uri treeUri) {
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_KEY_DATA_DIR, treeUri.toString()).commit();
    }
}
