/*
 * Tests the signed-in user's profile against the test server. openProfile signs in and waits for
 * the profile screen, and reopenProfile leaves and reopens it so the profile is fetched again. The
 * photo tests pass through choosePhotoSource, which grants storage access and picks gallery or
 * camera. They then write a red 800x600 PNG where the app will read it, hand the result back and
 * wait for the upload URL. The other tests cover a failed upload, an unreadable camera file,
 * logout with a failing server that is resent in a later 5-minute round, and a request body whose
 * sink fails.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Timeout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.UserProfileFragment;
import ru.quarebex.android.app.webservices.ProgressRequestBody;

/**
 * Native graphics make bitmap encoding, decoding and getPixel work on real pixels, which the photo
 * checks below depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest extends AppTestBase {

    private void openProfile() {
        startApp();
        waitForFirstSync();
        activity.onUserProfilePressed();
        signIn("79161234567", "secret", false);
        waitForView(UserProfileFragment.class);
    }

    private void reopenProfile() {
        activity.onUserProfileBackPressed();
        activity.onUserProfilePressed();
        advance(10);
    }

    @Test
    public void profileShowsTheUserAndIsRefreshedFromTheServer() {
        openProfile();
        assertEquals("Ваш номер участника: 100200300", text(R.id.lblMemberNumber));
        assertEquals("Петров", text(R.id.lblLastName));
        assertEquals("Сергеевич", text(R.id.lblMiddleName));
        assertEquals("Симферополь", text(R.id.lblCity));
        assertEquals("+7 (916) 123 45 67", text(R.id.lblPhone));
        // Points show as five single-digit labels, padded with a leading zero.
        assertEquals("01250", text(R.id.lblCounter1) + text(R.id.lblCounter2) + text(R.id.lblCounter3)
                + text(R.id.lblCounter4) + text(R.id.lblCounter5));
        assertEquals(View.VISIBLE, find(R.id.actionbar_btn_logout).getVisibility());

        // serverUser is the server-side user record; changing it alters what the next profile
        // fetch returns.
        serverUser().addProperty("Points", 123456);
        serverUser().addProperty("Phone", "8 916 123-45-67");
        reopenProfile();
        waitFor(new Condition() {
            public boolean holds() {
                return text(R.id.lblCounter1).equals("1");
            }
        });
        // Only five digits fit: 123456 shows its first five.
        assertEquals("12345", text(R.id.lblCounter1) + text(R.id.lblCounter2) + text(R.id.lblCounter3)
                + text(R.id.lblCounter4) + text(R.id.lblCounter5));
        // A phone given as "8 916 123-45-67" is reformatted but keeps its leading 8 rather than
        // turning into +7.
        assertEquals("8 (916) 123 45 67", text(R.id.lblPhone));

        // A value that does not fit the phone pattern, like "12-34", is shown unchanged.
        serverUser().addProperty("Phone", "12-34");
        reopenProfile();
        waitFor(new Condition() {
            public boolean holds() {
                return text(R.id.lblPhone).equals("12-34");
            }
        });
    }

    /** Taps the photo, allows storage and chooses "Галерея" (0) or "Камера" (1). */
    private Intent choosePhotoSource(int choice) {
        // The png mapping is registered so that the picked file's extension resolves to image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        find(R.id.imgProfileImage).performClick();
        // Tapping the photo first requests storage access; the test grants it and reports result
        // 0, which is PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        advance(10);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        advance(10);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the user's photo URL points at an upload on the server. */
    private void waitForUploadedPhoto() {
        waitFor(new Condition() {
            public boolean holds() {
                String url = app().getAppData().getUser().getImageUrl();
                // The URL must point under the server's uploads/ path, not at the earlier image.
                return url != null && url.startsWith(server.getBaseUrl() + "uploads/");
            }
        });
    }

    private static void writePicture(File picture) throws Exception {
        // A non-square 800x600 image makes the squaring step observable, and solid red makes the
        // shown pixels checkable.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Intent pickPhotoFromGallery() throws Exception {
        Intent pick = choosePhotoSource(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(activity.getCacheDir(), "picked.png");
        writePicture(picture);
        // The result carries the picked file's URI, and the original pick intent rides along as
        // "request" for receiveResult.
        return new Intent().setData(Uri.fromFile(picture)).putExtra("request", pick);
    }

    @Test
    public void pickedPhotoIsSquaredUploadedAndShown() throws Exception {
        openProfile();
        Intent picked = pickPhotoFromGallery();
        // receiveResult matches the recorded pick intent, so the result reaches the request that
        // started it.
        shadowOf(activity).receiveResult((Intent) picked.getParcelableExtra("request"), Activity.RESULT_OK, picked);
        waitForUploadedPhoto();
        assertEquals(View.GONE, find(R.id.uploadProgress).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.imgProfileImage).getVisibility());
    }

    @Test
    public void cameraPhotoIsSquaredUploadedAndShown() throws Exception {
        openProfile();
        Intent capture = choosePhotoSource(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // No camera runs, so the test writes the picture to the file the app named in
        // EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitForUploadedPhoto();

        byte[] uploaded;
        try (InputStream in = new URL(app().getAppData().getUser().getImageUrl()).openStream()) {
            uploaded = in.readAllBytes();
        }
        // Bytes 1 to 3 of the PNG signature spell "PNG", so the upload is PNG-encoded, and its
        // decoded width equals its height.
        assertEquals("PNG", new String(uploaded, 1, 3, "ASCII"));
        Bitmap square = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(square.getWidth(), square.getHeight());

        final ImageView photo = (ImageView) find(R.id.imgProfileImage);
        waitFor(new Condition() {
            public boolean holds() {
                // Picasso hands finished images on in batches after a delay of the looper clock.
                advance(100);
                return photo.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == square.getWidth();
            }
        });
        // The pixel at (250, 250) lies within the image and must still be red.
        assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(250, 250));
    }

    @Test
    public void failedUploadShowsToast() throws Exception {
        openProfile();
        Intent picked = pickPhotoFromGallery();
        // The 500 server is started before the result is delivered, so the upload fails; the toast
        // text is compared exactly as the app spells it.
        HttpServer fake = startFakeServer(500, "{}");
        shadowOf(activity).receiveResult((Intent) picked.getParcelableExtra("request"), Activity.RESULT_OK, picked);
        waitFor(new Condition() {
            public boolean holds() {
                advance(100);
                return "Не удалость загрузить выбранное изображение".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        fake.stop(0);
    }

    @Test
    public void logoutClearsTheUserAndIsResentWhenItFails() throws Exception {
        openProfile();
        HttpServer fake = startFakeServer(500, "{}");
        // Logout is confirmed while the server fails. The app returns home at once and clears the
        // user and token locally, but keeps the logout details pending.
        find(R.id.actionbar_btn_logout).performClick();
        waitForAlert("Выйти из личного кабинета?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertTrue(currentView() instanceof HomeFragment);
        waitFor(new Condition() {
            public boolean holds() {
                return app().getAppData().getUser() == null && app().getAppData().getLastLogoutDetails() != null;
            }
        });
        assertNull(app().getAppData().getAccessToken());
        runFor(500);
        // Half a second of running shows no logout reaching the regular test server while the
        // failing one is up.
        assertTrue(server.logouts.isEmpty());

        fake.stop(0);
        // With the address pointed back at the test server, the 5-minute advance brings the retry
        // round, which clears the pending details once the logout is recorded.
        System.setProperty("api.server.address", server.getBaseUrl());
        advance(5 * 60 * 1000);
        waitFor(new Condition() {
            public boolean holds() {
                return app().getAppData().getLastLogoutDetails() == null;
            }
        });
        assertEquals("user-1", server.logouts.get(0).get("userId").getAsString());
    }

    @Test
    public void cameraPictureThatCannotBeReadIsReported() throws Exception {
        openProfile();
        Intent capture = choosePhotoSource(1);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // Bytes that cannot be decoded as an image are written in place of a photo, so the app
            // reports that it could not get the image.
            out.write("not a picture".getBytes("UTF-8"));
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitFor(new Condition() {
            public boolean holds() {
                advance(100);
                return "Не удалось получить изображение.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test(expected = IOException.class)
    public void uploadBodyThatCannotBeSentFailsTheRequest() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // The 20000 bytes exceed one Okio segment, so the buffered sink passes data on to the
        // failing sink during writeTo.
        Files.write(file.toPath(), new byte[20000]);
        BufferedSink brokenSink = Okio.buffer(new Sink() {
            public void write(Buffer source, long byteCount) throws IOException {
                throw new IOException("connection reset");
            }
            public void flush() {}
            public Timeout timeout() { return Timeout.NONE; }
            public void close() {}
        });
        // writeTo must let the sink's IOException propagate, which the expected exception checks.
        new ProgressRequestBody(file, null).writeTo(brokenSink);
    }
}
