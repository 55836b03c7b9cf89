/*
 * Maps the four emulator kinds (NES, GBC, GBA, SNES) to their app package names, folder names and
 * save-file extensions, and builds matching local and remote paths from them. An emulator index
 * from 0 to 3 picks the entry in each parallel table, and the `convert*`, `get*Dir*` and
 * `create*SaveFileList` helpers join the folder name, a subfolder chosen by file kind, and the
 * file name. Local paths are resolved under the folder from `getLocalDataDir`. Remote paths are
 * plain strings under `DBX_PATH_BASE`. Other helpers check which emulator packages are installed,
 * start their ROM-info service, and create the local folder tree.
 */
package com.dormevex.dbxsync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.util.ArrayList;

public class EmuProduct {

    /**
     * Number of state slots per game; the slot number 0 to 9 is appended as a single digit to the
     * state extension.
     */
    public static final int STATE_MAX = 10;
    public static final String DBX_PATH_BASE = "/Dormevex";
    public static final int EMU_NES = 0;
    public static final int EMU_GBC = 1;
    public static final int EMU_GBA = 2;
    public static final int EMU_SNES = 3;
    public static final int EMU_UNKNOWN = -1;
    /**
     * Index values 0 to 3 also index `DIR_NAMES`, `PACKAGE_NAMES_ARRAY`, `STATE_EXTS` and
     * `AUTO_STATE_EXTS`, so those tables must keep this same order.
     */
    public static final int[] EMU_INDEXES = {
        EMU_NES,
        EMU_GBC,
        EMU_GBA,
        EMU_SNES
    };

    public static final String PACKAGE_NAME_NES = "com.dormevex.johnnes";
    public static final String PACKAGE_NAME_NESS = "com.dormevex.johnness";
    public static final String PACKAGE_NAME_NESLITE = "com.dormevex.johnneslite";
    public static final String PACKAGE_NAME_GBC = "com.dormevex.johngbc";
    public static final String PACKAGE_NAME_GBCLITE = "com.dormevex.johngbclite";
    public static final String PACKAGE_NAME_GBAC = "com.dormevex.johngbac";
    public static final String PACKAGE_NAME_GBA = "com.dormevex.johngba";
    public static final String PACKAGE_NAME_GBALITE = "com.dormevex.johngbalite";
    public static final String PACKAGE_NAME_SNES = "com.dormevex.johnsnes";
    public static final String PACKAGE_NAME_SNESLITE = "com.dormevex.johnsneslite";

    public static final String DIR_NAME_NES = "NES";
    public static final String DIR_NAME_GBC = "GBC";
    public static final String DIR_NAME_GBA = "GBA";
    public static final String DIR_NAME_SNES = "SNES";
    public static final String DIR_NAME_SAVE = "save";
    public static final String DIR_NAME_CHEAT = "cheat";
    public static final String DIR_NAME_AUTOSTATE = "autostate";
    public static final String DIR_NAME_STATE = "state";
    public static final String DIR_NAME_ROM = "game";

    /**
     * Appended to the service class name to form the intent action, e.g. ROMINFO_SERVICE2 +
     * ACTION_QUERY_ROMLIST gives "com.dormevex.dbx.DbxConnectService.QUERY_ROMLIST".
     */
    public static final String ACTION_QUERY_ROMLIST = ".QUERY_ROMLIST";
    /**
     * Appended to a service class name in the same way as `ACTION_QUERY_ROMLIST`.
     */
    public static final String ACTION_SET_SEARCH_FLAG = ".QUERY_SET_SEARCH_FLAG";

    /**
     * `startRomInfoService` uses this class only for packages other than `PACKAGE_NAME_NESS` and
     * `PACKAGE_NAME_GBAC` whose version code is below 4000; all others get `ROMINFO_SERVICE2`.
     */
    public static final String ROMINFO_SERVICE = "com.dormevex.common.DbxConnectService";
    public static final String ROMINFO_SERVICE2 = "com.dormevex.dbx.DbxConnectService";

    /**
     * `PACKAGE_NAME_NESS` is listed for both NES and SNES, and `PACKAGE_NAME_GBAC` for both GBC
     * and GBA. So one installed package makes `isEmuInstalled` true for two indexes.
     */
    public static final String[] PACKAGE_NAMES_NES = {PACKAGE_NAME_NES, PACKAGE_NAME_NESLITE, PACKAGE_NAME_NESS};
    public static final String[] PACKAGE_NAMES_GBC = {PACKAGE_NAME_GBC, PACKAGE_NAME_GBCLITE, PACKAGE_NAME_GBAC};
    public static final String[] PACKAGE_NAMES_SNES = {PACKAGE_NAME_SNES, PACKAGE_NAME_SNESLITE, PACKAGE_NAME_NESS};
    public static final String[] PACKAGE_NAMES_GBA = {PACKAGE_NAME_GBA, PACKAGE_NAME_GBALITE, PACKAGE_NAME_GBAC};
    public static final String[][] PACKAGE_NAMES_ARRAY = {
        PACKAGE_NAMES_NES,
        PACKAGE_NAMES_GBC,
        PACKAGE_NAMES_GBA,
        PACKAGE_NAMES_SNES,
    };
    /**
     * Holds each of the ten package names once, so the all-package loops check no package twice.
     */
    public static final String[] PACKAGE_NAMES_ALL = {
        PACKAGE_NAME_NES, PACKAGE_NAME_NESLITE,
        PACKAGE_NAME_GBC, PACKAGE_NAME_GBCLITE,
        PACKAGE_NAME_GBA, PACKAGE_NAME_GBALITE,
        PACKAGE_NAME_SNES, PACKAGE_NAME_SNESLITE,
        PACKAGE_NAME_NESS, PACKAGE_NAME_GBAC,
    };
    public static final String[] DIR_NAMES = {DIR_NAME_NES, DIR_NAME_GBC, DIR_NAME_GBA, DIR_NAME_SNES};

    private static final String[] DATA_DIR_NAMES = {DIR_NAME_SAVE, DIR_NAME_CHEAT, DIR_NAME_AUTOSTATE, DIR_NAME_STATE};
    /**
     * State extension per emulator index; GBC and GBA share ".jg". The slot digit follows, e.g.
     * ".jn3".
     */
    private static final String[] STATE_EXTS = {".jn", ".jg", ".jg", ".jf"};
    private static final String[] AUTO_STATE_EXTS = {".jna", ".jga", ".jga", ".jfa"};


    /**
     * Returns 0 when the package can't be looked up, e.g. when it isn't installed.
     */
    private static int getAppVersionCode(Context context, String name) {
        int n = 0;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(name, 0);
            n = packageInfo.versionCode;
        } catch (Exception e) {
        }

        return n;
    }

    public static boolean isEmuInstalled(Context context, int idx) {
        // An index below 0 (EMU_UNKNOWN) or at or past EMU_INDEXES.length reports not installed.
        if (idx < 0 || idx >= EMU_INDEXES.length) return false;
        // Returns true at the first package of this emulator's list that resolves; a failed lookup
        // just moves on to the next name.
        String[] array = PACKAGE_NAMES_ARRAY[idx];

        for (String name : array) {
            try {
                context.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception ex) {
            }
        }

        return false;
    }

    public static boolean isEmuInstalled(Context context) {
        for (String name: PACKAGE_NAMES_ALL) {
            try {
                context.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
                return true;
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * True if any installed package has a version code below 3500; packages that are not installed
     * throw on lookup and are skipped.
     */
    public static boolean isEarlierEmuInstalled(Context context) {
        for (String name: PACKAGE_NAMES_ALL) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(name, 0);
                if (pi.versionCode < 3500) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Legacy storage yields a plain path, the external storage root plus "/Dormevex".
     * Otherwise the path saved by DirGrantMan is used.
     */
    public static String getLocalDataDir(Context context) {
        String path = null;

        if (DirGrantMan.isExternalStorageLegacy()) {
            path = Environment.getExternalStorageDirectory() + DBX_PATH_BASE;
        } else {
            path = DirGrantMan.loadDataDirPath(context);
        }

        return path;
    }

    /**
     * Example: (EMU_GBA, "x.jg2", false) resolves "GBA/state/x.jg2" under the local data folder.
     * Returns null if the index is unknown or the extension matches no file kind.
     */
    public static FileEx convertToLocalPath(Context context, int emuIndex, String romFilePath, boolean isRom) {
        FileEx localFile = null;

        String dirName = getDirNameFromEmuIndex(emuIndex);
        String subDirName = (isRom) ? DIR_NAME_ROM : getDirNameFromExt(romFilePath);

        if ((dirName != null) && (subDirName != null)) {
            String uriPath = dirName + "/" + subDirName + "/" + romFilePath;
            localFile = FileEx.fromUriWithChildPath(context, Uri.parse(getLocalDataDir(context)), uriPath);
        }

        return localFile;
    }

    /**
     * Remote counterpart of convertToLocalPath, e.g. (EMU_NES, "a.sav", false) gives
     * "/Dormevex/NES/save/a.sav". Returns null in the same cases.
     */
    public static String convertToDbxPath(int emuIndex, String romFilePath, boolean isRom) {
        String filePath = null;

        String dirName = getDirNameFromEmuIndex(emuIndex);
        String subDirName = (isRom) ? DIR_NAME_ROM : getDirNameFromExt(romFilePath);

        if ((dirName != null) && (subDirName != null)) {
            filePath = DBX_PATH_BASE + "/" + dirName + "/" + subDirName + "/" + romFilePath;
        }

        return filePath;
    }

    /**
     * Returns four folders in `DATA_DIR_NAMES` order (save, cheat, autostate, state), without the
     * game folder. Unlike `convertToLocalPath`, an index outside 0 to 3 throws
     * `ArrayIndexOutOfBoundsException` here.
     */
    public static FileEx[] getLocalDataDirs(Context context, int emuIndex) {
        int n = DATA_DIR_NAMES.length;
        FileEx[] fileExArray = new FileEx[n];

        for (int i = 0; i < fileExArray.length; i++) {
            String uriStr = getLocalDataDir(context);
            String pathStr = DIR_NAMES[emuIndex] + "/" + DATA_DIR_NAMES[i];
            FileEx fileEx = FileEx.fromUriWithChildPath(context, Uri.parse(uriStr), pathStr);
            fileExArray[i] = fileEx;
        }

        return fileExArray;
    }

    /**
     * Same order as `getLocalDataDirs`, e.g. EMU_SNES gives "/Dormevex/SNES/save", then
     * ".../cheat", ".../autostate" and ".../state".
     */
    public static String[] getDbxDataDirs(int emuIndex) {
        int n = DATA_DIR_NAMES.length;
        String[] pathArray = new String[n];

        for (int i = 0; i < pathArray.length; i++) {
            String pathStr = DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/" + DATA_DIR_NAMES[i];
            pathArray[i] = pathStr;
        }

        return pathArray;
    }

    /**
     * Local folder holding game files, e.g. "NES/game" under the local data folder.
     */
    public static FileEx getLocalRomDir(Context context, int emuIndex, boolean b) {
        String uriStr = getLocalDataDir(context);
        String pathStr = DIR_NAMES[emuIndex] + "/" + DIR_NAME_ROM;
        FileEx romDir = FileEx.fromUriWithChildPath(context, Uri.parse(uriStr), pathStr);
        return romDir;
    }

    public static String getDbxRomDir(int emuIndex) {
        String pathStr = DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/" + DIR_NAME_ROM;
        return pathStr;
    }

    /**
     * Builds 5 + 2 * STATE_MAX = 25 candidate files for one game, named from the ROM's display
     * name. The files may not exist.
     */
    public static ArrayList<FileEx> createLocalSaveFileList(Context context, FileEx romFile, int emuIndex) {
        String displayName = romFile.getDisplayName();
        FileEx localDataDir = FileEx.fromPath(context, getLocalDataDir(context));

        ArrayList<FileEx> fileExArray = new ArrayList<FileEx>();

        // autostate, cheat and save files first, then one pair of state files per slot
        String path;

        path = DIR_NAMES[emuIndex] + "/autostate/" + displayName + AUTO_STATE_EXTS[emuIndex];
        fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
        path = DIR_NAMES[emuIndex] + "/autostate/" + displayName + ".jsa";
        fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
        path = DIR_NAMES[emuIndex] + "/cheat/" + displayName + ".cht";
        fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
        path = DIR_NAMES[emuIndex] + "/save/" + displayName + ".sav";
        fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
        path = DIR_NAMES[emuIndex] + "/save/" + displayName + ".rtc";
        fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));

        // Each slot gets an emulator-specific name (e.g. ".jn0") and a shared ".js" name (e.g.
        // ".js0").
        for (int i = 0; i < STATE_MAX; i++) {
            path = DIR_NAMES[emuIndex] + "/state/" + displayName + STATE_EXTS[emuIndex] + i;
            fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
            path = DIR_NAMES[emuIndex] + "/state/" + displayName + ".js" + i;
            fileExArray.add(FileEx.fromUriWithChildPath(context, localDataDir.getUri(), path));
        }

        return fileExArray;
    }

    /**
     * Lists the same 25 files as `createLocalSaveFileList`, in the same order, so entry i of each
     * list names the same file locally and remotely.
     */
    public static ArrayList<String> createDbxSaveFileList(FileEx romFile, int emuIndex) {
        String displayName = romFile.getDisplayName();
        ArrayList<String> nameArray = new ArrayList<String>();
        nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/autostate/" + displayName + AUTO_STATE_EXTS[emuIndex]);
        nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/autostate/" + displayName + ".jsa");
        nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/cheat/" + displayName + ".cht");
        nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/save/" + displayName + ".sav");
        nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/save/" + displayName + ".rtc");
        for (int i = 0; i < STATE_MAX; i++) {
            nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/state/" + displayName + STATE_EXTS[emuIndex] + i);
            nameArray.add(DBX_PATH_BASE + "/" + DIR_NAMES[emuIndex] + "/state/" + displayName + ".js" + i);
        }

        return nameArray;
    }

    /**
     * `action` is a suffix such as `ACTION_QUERY_ROMLIST`. Every known package is tried, and an
     * exception for one package is caught so the loop goes on to the rest.
     */
    public static void startRomInfoService(Context context, String action) {
        String serviceName;

        for (String name : EmuProduct.PACKAGE_NAMES_ALL) {
            try {
                Intent intent = new Intent();

                if (name.equals(EmuProduct.PACKAGE_NAME_NESS) || name.equals(EmuProduct.PACKAGE_NAME_GBAC)) {
                    serviceName = ROMINFO_SERVICE2;
                    intent.setClassName(name, serviceName);
                    intent.setAction(serviceName + action);
                } else {
                    int verThreshold = 4000;
                    // A package that isn't installed yields 0 here, so it falls to the older
                    // `ROMINFO_SERVICE` class.
                    int ver = getAppVersionCode(context, name);

                    if (ver >= verThreshold) {
                        serviceName = ROMINFO_SERVICE2;
                        intent.setClassName(name, serviceName);
                        intent.setAction(serviceName + action);
                    } else {
                        serviceName = ROMINFO_SERVICE;
                        intent.setClassName(name, serviceName);
                        intent.setAction(serviceName + action);
                    }
                }

                EmuProduct.startService(context, intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * From Android O on, a service started with `startForegroundService` must call
     * `startForeground` soon after starting, or the platform stops the app.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Creates folders parent first: the data root, then the emulator folder, then its five
     * subfolders, including the game folder that `getLocalDataDirs` omits. Each existing folder is
     * left as is.
     */
    public static void makeDirs(Context context, int emuIndex) {
        FileEx rootDir = FileEx.fromPath(context, getLocalDataDir(context));

        // root
        if (!rootDir.exists()) {
            rootDir.createDirectory();
        }

        // .nomedia
        try {
            // A ".nomedia" file keeps Android's media scanner out of the data root. Any failure
            // while making it is ignored, and the folders are still created.
            FileEx nomediaFile = FileEx.fromUriWithChildPath(context, rootDir.getUri(), "/.nomedia");

            if (!nomediaFile.exists()) {
                nomediaFile.createFile();
            }
        } catch (Exception ex) {
        }

        // NES, GBC, GBA, ...
        FileEx emuDir = FileEx.fromUriWithChildPath(context, rootDir.getUri(), DIR_NAMES[emuIndex]);

        if (!emuDir.exists()) {
            emuDir.createDirectory();
        }

        // save, state, cheat, autostate, game
        String[] dirNameArray = {DIR_NAME_SAVE, DIR_NAME_STATE, DIR_NAME_CHEAT, DIR_NAME_AUTOSTATE, DIR_NAME_ROM};
        for (int i = 0; i < dirNameArray.length; i++) {
            String dirName = dirNameArray[i];
            String pathName = EmuProduct.DIR_NAMES[emuIndex] + "/" + dirName;

            if (pathName != null) {
                FileEx fileEx = FileEx.fromUriWithChildPath(context, rootDir.getUri(), pathName);

                if (!fileEx.exists()) {
                    fileEx.createDirectory();
                }
            }
        }
    }

    /**
     * Returns null for `EMU_UNKNOWN` or any other value, whereas direct `DIR_NAMES[emuIndex]`
     * lookups throw instead.
     */
    public static String getDirNameFromEmuIndex(int emuIndex) {
        switch (emuIndex) {
        case EmuProduct.EMU_NES:
            return DIR_NAME_NES;
        case EmuProduct.EMU_GBC:
            return DIR_NAME_GBC;
        case EmuProduct.EMU_GBA:
            return DIR_NAME_GBA;
        case EmuProduct.EMU_SNES:
            return DIR_NAME_SNES;
        default:
            return null;
        }
    }

    /**
     * Takes the text from the last dot, dot included, e.g. "a.b.sav" gives ".sav". A name without
     * a dot gives null, and a null argument throws `NullPointerException`.
     */
    public static String getDirNameFromExt(String extFilePath) {
        int pos = extFilePath.lastIndexOf(".");
        if (pos == -1) return null;
        String ext = extFilePath.substring(pos);

        String[] saveExts = {".sav", ".rtc"};
        for (int i = 0; i < saveExts.length; i++) {
            if (ext.equals(saveExts[i])) return EmuProduct.DIR_NAME_SAVE;
        }

        String[] chtExts = {".cht"};
        for (int i = 0; i < chtExts.length; i++) {
            if (ext.equals(chtExts[i])) return EmuProduct.DIR_NAME_CHEAT;
        }

        String[] autoStateExts = {".jsa", ".jna", ".jga", ".jfa"};
        for (int i = 0; i < autoStateExts.length; i++) {
            if (ext.equals(autoStateExts[i])) return EmuProduct.DIR_NAME_AUTOSTATE;
        }

        // A state extension matches only with one slot digit 0 to 9, so ".jn3" gives "state" while
        // ".jn" or ".jn10" falls through to null.
        String[] stateExts = {".js", ".jn", ".jg", ".jf"};
        for (int i = 0; i < stateExts.length; i++) {
            for (int j = 0; j < EmuProduct.STATE_MAX; j++) {
                if (ext.equals(stateExts[i] + j)) return EmuProduct.DIR_NAME_STATE;
            }
        }

        return null;
    }
}
