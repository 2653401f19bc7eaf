/*
 * Android image utilities: one crops a bitmap to a centred square no larger than a cap, and one
 * finds a URI's MIME type.
 */
package ru.quarebex.android.app.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class ImageHelper {

	public static Bitmap toSquare(Bitmap bitmap, int maxWidthAndHeight){
		// The side is the smaller of the cap and the bitmap's shorter side. For example, 800x600
		// with a cap of 256 gives a 256x256 thumbnail, and extractThumbnail scales and
		// centre-crops to it.
		int size =  Math.min(maxWidthAndHeight, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		return ThumbnailUtils.extractThumbnail(bitmap, size, size);
	}
	
	public static String getMimeType(Context context, Uri uri) {
	    String mimeType;
	    // The URI must have a scheme, because a null scheme throws NullPointerException. Content
	    // URIs ask the ContentResolver, and any other scheme is looked up by its lowercased file
	    // extension.
	    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
	        ContentResolver cr = context.getContentResolver();
	        mimeType = cr.getType(uri);
	    } else {
	        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
	        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
	    }
	    return mimeType;
	}

}
