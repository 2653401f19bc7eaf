/*
 * Shows a hotline screen from which the user can phone the hotline, open a mail app addressed to
 * it, or send an anonymous message through the web service. onCreateView inflates the layout and
 * wires fonts, the underline and the click handlers. Sending runs validateInput, then
 * showProgress, then an asynchronous AtanWebService call. Its callback ends in onMessageSent,
 * onFailedToSendMessage or onLoginRequired, and each of these starts with hideProgress. A 401
 * reply hands control to the host through IHotlineInteractionListener, which can later call
 * onLoggedIn to repeat the send with the form text still in place.
 */
package ru.quarebex.android.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.dto.HotlineAnonymousMessageDto;
import ru.quarebex.android.app.ui.Fonts;
import ru.quarebex.android.app.webservices.ApiResult;
import ru.quarebex.android.app.webservices.AtanWebService;

public class HotlineFragment extends Fragment implements IBackBehaviour {

    private static final String HOTLINE_EMAIL = "hotline@company.example";
    /**
     * showProgress sets it and hideProgress resets it to null.
     */
    private ProgressDialog progressDialog;
    private ViewGroup layout;
    private IHotlineInteractionListener listener;
    private AtanApplication application;
    private Context context;

    public HotlineFragment() {
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of HotlineFragment.
     */
    public static HotlineFragment newInstance() {
        return new HotlineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager attaches it. layout must be
        // assigned before the helper calls below, since each of them looks up its views in it.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_hotline, container, false);
        setCustomFonts();
        setUnderline();
        setEventHandlers();
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Both lookups assume the fragment is attached to an activity; the results are kept for
        // building web service clients and dialogs later.
        this.application = (AtanApplication) getActivity().getApplication();
        // Throws ClassCastException when the host does not implement IHotlineInteractionListener,
        // so a missing contract fails at attach time rather than on the first back press or 401.
        listener = (IHotlineInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is left entirely to the host.
        listener.onHotlineBackPressed();
    }

    public void makeCallToHotline() {
        // Spaces and hyphens are stripped so the tel: URI holds only the number, e.g. "8 800
        // 123-45-67" becomes "88001234567". ACTION_CALL dials at once, with no dialer screen in
        // between.
        String phoneNumber = getString(R.string.hotline_phone_number).replace(" ", "").replace("-", "");
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }
    /**
     * Прибрать индикатор прогресса
     */
    private void hideProgress(){
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        // Re-enabling the button is what allows a retry after any outcome.
        layout.findViewById(R.id.btnSendMessage).setEnabled(true);
    }

    private void onFailedToSendMessage() {
        hideProgress();
        Toast.makeText(context, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
    }

    private void onMessageSent() {
        hideProgress();

        showAlert("", "Ваше сообщение отправлено");
        ((EditText) layout.findViewById(R.id.txtMessage)).setText("");
    }

    private void showProgress() {
        // Disabling the button and making the dialog non-cancelable leaves the response callback
        // as the only way out of the progress state, which keeps a second send from starting while
        // one is pending.
        layout.findViewById(R.id.btnSendMessage).setEnabled(false);

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Отправка сообщения");
        progressDialog.setMessage("Пожалуйста, подождите");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Called by the host after a successful login; it reruns validation and reads the form again
     * instead of replaying a stored request.
     */
    public void onLoggedIn() {
        onSendMessage();
    }

    private void onSendMessage() {
        // validateInput shows its own alert, so a silent return is enough here.
        if (!validateInput())
            return;

        // A new client is built on each send, so it always carries the access token currently in
        // app data, including one obtained after a 401.
        final AtanWebService atanWebService = new AtanWebService(
                application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        HotlineAnonymousMessageDto hotlineAnonymousMessageDto = new HotlineAnonymousMessageDto();
        hotlineAnonymousMessageDto.MessageText = getInputMessage();
        hotlineAnonymousMessageDto.PhoneNumber = getInputPhone();
        hotlineAnonymousMessageDto.Name = getInputName();

        showProgress();
        atanWebService.sendHotlineAnonymousMessage(hotlineAnonymousMessageDto, new Callback<ApiResult>() {
            @Override
            public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                ApiResult apiResult = response.body();
                // Error responses come back with a null body, so a null body or IsSuccess false is
                // settled by the raw HTTP status: 401 asks for login, and any other code,
                // including 200 with IsSuccess false, counts as a failure.
                if (apiResult == null || !apiResult.IsSuccess) {

                    int statusCode = response.raw().code();
                    if (statusCode == 401){
                        onLoginRequired();
                    } else {
                        onFailedToSendMessage();
                    }
                } else {
                    onMessageSent();
                }
            }

            @Override
            public void onFailure(Call<ApiResult> call, Throwable t) {
                // Network and conversion errors get the same generic toast as a rejected message.
                onFailedToSendMessage();
            }
        });
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button only closes the alert.
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void onLoginRequired() {
        // Progress is hidden first so the send button is usable again once the host returns after
        // login.
        hideProgress();
        // A screen left while the message was on its way has no host to ask for a login.
        if (listener != null)
            listener.onLoginRequired();
    }

    private String getInputMessage() {
        // The getters trim surrounding whitespace and always read the live field, so they reflect
        // edits made after a failed attempt.
        return ((EditText)layout.findViewById(R.id.txtMessage)).getText().toString().trim();
    }

    private String getInputName() {
        return ((EditText)layout.findViewById(R.id.txtContactName)).getText().toString().trim();
    }

    private String getInputPhone() {
        return ((EditText)layout.findViewById(R.id.txtContactPhone)).getText().toString().trim();
    }

    /**
     * Checks run in order name, phone, message, and the first one that fails shows its alert and
     * stops. For example, name "A" fails on length 1 < 2, and phone "123456" fails on 6 < 7 while
     * "1234567" passes. Only length is checked, so any seven characters count as a phone.
     */
    private boolean validateInput() {
        String contactName = getInputName();
        String contactPhone = getInputPhone();
        String message = getInputMessage();

        if (string.isNullOrEmpty(contactName) || contactName.length() < 2) {
            showAlert("", "Пожалуйста, введите имя");
            return false;
        }

        if (string.isNullOrEmpty(contactPhone) || contactPhone.length() < 7) {
            showAlert("", "Пожалуйста, введите номер телефона");
            return false;
        }

        String trimmedMessage = message.trim();
        if (string.isNullOrEmpty(trimmedMessage) || trimmedMessage.length() < 2) {
            showAlert("", "Пожалуйста, введите сообщение");
            return false;
        }

        return true;
    }

    /**
     * The mail body is the unvalidated message field, so it can be empty. createChooser makes the
     * user pick a mail app each time.
     */
    private void openEmailClient() {
        String message = getInputMessage();

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", HOTLINE_EMAIL, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Горячая линия");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, "Отправить имейл..."));
    }

    private void setCustomFonts() {
        ((TextView)layout.findViewById(R.id.lblContactPhone)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView)layout.findViewById(R.id.lblContactEmail)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
    }

    private void setUnderline() {
        TextView lblContactEmail = (TextView)layout.findViewById(R.id.lblContactEmail);
        lblContactEmail.setText(HOTLINE_EMAIL);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the flags the TextView already had.
        lblContactEmail.setPaintFlags(lblContactEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setEventHandlers() {
        layout.findViewById(R.id.lblContactEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailClient();
            }
        });

        layout.findViewById(R.id.lblContactPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling needs an explicit confirmation; only the positive button reaches
                // makeCallToHotline.
                new AlertDialog.Builder(context)
                        .setMessage("Позвонить в горячую линию?")
                        .setNegativeButton("отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("позвонить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                makeCallToHotline();
                            }
                        })
                        .create()
                        .show();
            }
        });
        layout.findViewById(R.id.btnSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendMessage();
            }
        });
    }

    /**
     * The host activity implements this; onLoginRequired is expected to lead back to onLoggedIn
     * once the user has signed in.
     */
    public interface IHotlineInteractionListener{
        void onHotlineBackPressed();
        void onLoginRequired();
    }
}
