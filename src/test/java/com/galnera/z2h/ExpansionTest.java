/*
 * Checks MainActivity's expansion-file calls against files written under the external storage obb
 * folder. A zip main or patch file is read directly. A patch of raw bytes goes through
 * StorageManager instead. Its shadow keeps the listener, records the unmount request and reports a
 * folder chosen by the test, so the test fires the mount state changes itself. Each test launches
 * through Host and checks that reads stop once the activity is paused or destroyed.
 */
package com.galnera.z2h;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpansionTest.ObbStorage.class)
public class ExpansionTest {
    /** Plays the OS's part of StorageManager: keeps the listener and names the mounted folder. */
    @Implements(StorageManager.class)
    public static class ObbStorage extends ShadowStorageManager {
        /**
         * Static, so the test body can reach what the shadow saw and set the folder it reports.
         */
        static OnObbStateChangeListener listener;
        static File mountedFolder;
        static String unmounted;

        @Implementation
        protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener l) {
            listener = l;
            // Reporting the request as sent keeps StorageObbMount from marking itself failed.
            return true;
        }

        @Implementation
        protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener l) {
            // Kept as "path force" so the last test can check both the path and the force flag.
            unmounted = rawPath + " " + force;
            return true;
        }

        @Implementation
        protected String getMountedObbPath(String rawPath) {
            // Every path maps to the one folder, so mountedFolder must be set before the listener
            // reports MOUNTED.
            return mountedFolder.getAbsolutePath();
        }
    }

    private final File root = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.galnera.z2h");
    private final File main = new File(root, "main.1.com.galnera.z2h.obb");
    private final File patch = new File(root, "patch.1.com.galnera.z2h.obb");

    @Before
    public void makeRoot() {
        // The files below are created with FileOutputStream, which needs the folder to exist.
        root.mkdirs();
    }

    private static void zip(File file, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
        }
    }

    @Test
    public void zipFilesAreReadByTheFlagThatSelectsThem() throws Exception {
        zip(main, "main.txt", "from main");
        zip(patch, "patch.txt", "from patch");
        MainActivity activity = Host.launch();
        // Returns true here because a patch file exists.
        assertTrue(activity.obbMount());
        // The flag picks one file: false reads main and true reads patch, with no fallback between
        // them.
        assertTrue(activity.OBBFileExists("main.txt", false));
        assertFalse(activity.OBBFileExists("patch.txt", false));
        assertTrue(activity.OBBFileExists("patch.txt", true));
        assertFalse(activity.OBBFileExists("main.txt", true));
        assertEquals("from patch", new String(activity.LoadOBBFile("patch.txt", true)));
        assertEquals("from main", new String(activity.LoadOBBFile("main.txt", false)));
        // main.txt lives only in the main file, so asking the patch for it gives null.
        assertNull(activity.LoadOBBFile("main.txt", true));
        // getObbFullName reads the flag the other way round: true names main and false names
        // patch.
        assertEquals(main.getAbsolutePath(), activity.getObbFullName(true));
        assertEquals(patch.getAbsolutePath(), activity.getObbFullName(false));
        assertEquals(patch.getAbsolutePath(), activity.getPatchObbPath());
        assertEquals(root.getAbsolutePath(), activity.getObbRoot());

        // Once destroyed, the activity is no longer running and both mounts answer as empty.
        Host.controller.pause().stop().destroy();
        assertFalse(MainActivity.mIsRunning);
        assertNull(activity.LoadOBBFile("patch.txt", true));
        assertFalse(activity.OBBFileExists("main.txt", false));
    }

    @Test
    public void finishingReleasesTheMountsInOnPause() throws Exception {
        zip(patch, "patch.txt", "from patch");
        MainActivity activity = Host.launch();
        activity.obbMount();
        // Finishing and then pausing is enough for the mounts to be released, without stop or
        // destroy.
        activity.finish();
        Host.controller.pause();
        assertFalse(MainActivity.mIsRunning);
        assertNull(activity.LoadOBBFile("patch.txt", true));
    }

    @Test
    public void withoutAPatchFileNothingIsReadFromIt() throws Exception {
        zip(main, "main.txt", "from main");
        MainActivity activity = Host.launch();
        // Without a patch file, obbMount reports false even though main exists.
        assertFalse(activity.obbMount());
        assertNull(activity.LoadOBBFile("main.txt", true));
        assertFalse(activity.OBBFileExists("main.txt", true));
        assertNull(activity.getPatchObbPath());
    }

    @Test
    public void otherFilesAreMountedThroughStorageManager() throws Exception {
        // Six raw bytes, not a zip archive, so the file is mounted through StorageManager.
        Files.write(patch.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        ObbStorage.mountedFolder = new File(Environment.getExternalStorageDirectory(), "mnt/patch");
        ObbStorage.mountedFolder.mkdirs();
        Files.write(new File(ObbStorage.mountedFolder, "level.dat").toPath(), "level".getBytes());
        MainActivity activity = Host.launch();
        assertTrue(activity.obbMount());
        // The folder already holds the file, but the mount is not marked mounted until the
        // listener reports it.
        assertFalse(activity.OBBFileExists("level.dat", true));

        ObbStorage.listener.onObbStateChange(patch.getAbsolutePath(), OnObbStateChangeListener.MOUNTED);
        assertTrue(activity.OBBFileExists("level.dat", true));
        assertEquals("level", new String(activity.LoadOBBFile("level.dat", true)));
        // A name with no file under the mounted folder reads as null.
        assertNull(activity.LoadOBBFile("missing.dat", true));

        // After the error report the mount is unavailable, so even the existing file reads as
        // null.
        ObbStorage.listener.onObbStateChange(patch.getAbsolutePath(), OnObbStateChangeListener.ERROR_INTERNAL);
        assertNull(activity.LoadOBBFile("level.dat", true));
        Host.controller.pause().stop().destroy();
        // unmountObb was reached, so the mount still counted as mounted after the error.
        // Destroying the activity asks for a forced unmount.
        assertEquals(patch.getAbsolutePath() + " true", ObbStorage.unmounted);
    }
}
