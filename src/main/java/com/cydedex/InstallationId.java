/*
 * Gives the app a stable random identifier: on first use it writes a UUID to a file in the app's
 * files directory, then reads that file and caches the text in a static field.
 */
package com.cydedex;

import android.content.Context;

import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class InstallationId {

    private static String installationId;

    private static String readFileText(File file) throws IOException {
        RandomAccessFile aFile = new RandomAccessFile(file, "r");
        // Reads the whole file into memory and decodes it with the platform default charset.
        byte[] input = new byte[(int) aFile.length()];
        aFile.readFully(input);
        aFile.close();
        return new String(input);
    }

    /**
     * Returns a unique id for this installation.<br/>
     * This is saved to a file.
     */
    public synchronized static String getInstallationId(Context context) {
        // Synchronized, so concurrent first calls cannot both write the file. Any I/O error
        // escapes as an unchecked RuntimeException and leaves the cache null, so the next call
        // tries again.
        if (installationId == null) {
            File dataDir = context.getFilesDir();
            File out = new File(dataDir, "INSTALLATION");
            try {
                if (!out.exists()) {
                    writeRandomUuid(out);
                }
                installationId = readFileText(out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
        Logger.logDebugMessage("uuid = " + installationId);
        return installationId;
    }

    private static void writeRandomUuid(File out) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(out);
        fileOut.write(UUID.randomUUID().toString().getBytes());
        fileOut.close();
    }
}
