/*
 * Checks that FileEx behaves the same over plain files and over documents of a tree served by a
 * documents provider, and that it can list and read an emulator's game provider folder. checkRules
 * runs one script of create, write, list, rename and delete on either kind and compares the result
 * with the backing folder on disk, so both kinds are held to the same rules. names sorts the array
 * in place, which needs FileEx to be Comparable, so listings compare in a fixed order.
 */
package com.dormevex.fileutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.dormevex.stubs.Phone;
import com.dormevex.stubs.ShadowDocumentsProviderQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsProviderQuery.class)
public class FileExTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String readAll(FileEx f) throws Exception {
        try (InputStream in = f.openInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String[] names(FileEx[] files) {
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }

    /** The rules both kinds share, on root (an existing, empty folder). */
    private void checkRules(FileEx root, File backing) throws Exception {
        // Slashes around the child path are dropped, so "/NES/" names a folder called NES.
        FileEx dir = FileEx.fromUriWithChildPath(ctx, root.getUri(), "/NES/");
        assertEquals("NES", dir.getName());
        assertFalse(dir.exists());
        // A folder that does not exist lists as null, not as an empty array.
        assertNull(dir.listFiles());
        assertTrue(dir.createDirectory());
        assertTrue(dir.exists());

        FileEx rom = FileEx.fromUriWithChildPath(ctx, root.getUri(), "NES/Game.v1.nes");
        // Only the last extension is dropped: "Game.v1.nes" shows as "Game.v1".
        assertEquals("Game.v1", rom.getDisplayName());
        assertTrue(rom.createFile());
        // Appending adds text to the file's own name rather than making a child: the rom's URI
        // plus ".temp" names the sibling "Game.v1.nes.temp".
        FileEx temp = FileEx.fromUriWithAppendPath(ctx, rom.getUri(), ".temp");
        assertEquals("Game.v1.nes.temp", temp.getName());
        try (OutputStream out = temp.openOutputStream()) {
            out.write("12345".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(5, temp.length());
        assertTrue(temp.lastModified() > 0);
        assertArrayEquals(new String[] {"Game.v1.nes", "Game.v1.nes.temp"}, names(dir.listFiles()));

        // rom is deleted first so its name is free for the rename.
        assertTrue(rom.delete());
        assertTrue(temp.renameTo("Game.v1.nes"));
        // The path of a FileEx leads back to the same file through fromPath, and the renamed bytes
        // sit in the backing folder on disk.
        assertEquals("12345", readAll(FileEx.fromPath(ctx, rom.getPath())));
        assertEquals("12345", new String(Files.readAllBytes(new File(backing, "NES/Game.v1.nes").toPath())));
        assertArrayEquals(new String[] {"Game.v1.nes"}, names(dir.listFiles()));
        // Deleting a file that does not exist returns false.
        assertFalse(FileEx.fromUriWithChildPath(ctx, root.getUri(), "NES/none").delete());
    }

    @Test
    public void plainFiles() throws Exception {
        File backing = Files.createTempDirectory("plain").toFile();
        checkRules(FileEx.fromPath(ctx, backing.getPath()), backing);
        // A file URI given to fromPath yields the same plain path as the folder it names.
        assertEquals(backing.getPath(), FileEx.fromPath(ctx, Uri.fromFile(backing).toString()).getPath());
    }

    @Test
    public void documentsUnderATree() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        File backing = new File(storage, "Dormevex");
        backing.mkdirs();
        new Phone().addDocumentsProvider(Phone.STORAGE_AUTHORITY, storage);
        FileEx root = FileEx.fromPath(ctx, Phone.storageTreeUri("Dormevex").toString());
        assertTrue(root.exists());
        checkRules(root, backing);

        // a document's URI names its id under the tree: parent id + "/" + child path
        FileEx rom = FileEx.fromUriWithChildPath(ctx, root.getUri(), "NES/Game.v1.nes");
        assertEquals("primary:Dormevex/NES/Game.v1.nes", android.provider.DocumentsContract.getDocumentId(rom.getUri()));
        // a missing file is created when it is written
        FileEx fresh = FileEx.fromUriWithChildPath(ctx, root.getUri(), "NES/new.sav");
        try (OutputStream out = fresh.openOutputStream()) {
            out.write('x');
        }
        assertEquals(1, new File(backing, "NES/new.sav").length());
    }

    @Test
    public void gameProviderFolders() throws Exception {
        File games = Files.createTempDirectory("games").toFile();
        new File(games, "NES").mkdirs();
        Files.write(new File(games, "NES/Game.nes").toPath(), "rom".getBytes());
        new Phone().addGameProvider("com.example.emu", games);

        FileEx folder = FileEx.fromGameProviderPath(ctx, "com.example.emu", "NES", null);
        assertArrayEquals(new String[] {"Game.nes"}, names(folder.listFiles()));
        // The directory part of this path is not the games folder, yet the file under NES is read,
        // so the rom is found by its name inside the emulator's NES folder.
        FileEx rom = FileEx.fromGameProviderPath(ctx, "com.example.emu", "NES", "/sdcard/roms/Game.nes");
        assertEquals("rom", readAll(rom));
        // an emulator without a game provider has no folder to list
        assertNull(FileEx.fromGameProviderPath(ctx, "com.example.none", "NES", null).listFiles());
    }
}
