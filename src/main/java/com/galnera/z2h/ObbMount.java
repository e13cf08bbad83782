package com.galnera.z2h;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An expansion file opened for reading. path, isMounted and hasError are also set by
 * GTObbStateChangeListener when StorageManager answers.
 */
abstract class ObbMount {
    final String name;
    final boolean allowPatchEntries;
    volatile String path;
    volatile boolean isMounted = false;
    volatile boolean hasError = false;

    ObbMount(String name, String path, boolean allowPatchEntries)
    {
        this.name = name;
        this.path = path;
        this.allowPatchEntries = allowPatchEntries;
    }

    boolean isAvailable()
    {
        return isMounted && !hasError;
    }

    abstract boolean hasEntry(String entryName);

    /**
     * The whole entry's bytes, or null when it is missing or cannot be read.
     */
    abstract byte[] readEntry(String entryName);

    abstract void unmount(boolean force);

    static byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
