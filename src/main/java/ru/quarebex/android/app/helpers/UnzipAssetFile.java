/*
 * Extracts a zip archive bundled in the app's assets into a directory on disk. The constructor
 * records the paths and creates the target directory. execute then streams the archive entry by
 * entry. It creates folders for directory entries and copies file entries through a shared 2 KB
 * buffer. Paths are formed by plain string concatenation, so targetDirectory must end with a
 * separator.
 */
package ru.quarebex.android.app.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipAssetFile {

    private final String assetZipFilePath;
    private final String targetDirectory;
    private final Context context;

    public UnzipAssetFile(String assetZipFilePath, String targetDirectory, Context context) {
        this.assetZipFilePath = assetZipFilePath;
        this.targetDirectory = targetDirectory;
        this.context = context;

        // Creates the target directory itself, because "" adds nothing to the path.
        ensureDirectoryExists("");
    }

    /**
     * Throws when the asset can't be read or a file can't be written, so the caller knows the
     * target may hold only part of the archive; the caller logs it.
     */
    public void execute() throws IOException {
        ZipInputStream zipStream = null;
        try {

            InputStream stream = context.getAssets().open(assetZipFilePath);

            zipStream = new ZipInputStream(stream);
            byte[] buffer = new byte[2048];

            ZipEntry entry;
            // getNextEntry returns null once the archive is exhausted, which ends the loop.
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    ensureDirectoryExists(entry.getName());
                } else {
                    // For example, "/data/maps/" plus "a/b.txt" gives "/data/maps/a/b.txt". Its
                    // parent folder exists only if an earlier directory entry created it.
                    // Otherwise, opening the file throws FileNotFoundException.
                    FileOutputStream output = new FileOutputStream(targetDirectory + entry.getName());
                    try {
                        int len = 0;
                        // Within one entry, read returns -1 at that entry's end, not the archive's
                        // end, so each file receives only its own bytes.
                        while ((len = zipStream.read(buffer, 0, buffer.length)) != -1) {
                            output.write(buffer, 0, len);
                        }

                        zipStream.closeEntry();
                    } finally {
                        output.close();
                    }
                }
            }
        } finally {
            if (zipStream != null)
                zipStream.close();
        }
    }

    private void ensureDirectoryExists(String name) {
        File targetDir = new File(targetDirectory + name);
        if (!targetDir.isDirectory())
            targetDir.mkdirs();
    }
}
