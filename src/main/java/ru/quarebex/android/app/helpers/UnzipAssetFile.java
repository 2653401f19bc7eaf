package ru.quarebex.android.app.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip from the app assets into targetDirectory. Entry names are appended by plain
 * string concatenation, so targetDirectory needs its trailing separator.
 */
public class UnzipAssetFile {

    private final String assetZipFilePath;
    private final String targetDirectory;
    private final Context context;

    public UnzipAssetFile(String assetZipFilePath, String targetDirectory, Context context) {
        this.assetZipFilePath = assetZipFilePath;
        this.targetDirectory = targetDirectory;
        this.context = context;

        // Creates the target root up front, so extraction can write into it.
        ensureDirectoryExists("");
    }

    public void execute() {
        try {

            InputStream stream = context.getAssets().open(assetZipFilePath);

            ZipInputStream zipStream = new ZipInputStream(stream);
            // Copies each entry in 2048-byte chunks.
            byte[] buffer = new byte[2048];

            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    ensureDirectoryExists(entry.getName());
                } else {
                    // Assumes the entry's parent directory already exists from an earlier
                    // directory entry.
                    FileOutputStream output = new FileOutputStream(targetDirectory + entry.getName());
                    int len = 0;
                    while ((len = zipStream.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, len);
                    }

                    zipStream.closeEntry();
                    output.close();
                }
            }
            zipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureDirectoryExists(String name) {
        File targetDir = new File(targetDirectory + name);
        if (!targetDir.isDirectory())
            targetDir.mkdirs();
    }
}
