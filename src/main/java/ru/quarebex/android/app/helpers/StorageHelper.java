/*
 * Persists data for the app. Objects are saved and loaded with Java serialization in the app's
 * private files. Raw bytes are read from bundled assets. Bitmaps are written as PNG, and temporary
 * files are created. Each method opens and closes its own streams and reports failures as
 * exceptions.
 */
package ru.quarebex.android.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageHelper {

    /**
     * The cast to T is unchecked, so a wrong type only fails later, at the caller's use of the
     * result. A missing file throws FileNotFoundException, and an unknown class throws
     * ClassNotFoundException.
     */
    public static <T> T loadFromInternalStorage(Context context, String filename) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(filename);
        try {
            ObjectInputStream is = new ObjectInputStream(fis);
            Object object = is.readObject();
            is.close();

            return (T) object;
        } finally {
            fis.close();
        }
    }

    public static boolean saveToInternalStorage(Context context, String filename, Object object) throws IOException {
        // MODE_PRIVATE replaces any existing file of the same name, and the object and everything
        // it references must be Serializable.
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
        } finally {
            fos.close();
        }
        // Failures surface as exceptions, so any return here is true.
        return true;
    }

    public static byte[] loadFromAssets(Context context, String filename) throws IOException {
        InputStream input = context.getAssets().open(filename);
        // The buffer size comes from available(), and the buffer is filled with a single read
        // call.
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();
        return buffer;
    }

    public static File saveBitmapAsCompressedPng(File internalStorageParentFolder, Bitmap bitmap, String fileName, int compressionQuality) throws IOException {
        FileOutputStream fileOutputStream;
        File destinationFile = new File(internalStorageParentFolder, fileName);

        fileOutputStream = new FileOutputStream(destinationFile);

        // PNG is lossless, and Android ignores the quality value for it. The file is created or
        // overwritten in the given folder.
        bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();

        return destinationFile;
    }

    public static File createTemporaryFile(File fileStorage, String prefix, String extension) throws Exception {
    	// File.createTempFile requires a prefix of at least three characters, and it uses ".tmp"
    	// when the extension is null.
    	return File.createTempFile(prefix, extension, fileStorage);
    }
    
}
