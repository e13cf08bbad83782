/*
 * Opens the archive once, when constructed. On success the mount is marked mounted; if the open
 * throws, it is marked as failed instead. Lookups and reads use that ZipFile until unmount closes
 * it. Entry lookup, reading and unmount all lock the mount, so a read never overlaps the close.
 */
package com.galnera.z2h;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An expansion file that is a zip archive, read directly with java.util.zip.
 */
final class ZipObbMount extends ObbMount {
    private ZipFile zip;

    ZipObbMount(String name, File file, boolean allowPatchEntries)
    {
        super(name, file.getAbsolutePath(), allowPatchEntries);
        try {
            zip = new ZipFile(file);
            isMounted = true;
        } catch (IOException e) {
            Log.d("msg", "Caught unexpected exception " + e.getMessage());
            hasError = true;
        }
    }

    private synchronized ZipEntry entry(String entryName)
    {
        // isAvailable is false after a failed open, when zip is null, and after unmount. The
        // archive is not touched in either case.
        return isAvailable() ? zip.getEntry(entryName) : null;
    }

    @Override
    boolean hasEntry(String entryName)
    {
        return entry(entryName) != null;
    }

    @Override
    synchronized byte[] readEntry(String entryName)
    {
        ZipEntry entry = entry(entryName);
        if (entry == null)
            return null;
        try (InputStream in = zip.getInputStream(entry)) {
            return readFully(in);
        } catch (IOException e) {
            Log.d("msg", "Caught unexpected exception " + e.getMessage());
            return null;
        }
    }

    @Override
    synchronized void unmount(boolean force)
    {
        if (!isMounted)
            return;
        // Cleared before closing, so later lookups return null even if close throws.
        isMounted = false;
        try {
            zip.close();
        } catch (IOException e) {
            Log.d("msg", "Caught unexpected exception " + e.getMessage());
        }
    }
}
