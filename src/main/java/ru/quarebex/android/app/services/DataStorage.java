/*
 * Saves AppData to a private internal-storage file named "appdata" and loads it back. It can also
 * build a default AppData from a bundled JSON database asset. Each public operation first clears
 * the shared exception list and records any exception instead of throwing. Callers check the
 * boolean or null result, then read getExceptions or hasExceptions, which reflect only the most
 * recent operation.
 */
package ru.quarebex.android.app.services;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import ru.quarebex.android.app.helpers.GsonHelper;
import ru.quarebex.android.app.helpers.StorageHelper;
import ru.quarebex.android.app.model.AppData;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.dto.DatabaseDto;

public class DataStorage
{
    private static final String APP_DATA_FILE_NAME = "appdata";
    private static final String DATABASE_ASSET_FILE_PATH = "data/database.json";
    private Context context;
    private ArrayList<Exception> exceptions = new ArrayList<>();


    public DataStorage(Context context)
    {
        this.context = context;
    }


    public boolean saveToInternalStorage(AppData appData)
    {
        exceptions.clear();

        boolean status = true;
        try
        {
            StorageHelper.saveToInternalStorage(context, APP_DATA_FILE_NAME, appData);

        } catch (Exception e)
        {
            status = false;
            exceptions.add(e);
        }

        return status;
    }


    public AppData loadFromInternalStorage()
    {
        exceptions.clear();

        AppData appData = null;
        try
        {
            // The stored object is cast to AppData. A file holding another type fails here with
            // ClassCastException, which is recorded like a read error and gives null.
            appData = (AppData) StorageHelper.loadFromInternalStorage(context, APP_DATA_FILE_NAME);
        } catch (Exception e)
        {
            appData = null;
            exceptions.add(e);
        }

        return appData;
    }


    public AppData loadDefaultFromAssets()
    {
        exceptions.clear();

        AppData appData;
        try
        {
            Database database = loadDatabaseFromAssets();
            // The new AppData holds only the parsed database; its other fields keep their
            // constructor defaults. JSON parse errors land in the catch below and give null.
            appData = new AppData();
            appData.setDatabase(database);
        } catch (Exception e)
        {
            appData = null;
            exceptions.add(e);
        }

        return appData;
    }


    public ArrayList<Exception> getExceptions()
    {
        // Returns the live list, not a copy, and the next save or load clears it.
        return exceptions;
    }


    public boolean hasExceptions()
    {
        return exceptions.size() > 0;
    }


    private Database loadDatabaseFromAssets() throws IOException
    {
        Database database;

        byte[] buffer = StorageHelper.loadFromAssets(context, DATABASE_ASSET_FILE_PATH);
        // The asset bytes are decoded as UTF-8, Gson parses them into a DatabaseDto, and Database
        // wraps that DTO.
        String jsonStr = new String(buffer, "UTF-8");
        DatabaseDto dto = GsonHelper.parseJson(jsonStr, DatabaseDto.class);
        database = new Database(dto);

        return database;
    }
}
