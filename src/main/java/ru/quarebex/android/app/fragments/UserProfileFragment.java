/*
 * Shows the signed-in user's profile (name, city, birth date, phone, club card number and a
 * five-digit points counter) and lets the user replace the profile photo. The user is read from
 * application data in onAttach and drawn in onCreateView. On resume it is fetched again from the
 * web service, saved in the background and redrawn. A photo change runs from a tap on the image,
 * through a permission check, a gallery-or-camera dialog and the activity result, to a squared PNG
 * that is uploaded with progress. The temp file fields carry state across the camera round-trip
 * and the upload.
 */
package ru.quarebex.android.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.ImageHelper;
import ru.quarebex.android.app.helpers.StorageHelper;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.User;
import ru.quarebex.android.app.ui.Fonts;
import ru.quarebex.android.app.webservices.ApiDataResult;
import ru.quarebex.android.app.webservices.AtanWebService;
import ru.quarebex.android.app.webservices.ProgressRequestBody;

/**
 * Implements IBackBehaviour so back presses go to the host, and
 * ProgressRequestBody.IUploadListener so the upload body reports its progress back to this
 * fragment.
 */
public class UserProfileFragment extends Fragment implements IBackBehaviour, ProgressRequestBody.IUploadListener {

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell apart the results
     * they receive.
     */
    private static final int CAMERA_REQUEST = 251;
    private static final int GALLERY_REQUEST = 252;

    private static final int REQUEST_READ_STORAGE = 253;
    private static final int REQUEST_WRITE_STORAGE = 254;

    private ViewGroup layout;
    /**
     * The Handler is created with the fragment and used only to delay failure toasts by one
     * second.
     */
    private Handler handler = new Handler();
    private IUserProfileInteractionListener listener;
    private AtanApplication application;
    /**
     * A snapshot of the application's User, taken in onAttach and replaced after a refresh;
     * fillUserDetails and onFileUploadFailed read it.
     */
    private User user;

    /**
     * Set once the views exist, so that onResume never refreshes data before fillUserDetails has a
     * layout to write into.
     */
    private boolean isLayoutReady = false;
    /**
     * The host can turn the network refresh off through setLoadFreshData before the fragment
     * resumes.
     */
    private boolean loadFreshData = true;

    private Context context;

    /**
     * The file the camera app writes into; it must survive the round-trip to the camera activity
     * and is deleted only after a successful upload.
     */
    private File tempCaptureFile;
    /**
     * The squared PNG in the cache dir that is actually uploaded; it is deleted with
     * tempCaptureFile after success.
     */
    private File tempProfileImage;

    public UserProfileFragment() {
    }

    public static UserProfileFragment newInstance() {
        return new UserProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_user_profile, container, false);

        // All three steps look views up in layout, so they must run after inflation and before the
        // view is returned.
        setCustomFonts();
        fillUserDetails();
        setHandlers();

        // set flag
        isLayoutReady = true;

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after onCreateView, and every later one, re-fetches the profile unless
        // the host disabled it.
        if (isLayoutReady && loadFreshData) {
            loadFreshProfileData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The host activity must implement IUserProfileInteractionListener, or the cast throws
        // ClassCastException; user is read here so it is ready before onCreateView.
        application = (AtanApplication) getActivity().getApplication();
        listener = (IUserProfileInteractionListener) context;
        user = application.getAppData().getUser();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is not held; onBackPressed relies on the fragment being
        // attached.
        listener = null;
    }

    @Override
    public void onBackPressed() {
        listener.onUserProfileBackPressed();
    }

    private void setCustomFonts() {
        ((TextView) layout.findViewById(R.id.lblMemberNumber)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        ((TextView) layout.findViewById(R.id.lblCounterTitle)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        ((TextView) layout.findViewById(R.id.lblCounterSubtitle)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);

        ((TextView) layout.findViewById(R.id.lblCounter1)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView) layout.findViewById(R.id.lblCounter2)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView) layout.findViewById(R.id.lblCounter3)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView) layout.findViewById(R.id.lblCounter4)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView) layout.findViewById(R.id.lblCounter5)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
    }

    private void setHandlers() {
        layout.findViewById(R.id.imgProfileImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
    }

    /**
     * Prepends '0' until the length reaches n: "42" with n = 5 gives "00042", null is treated as
     * "" and gives "00000", and "123456" with n = 5 comes back unchanged.
     */
    public static String padZeroLeft(String s, int n) {
        if (s == null) {
            s = "";
        }

        if (s.length() >= n) {
            return s;
        }

        int toPad = n - s.length();
        for (int i = 0; i < toPad; i++) {
            s = '0' + s;
        }

        return s;
    }

    private String formatDate(Date date) {
        // Uses Android's DateFormat pattern syntax, so 5 March 1990 becomes "05.03.1990".
        return DateFormat.format("dd.MM.yyyy", date).toString();
    }

    /**
     * Only numbers with exactly 11 digits are reformatted; anything else is returned as given. "8
     * 916 123-45-67" strips to "89161234567" and becomes "8 (916) 123 45 67", and a leading 7 adds
     * a plus, giving "+7 (916) 123 45 67".
     */
    private String formatPhoneNumber(String phoneNumber) {
        String digitsOnly = string.removeNonNumericChars(phoneNumber);
        if (digitsOnly.length() != 11) {
            return phoneNumber;
        }

        String formatted = "%s (%s) %s %s %s";
        if (digitsOnly.startsWith("7")) {
             formatted = "+" + formatted;
        }

        return String.format(formatted, digitsOnly.substring(0, 1), digitsOnly.substring(1, 4), digitsOnly.substring(4, 7), digitsOnly.substring(7, 9), digitsOnly.substring(9, 11));
    }

    /**
     * Squares the bitmap to 500 through ImageHelper and writes it as a PNG named after the user id
     * into the internal cache dir. Any exception is printed and yields null, which
     * onProfileImageSelected treats as a failed selection.
     */
    private File saveProfileImage(Bitmap image) {
        try {
            image = ImageHelper.toSquare(image, 500);
            String fileName = application.getAppData().getUser().getId();
            return StorageHelper.saveBitmapAsCompressedPng(getActivity().getCacheDir(), image, fileName + ".png", 90);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap bitmapFromFile(Uri fileUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel instead of four, halving memory for large camera
        // photos, and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeFile reads the Uri's path, so this only works for file Uris such as the camera's
        // temp file, and it returns null when decoding fails.
        return BitmapFactory.decodeFile(fileUri.getPath(), options);
    }

    private void onProfileImageSelected(Bitmap image) {
        tempProfileImage = saveProfileImage(image);
        // A picture that could not be decoded or saved is reported, not uploaded.
        if (tempProfileImage == null) {
            onPictureSelectionFailed();
            return;
        }
        Uri fileUri = Uri.fromFile(tempProfileImage);
        uploadProfileImage(fileUri);
    }

    /**
     * Used by the camera path, where the picture exists as a local file.
     */
    private void onProfileImageSelected(Uri fileUri) {
        onProfileImageSelected(bitmapFromFile(fileUri));
    }

    private void updateUploadProgress(int progress) {
        // The progress ring takes a percentage from 0 to 100 as sent by ProgressRequestBody.
        DonutProgress pgb = (DonutProgress) layout.findViewById(R.id.uploadProgress);
        pgb.setProgress(progress);
    }

    private void showUploadProgress() {
        // The ring is reset first so a previous upload's 100% does not show before the new one
        // starts.
        updateUploadProgress(0);
        layout.findViewById(R.id.uploadProgress).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.imgProfileImage).setVisibility(View.GONE);
    }

    private void hideUploadProgress() {
        ImageView imgProfileImage = (ImageView) layout.findViewById(R.id.imgProfileImage);
        // The default drawable is shown right away; onFileUploaded then loads the new URL on top
        // of it, while a failed upload loads the user's photo back.
        imgProfileImage.setImageResource(R.drawable.profile_image_default);
        imgProfileImage.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.uploadProgress).setVisibility(View.GONE);
    }

    /**
     * Stores the new URL on the application's User and loads it into the image, then deletes both
     * temp files and clears the fields so the next capture starts from a new file.
     */
    private void onFileUploaded(String url) {
        hideUploadProgress();
        application.getAppData().getUser().setImageUrl(url);
        updateProfileImage(Uri.parse(url));

        // erase temp file
        if (this.tempCaptureFile != null) {
            if (this.tempCaptureFile.exists()) {
                this.tempCaptureFile.delete();
            }
            this.tempCaptureFile = null;
        }

        if (this.tempProfileImage != null) {
            if (this.tempProfileImage.exists()) {
                this.tempProfileImage.delete();
            }
            this.tempProfileImage = null;
        }
    }

    private void onFileUploadFailed() {
        hideUploadProgress();
        // The photo the user had stays.
        if (user.getImageUrl() != null) {
            // With no stored URL the default drawable set by hideUploadProgress stays.
            updateProfileImage(Uri.parse(user.getImageUrl()));
        }
        // The toast is delayed by one second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UserProfileFragment.this.context, "Не удалость загрузить выбранное изображение", Toast.LENGTH_LONG).show();
            }
        }, 1000);
    }

    /**
     * Wraps the file in a ProgressRequestBody that reports to this fragment and sets its content
     * type from ImageHelper's MIME lookup. The ring is shown before the request starts. Success
     * requires a non-null body with IsSuccess; Retrofit gives a null body for non-2xx responses,
     * so HTTP errors also go to onFileUploadFailed.
     */
    private void uploadProfileImage(Uri fileUri) {
        final File file = new File(fileUri.getPath());
        final String mimeType = ImageHelper.getMimeType(context, fileUri);
        final ProgressRequestBody fileBody = new ProgressRequestBody(file, UserProfileFragment.this);
        fileBody.setContentType(MediaType.parse(mimeType));
        
        showUploadProgress();
        AtanWebService ws = new AtanWebService(application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        ws.uploadProfileImage(fileBody, new Callback<ApiDataResult<String>>() {
            @Override
            public void onResponse(Call<ApiDataResult<String>> call, Response<ApiDataResult<String>> response) {
                ApiDataResult<String> result = response.body();
                if (result != null && result.IsSuccess) {
                    final String url = result.Data;
                    UserProfileFragment.this.onFileUploaded(url);
                } else {
                    UserProfileFragment.this.onFileUploadFailed();
                }
            }

            @Override
            public void onFailure(Call<ApiDataResult<String>> call, Throwable t) {
                UserProfileFragment.this.onFileUploadFailed();
            }
        });
    }

    /**
     * Creates the camera output file in the external cache dir, named from the user id with a .png
     * suffix. On an exception it returns null; the camera then starts without EXTRA_OUTPUT, and
     * onPictureCaptured reports the failure.
     */
    private File createTemporaryFile() {
        File file = null;
        try {
            file = StorageHelper.createTemporaryFile(getActivity().getExternalCacheDir(), application.getAppData().getUser().getId(), ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private void fillPointsCounter() {
        // Five labels show one digit each, so 42 points become "00042", giving 0,0,0,4,2.
        String pointsStr = padZeroLeft(Integer.toString(user.getPoints()), 5);
        ((TextView) layout.findViewById(R.id.lblCounter1)).setText(Character.toString(pointsStr.charAt(0)));
        ((TextView) layout.findViewById(R.id.lblCounter2)).setText(Character.toString(pointsStr.charAt(1)));
        ((TextView) layout.findViewById(R.id.lblCounter3)).setText(Character.toString(pointsStr.charAt(2)));
        ((TextView) layout.findViewById(R.id.lblCounter4)).setText(Character.toString(pointsStr.charAt(3)));
        ((TextView) layout.findViewById(R.id.lblCounter5)).setText(Character.toString(pointsStr.charAt(4)));
    }

    private void fillUserDetails() {
        ((TextView) layout.findViewById(R.id.lblMemberNumber)).setText(String.format("Ваш номер участника: %s", user.getClubCardNumber()));
        ((TextView) layout.findViewById(R.id.lblLastName)).setText(user.getLastName());
        ((TextView) layout.findViewById(R.id.lblFirstName)).setText(user.getFirstName());
        ((TextView) layout.findViewById(R.id.lblMiddleName)).setText(user.getMiddleName());
        ((TextView) layout.findViewById(R.id.lblCity)).setText(user.getCity());
        ((TextView) layout.findViewById(R.id.lblBirthDate)).setText(formatDate(user.getDateOfBirth()));
        ((TextView) layout.findViewById(R.id.lblPhone)).setText(formatPhoneNumber(user.getPhone()));

        fillPointsCounter();

        final String url = user.getImageUrl();
        if (url != null) {
            // The URL is loaded through Picasso, which falls back to the default drawable on
            // error.
            updateProfileImage(Uri.parse(url));
        } // otherwise default image is displayed
    }

    private void updateProfileImage(Uri url) {
        final ImageView imgProfileImage = (ImageView) layout.findViewById(R.id.imgProfileImage);

        // Picasso loads asynchronously and shows the default drawable if the URL cannot be loaded.
        Picasso.with(context)
                .load(url)
                .error(R.drawable.profile_image_default)
                .into(imgProfileImage);
    }

    /**
     * The app data write and saveCurrentState run on a background thread; onPostExecute runs on
     * the UI thread, so doOnFinish may touch views.
     */
    private void saveFreshUserProfileData(final User user, final Runnable doOnFinish) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                application.getAppData().setUser(user);
                application.saveCurrentState();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (doOnFinish != null) {
                    doOnFinish.run();
                }
            }
        }.execute();
    }

    /**
     * Fetches the user, saves it, and only then re-reads it from app data and redraws. Network
     * failures and unsuccessful results leave the shown data as it was.
     */
    private void loadFreshProfileData() {
        final Runnable updateWithFreshData = new Runnable() {
            @Override
            public void run() {
                // user is now updated
                UserProfileFragment.this.user = application.getAppData().getUser();
                UserProfileFragment.this.fillUserDetails();
            }
        };

        AtanWebService ws = new AtanWebService(application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        ws.getUser(new Callback<ApiDataResult<User>>() {
            @Override
            public void onResponse(Call<ApiDataResult<User>> call, Response<ApiDataResult<User>> response) {
                ApiDataResult<User> result =  response.body();
                if (result != null && result.IsSuccess) {
                    User user = result.Data;
                    saveFreshUserProfileData(user, updateWithFreshData);
                }
            }

            @Override
            public void onFailure(Call<ApiDataResult<User>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onProgressUpdate(int percentage) {
        updateUploadProgress(percentage);
    }

    @Override
    public void onError() {
        // The body failed to send; the Retrofit callback still decides between onFileUploaded and
        // onFileUploadFailed.
        hideUploadProgress();
    }

    @Override
    public void onFinish() {
        // The body is fully sent, which can be before the server replies; the response callback
        // then sets the picture.
        updateUploadProgress(100);
        hideUploadProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the read-storage request is handled; granting it reopens the picker the user asked
        // for.
        switch (requestCode) {
            case REQUEST_READ_STORAGE:
                // grantResults is empty when the permission request is cancelled, which counts as
                // a denial here.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    showImagePicker();
                } else {
                    Toast.makeText(getActivity(), "Для выбора или получения изображения требуется доступ к файлам галереи", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showImagePicker() {
        boolean isReadStorageGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!isReadStorageGranted) {
            // The picker is shown again from onRequestPermissionsResult once the permission is
            // granted.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Выбрать фото:");

        // Item order matters: index 0 is the gallery and index 1 is the camera, matching the which
        // checks below.
        builder.setItems(new CharSequence[]
                        {"Галерея", "Камера"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            pickPicture();
                        } else if (which == 1) {
                            captureImage();
                        }

                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Results other than RESULT_OK, such as a cancelled camera or gallery, are ignored and
        // leave any temp capture file in place.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            onPictureCaptured(resultData);
        } else if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            onPicturePicked(resultData);
        }
    }

    public void setLoadFreshData(boolean loadFreshData) {
        this.loadFreshData = loadFreshData;
    }

    /**
     * The host activity implements this so it can handle back navigation from the profile.
     */
    public interface IUserProfileInteractionListener
    {
        void onUserProfileBackPressed();
    }

    private void captureImage() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The file is created before launch so its path can be handed to the camera and found
        // again in onPictureCaptured.
        this.tempCaptureFile = createTemporaryFile();
        if (this.tempCaptureFile != null) {
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.tempCaptureFile));
        }

        startActivityForResult(captureIntent, CAMERA_REQUEST);
    }

    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST);
    }

    private void onPictureSelectionFailed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UserProfileFragment.this.context, "Не удалось получить изображение.", Toast.LENGTH_SHORT).show();
            }
        }, 1000);
    }

    private void onPictureCaptured(Intent resultData) {
        // A zero-length file means the camera reported success but wrote nothing to the output
        // Uri.
        if (tempCaptureFile == null || tempCaptureFile.length() <= 0) {
            onPictureSelectionFailed();
            return;
        }

        Uri uri = Uri.fromFile(tempCaptureFile);
        onProfileImageSelected(uri);
    }

    private void onPicturePicked(Intent resultData) {
        // The gallery returns a content Uri, so the image is read as a stream through the
        // ContentResolver rather than as a file path.
        Uri uri = resultData.getData();

        try {
            // If the stream cannot be decoded, decodeStream returns null instead of throwing, and
            // that null is passed on to onProfileImageSelected, which reports it.
            InputStream stream = context.getContentResolver().openInputStream(uri);
            try {
                onProfileImageSelected(BitmapFactory.decodeStream(stream));
            } finally {
                // The stream is closed in finally even when decoding or the upload start throws,
                // and the outer catch reports the failure.
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onPictureSelectionFailed();
        }
    }
}
