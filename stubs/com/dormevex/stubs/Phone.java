/*
 * STAND-IN for the phone, with Robolectric as the host: installs the emulator apps, answers
 * bindService with the real service's own binder and runs the intents started for that same
 * service instance, as Android does; serves the device's storage provider and the emulators' game
 * providers from folders (FolderDocumentsProvider); gives the system folder picker's answer.
 */
package com.dormevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Phone {
    public static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private int mStartId = 1;
    /** Service threads of an earlier phone, which this one does not wait for. */
    private final List<Looper> mEarlierLoopers = new ArrayList<>(ShadowLooper.getAllLoopers());
    /** Intents started for services that this phone does not run, e.g. the emulators' own. */
    public final List<Intent> otherServiceIntents = new ArrayList<>();

    public Phone() {
        sServices.clear();
    }

    public void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /** A document provider under authority, backed by folder. */
    public void addDocumentsProvider(String authority, File folder) {
        folder.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.name = FolderDocumentsProvider.class.getName();
        info.packageName = mApp.getPackageName();
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().mFolder = folder;
    }

    /** The game folder that an emulator package shares through "<package>.gameprovider". */
    public void addGameProvider(String packageName, File folder) {
        addDocumentsProvider(packageName + ".gameprovider", folder);
    }

    /** The tree URI that the folder picker gives for a folder on the device's storage. */
    public static Uri storageTreeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(STORAGE_AUTHORITY, "primary:" + relativePath);
    }

    /**
     * Answers the folder picker that activity opened: the user picks treeUri. False when no picker
     * was opened.
     */
    public boolean answerFolderPicker(Activity activity, Uri treeUri) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null) {
                return false;
            }
        } while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction()));
        Intent answer = new Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return true;
    }

    /**
     * Creates the running instance of cls; from now on bindService for it is answered with the
     * binder that this instance gives for the bind intent (ShadowPhoneContext), and intents started
     * for it run on it (idle).
     */
    public <T extends Service> T serve(Class<T> cls) {
        ServiceController<T> c = Robolectric.buildService(cls).create();
        sServices.put(cls.getName(), c);
        return c.get();
    }

    /** The running instance that a bind or start intent goes to, or null. */
    static Service runningService(Intent intent) {
        ComponentName cn = intent.getComponent();
        ServiceController<? extends Service> c = (cn == null) ? null : sServices.get(cn.getClassName());
        return (c == null || !cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                ? null : c.get();
    }

    /**
     * Runs the main thread's messages and every service intent started so far, each on its
     * service's running instance, until nothing is left to do.
     */
    public void idle() {
        do {
            // An IntentService works on its own thread "IntentService[name]": wait for it
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().getName().startsWith("IntentService[") && !mEarlierLoopers.contains(l)) {
                    shadowOf(l).idle();
                }
            }
        } while (startPending());
    }

    /**
     * Runs the main thread's messages, then hands the service intents started so far to their
     * services without waiting for them. False when none was started.
     */
    public boolean startPending() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            Service service = runningService(intent);
            if (service == null) {
                otherServiceIntents.add(intent);
            } else {
                service.onStartCommand(intent, 0, mStartId++);
                started = true;
            }
        }
        return started;
    }
}
