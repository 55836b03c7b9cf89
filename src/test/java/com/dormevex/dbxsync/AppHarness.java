/*
 * Sets up one test's app and offers the helpers the transfer tests share. The constructor clears
 * the static sign-in result, picks legacy or scoped storage, grants the runtime permissions, makes
 * a temp folder, starts a DropboxServer on its dropbox subfolder and installs the NES and GBA
 * emulator packages on the Phone. Tests build one in @Before, call link() to get a saved
 * credential, and call close() in @After. Static helpers write files with set times, make named
 * pipes that hold a transfer part-way, and drive the main looper and dialogs.
 */
package com.dormevex.dbxsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dormevex.stubs.DropboxServer;
import com.dormevex.stubs.DropboxSignIn;
import com.dormevex.stubs.Phone;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

/** The app on the phone stand-in, with the Dropbox stand-in; tests build on it. */
class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final Phone phone = new Phone();
    final File tmp;
    /**
     * Not final: tests replace it with a server started on another folder of tmp.
     */
    DropboxServer server;

    AppHarness(boolean legacyStorage) throws IOException {
        AuthActivity.result = null;    // a new process
        // With true, DirGrantMan.isExternalStorageLegacy reports legacy storage on Android 10 and
        // up too, so the data folder is the plain path local() builds and needs no folder grant.
        ShadowEnvironment.setIsExternalStorageLegacy(legacyStorage);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tmp = Files.createTempDirectory("dbxsync").toFile();
        server = DropboxServer.start(new File(tmp, "dropbox"));
        phone.installPackage(EmuProduct.PACKAGE_NAME_NES, 4000);
        phone.installPackage(EmuProduct.PACKAGE_NAME_GBA, 3000);
    }

    void close() {
        server.stop();
    }

    /** The Dropbox stand-in's copy of /Dormevex/path. */
    File server(String path) {
        return server.fileAt("/Dormevex/" + path);
    }

    /** The legacy data folder, <external storage>/Dormevex. */
    static File local(String path) {
        return new File(Environment.getExternalStorageDirectory() + "/Dormevex/" + path);
    }

    /** Signs in through the app's own DbxAccess and the sign-in stand-in. */
    void link() {
        DbxAccess access = new DbxAccess(app);
        access.auth();
        assertTrue(DropboxSignIn.finish(server, AppDef.APP_KEY));
        access.saveCredential();
    }

    void setPref(int keyId, boolean value) {
        // commit writes at once, so the value is in place before the code under test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), value).commit();
    }

    static File write(File f, String content, long time) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The time is set after the write, which would otherwise stamp the file with the current
        // time.
        f.setLastModified(time);
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A named pipe: reading it waits until the test writes to it. */
    static File fifo(File f) throws Exception {
        f.getParentFile().mkdirs();
        // Needs the host's mkfifo command; a nonzero exit fails the test here.
        assertTrue(new ProcessBuilder("mkfifo", f.getPath()).start().waitFor() == 0);
        return f;
    }

    static void feed(File fifo, String content) throws IOException {
        // Opening a pipe for writing waits until a reader has it open, so call this only once the
        // code under test is reading it.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main thread's messages until the condition holds (the service works meanwhile). */
    static <T> void idleUntil(T expected, Supplier<T> value) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 seconds; each round runs the main looper so the
        // messages posted from the working thread get handled.
        for (int i = 0; i < 3000 && !expected.equals(value.get()); i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertEquals(expected, value.get());
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last dialog shown, if still showing. */
    static AlertDialog lastDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A ProgressDialog is an AlertDialog too, so it can be returned here.
        return (d instanceof AlertDialog && d.isShowing()) ? (AlertDialog) d : null;
    }

    static void press(AlertDialog d, int button) {
        // The looper is idled so whatever the click posts runs before the caller checks.
        d.getButton(button).performClick();
        idleMain();
    }

    static String message(Dialog d) {
        TextView v = d.findViewById(android.R.id.message);
        return v == null ? null : v.getText().toString();
    }

    static int resultCode(Activity a) {
        return shadowOf(a).getResultCode();
    }
}
