package com.galnera.z2h;

import android.content.Context;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An expansion file mounted by the OS through StorageManager. The answers arrive in
 * GTObbStateChangeListener; once mounted, path is the mounted folder and the entries are the files
 * under it.
 */
final class StorageObbMount extends ObbMount {
    /** Read by GTObbStateChangeListener to find the mounted folder. */
    static StorageManager storageManager;

    /** Requests sent to StorageManager whose answer has not arrived yet. */
    volatile int pendingOps = 0;

    private final String obbPath;
    // StorageManager keeps its listeners through weak references, so the mount holds its own.
    private final GTObbStateChangeListener listener = new GTObbStateChangeListener(this);

    StorageObbMount(String name, File file, boolean allowPatchEntries, Context context, String password)
    {
        super(name, file.getAbsolutePath(), allowPatchEntries);
        obbPath = file.getAbsolutePath();
        storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        ++pendingOps;
        boolean sent;
        try {
            sent = storageManager.mountObb(obbPath, password, listener);
        } catch (IllegalArgumentException e) {
            Log.d("msg", "Caught unexpected exception " + e.getMessage());
            sent = false;
        }
        if (!sent) {
            --pendingOps;
            hasError = true;
        }
    }

    private File entryFile(String entryName)
    {
        String folder = path;
        if (!isAvailable() || folder == null)
            return null;
        File file = new File(folder, entryName);
        return file.isFile() ? file : null;
    }

    @Override
    boolean hasEntry(String entryName)
    {
        return entryFile(entryName) != null;
    }

    @Override
    byte[] readEntry(String entryName)
    {
        File file = entryFile(entryName);
        if (file == null)
            return null;
        try (FileInputStream in = new FileInputStream(file)) {
            return readFully(in);
        } catch (IOException e) {
            Log.d("msg", "Caught unexpected exception " + e.getMessage());
            return null;
        }
    }

    /**
     * Asks StorageManager to unmount; the listener clears isMounted when the OS answers.
     */
    @Override
    void unmount(boolean force)
    {
        if (!isMounted)
            return;
        ++pendingOps;
        if (!storageManager.unmountObb(obbPath, force, listener)) {
            --pendingOps;
            hasError = true;
        }
    }
}
