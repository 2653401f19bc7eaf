/*
 * A settings screen that shows when the local database was last updated, a map choice with one
 * entry, and a button that downloads a fresh database. During the download a progress dialog is
 * shown that a touch outside it cannot close. A successful reply becomes a Database that the
 * application applies in the background; afterwards the date label is refreshed, the dialog closed
 * and a toast shown. Failed replies close the dialog with a failure toast, and an unknown-host
 * failure first shows a connection error dialog.
 */
package ru.quarebex.android.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.webservices.ApiDataResult;
import ru.quarebex.android.app.webservices.AtanWebService;

public class SettingsFragment extends Fragment implements IBackBehaviour {

    private ViewGroup layout;
    private Context context;
    private AtanApplication application;
    /**
     * Created in onCreateView and reused for every download; onBackPressed and the download
     * callbacks read it, so they need the view to have been created.
     */
    private ProgressDialog progressDialog;
    private TextView bug;
    private ISettingsInteractionListener listener;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        updateDatabaseUpdatedDate();

        Spinner spinner = (Spinner) layout.findViewById(R.id.ddlMap);
        // Offers a single map option, and no selection listener is attached.
        spinner.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_list_item, new String[]{"Яндекс карты"}));

        Button btnUpdateDatabase = (Button) layout.findViewById(R.id.btnUpdateDatabase);

        btnUpdateDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDatabaseUpdates();
            }
        });

        progressDialog = new ProgressDialog(context);

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        application = (AtanApplication) getActivity().getApplication();
        // The host context must implement ISettingsInteractionListener, or this cast throws
        // ClassCastException.
        listener = (ISettingsInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onBackPressed() {
        // A back press during a download only closes the dialog. The request keeps running, and
        // its callback still refreshes the date and shows a toast later.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        else {
            listener.onSettingsBackPressed();
        }
    }

    private void updateDatabaseUpdatedDate() {
        TextView dtLastDatabaseUpdate = (TextView) layout.findViewById(R.id.lblDatabaseUpdated);
        // Shows the database's last update time as day.month.year followed by hours:minutes.
        dtLastDatabaseUpdate.setText(DateTimeHelper.toString(application.getDatabase().getLastUpdatedDate(), "dd.MM.yyyy HH:mm"));
    }

    private void downloadDatabaseUpdates() {
        progressDialog.setMessage("загрузка");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Passed to updateDatabaseInBackground as the completion step, so the label is read again
        // only after the new database has been applied.
        final Runnable onDatabaseUpdate = new Runnable() {
            @Override
            public void run() {
                updateDatabaseUpdatedDate();
                progressDialog.dismiss();

                Toast.makeText(context, "База данных обновлена", Toast.LENGTH_SHORT).show();
            }
        };

        AtanWebService webService = new AtanWebService(
                application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());

        webService.getDatabase(new Callback<ApiDataResult<DatabaseDto>>() {
            @Override
            public void onResponse(Call<ApiDataResult<DatabaseDto>> call, Response<ApiDataResult<DatabaseDto>> response) {
                ApiDataResult<DatabaseDto> body = response.body();

                // Retrofit gives a null body for non-success HTTP codes, so this branch covers
                // both HTTP errors and a reply whose IsSuccess is false.
                if (body == null || !body.IsSuccess) {
                    onFailedToDownloadDatabase();
                }
                else {
                    Database database = new Database(body.Data);
                    application.updateDatabaseInBackground(database, onDatabaseUpdate);
                }
            }

            @Override
            public void onFailure(Call<ApiDataResult<DatabaseDto>> call, Throwable t) {
                // An unknown host, typically meaning no network, gets an explanatory dialog; every
                // other transport error goes straight to the failure toast.
                if (t instanceof UnknownHostException) {
                    onConnectionError();
                }
                else {
                    onFailedToDownloadDatabase();
                }
            }
        });
    }

    private void onFailedToDownloadDatabase() {
        // Guarded because the user may already have closed the dialog with back.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Toast.makeText(context, "Не удалось обновить базу данных", Toast.LENGTH_SHORT).show();
    }

    private void onConnectionError() {
        AlertDialog connectionErrorDialog = new AlertDialog.Builder(context)
                .setTitle("Ошибка соединения")
                .setMessage("Пожалуйста, проверьте подключение к интернету и повторите попытку.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The progress dialog stays up behind this alert until OK is pressed; only
                        // then is it dismissed and the failure toast shown.
                        onFailedToDownloadDatabase();
                    }
                })
                .create();
        connectionErrorDialog.setCanceledOnTouchOutside(false);
        connectionErrorDialog.show();
    }

    /**
     * Implemented by the host activity to handle back navigation away from the settings screen.
     */
    public interface ISettingsInteractionListener {
        void onSettingsBackPressed();
    }
}
