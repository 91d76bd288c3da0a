/*
 * Hosts the meter list and drives the start of a list import. onCreate sets up the action bar,
 * adds MeterListFragment once, asks for storage permissions and loads the localized telegram error
 * messages. openFileChooser opens HYFileChooserActivity at the Downloads folder, and onFileChosen
 * turns the returned URI into a path. It sends ".15t" files straight to ImportTypeDialog and
 * others through a confirmation first, and onListTypeSelected then starts ImportFragment, the path
 * riding along in a Bundle under pathKey. The remaining package-private methods open the menu, the
 * about screen, password dialogs, sniff listening and debug lists.
 */
package com.zaldenex.hydrolinkmobile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import com.zaldenex.hydrolinkmobile.dialog.BmpPasswordDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.ConfirmDialogFragment;
import com.zaldenex.hydrolinkmobile.dialog.ImportTypeDialog;
import com.zaldenex.hydrolinkmobile.dialog.OmsPasswordDialogFragment;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.telegram.HydrosonisUlcTelegram;

import java.io.File;

public class MainActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener, ImportTypeDialog.ListTypeListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Bundle and intent key for the chosen file path, carried through ConfirmDialogFragment and
     * ImportTypeDialog to onListTypeSelected.
     */
    private final String pathKey = "path";

    // Get path of downloads directory
    public static String getDownloadsPath() {
        // Stays null unless storage is mounted, read-only included, and the public Downloads
        // directory exists.
        String path = null;

        // Checks if external storage is available
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            File appFolder = Environment.getExternalStorageDirectory();
            String downloadDirectory = Environment.DIRECTORY_DOWNLOADS;
            if (appFolder != null) {
                File directory =
                Environment.getExternalStoragePublicDirectory(downloadDirectory);
                if (directory.exists()) {
                    path = directory.getAbsolutePath();
                }
            }
        }

        return path;
    }

    // Get path of directory Hydrolink_Mobile on external storage
    public static String getAppFolderPath() {
        // Requires writable storage because it may create the folder. mkdirs returns false when
        // the folder already exists, so exists() decides the result, which is null on failure.
        String path = null;

        // Checks if external storage is available for read and write
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // Create directory for the app
            File appFolder = Environment.getExternalStorageDirectory();
            if (appFolder != null) {
                File directory = new File(appFolder, "/Hydrolink_Mobile");
                directory.mkdirs();
                if (directory.exists()) {
                    path = directory.getAbsolutePath();
                }
            }
        }

        return path;
    }

    private void initErrorStrings() {
        // Fills the static message table on HydrosonisUlcTelegram, 18 entries indexed by position,
        // with localized strings. Each onCreate replaces the whole array.
        HydrosonisUlcTelegram.errorMessages = new String[18];
        HydrosonisUlcTelegram.errorMessages[0] = getResources().getString(R.string.LandysErrIncInstFlow);
        HydrosonisUlcTelegram.errorMessages[1] = getResources().getString(R.string.LandysErrUnstallReturn);
        HydrosonisUlcTelegram.errorMessages[2] = getResources().getString(R.string.LandysErrNegFlow);
        HydrosonisUlcTelegram.errorMessages[3] = getResources().getString(R.string.LandysErrNegTempDiff);
        HydrosonisUlcTelegram.errorMessages[4] = getResources().getString(R.string.LandysErrIncInstFlow) ;
        HydrosonisUlcTelegram.errorMessages[5] = getResources().getString(R.string.LandysErrIncInstTsens);
        HydrosonisUlcTelegram.errorMessages[6] = getResources().getString(R.string.LandysErrF4Pre);
        HydrosonisUlcTelegram.errorMessages[7] = getResources().getString(R.string.LandysErrF0Pre);
        HydrosonisUlcTelegram.errorMessages[8] = getResources().getString(R.string.LandysErrF9);
        HydrosonisUlcTelegram.errorMessages[9] = getResources().getString(R.string.LandysErrF8);
        HydrosonisUlcTelegram.errorMessages[10] = getResources().getString(R.string.LandysErrF7);
        HydrosonisUlcTelegram.errorMessages[11] = getResources().getString(R.string.LandysErrF6);
        HydrosonisUlcTelegram.errorMessages[12] = getResources().getString(R.string.LandysErrF5);
        HydrosonisUlcTelegram.errorMessages[13] = getResources().getString(R.string.LandysErrF4);
        HydrosonisUlcTelegram.errorMessages[14] = getResources().getString(R.string.LandysErrF3);
        HydrosonisUlcTelegram.errorMessages[15] = getResources().getString(R.string.LandysErrF2);
        HydrosonisUlcTelegram.errorMessages[16] = getResources().getString(R.string.LandysErrF1);
        HydrosonisUlcTelegram.errorMessages[17] = getResources().getString(R.string.LandysErrF0);
    }

    public String getPathFromUri(Uri uri){
        String path = null;
        String[] projection = { MediaStore.Files.FileColumns.DATA };
        ContentResolver cr = getContentResolver();
        // Asks the resolver for the DATA column. A null cursor, no row or an empty value falls
        // back to the URI's own path component.
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if(cursor == null){
            path = uri.getPath();
        }
        else{
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no DATA
            // column.
            int idx = cursor.getColumnIndexOrThrow(projection[0]);
            path = cursor.moveToFirst() ? cursor.getString(idx) : null;
            cursor.close();

            if(path == null || path.isEmpty()){
                path = uri.getPath();
            }
        }
        return path;
    }

    void onFileChosen(int retcode, Intent data) {
        if (retcode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String pathString = this.getPathFromUri(uri);
            Bundle args = new Bundle();
            args.putString(pathKey, pathString);
            String ext = null;
            // The extension keeps its dot and is matched case-sensitively. "/dl/route.15t" yields
            // ".15t" and goes straight to the list type choice, while "route.15T" or a name
            // without a dot asks for confirmation first.
            int i = pathString.lastIndexOf(".");
            if (i != -1) {
                ext = pathString.substring(i);
            }
            if (ext != null && ext.equals(".15t")) {
                ImportTypeDialog.newInstance(args).show(getSupportFragmentManager(),
                        ImportTypeDialog.TAG);
            }
            else {
                // Request id 0 and the args bundle come back through onConfirmed.
                ConfirmDialogFragment.newInstance(
                        0,
                        R.string.import_confirm_strange_file_title,
                        R.string.import_confirm_strange_file_message,
                        args
                ).show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
            }
        }
    }

    @Override
    public void onConfirmed(int requestID, boolean confirmed, Bundle requestData) {
        // A declined confirmation ends the flow. When confirmed, requestData still holds the path
        // under pathKey and is handed on unchanged.
        if (confirmed) {
            ImportTypeDialog.newInstance(requestData).show(getSupportFragmentManager(), ImportTypeDialog.TAG);
        }
    }

    @Override
    public void onListTypeSelected(ListType listType, Bundle requestData) {
        // showImport replaces any import fragment already present.
        ImportFragment.showImport(getSupportFragmentManager(),
                MainActivity.this.getContentResolver(),
                requestData.getString(pathKey),
                listType);
    }

    /**
     * Both helpers end in openOptionsMenu, which opens the options menu.
     */
    void showOverflowMenu() {
        this.openOverflowMenu();
    }
    void openOverflowMenu() {
        openOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar bar = getSupportActionBar();

        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(R.string.subtitle_activity_main_activity);
        bar.setDisplayHomeAsUpEnabled(false);

        // After a recreation this manager has already restored the content fragment, which the
        // check below relies on to avoid adding a second list.
        FragmentManager manager = getSupportFragmentManager();

        // on first creation, add the meter list fragment as content
        if (manager.findFragmentById(android.R.id.content) == null) {
            MeterListFragment fragment = new MeterListFragment();
            manager.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        // Each permission is requested separately and asynchronously; setup goes on without
        // waiting for the answers.
        boolean granted =
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        granted =
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!granted)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 200);

        initErrorStrings();

        // Logs the meter table's column names at debug level on every creation.
        Log.d("ad", MeterRepository.getMeterColumnNames(this).toString());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The item with id action_overflow is removed from API 11 on; earlier versions keep it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            menu.removeItem(R.id.action_overflow);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void openFileChooser() {
        Intent fileChooserIntent = new Intent(this, HYFileChooserActivity.class);

        // The extra is null when the Downloads folder is unavailable.
        fileChooserIntent.putExtra(pathKey, getDownloadsPath());

        // If no activity can handle the intent, the call does nothing.
        try {
            startActivityForResult(fileChooserIntent, 4687);
        } catch (ActivityNotFoundException e) {
        }
    }

    void createSniffList() {
        // the meter list is the fragment of the content view
        MeterListFragment meterFragment =
                (MeterListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

        // Acts only when the content slot holds the meter list fragment added in onCreate.
        if (meterFragment != null) {
            meterFragment.showWillListenEverythingDialog();
        }
    }

    void openAbout() {
        Log.v("", "action_about");
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        try {
            startActivityForResult(aboutIntent, 0);
        } catch (ActivityNotFoundException e) {
        }
    }

    void showBmpPassword() {
        new BmpPasswordDialogFragment().show(getSupportFragmentManager(), BmpPasswordDialogFragment.TAG);
    }

    void showOmsPassword() {
        new OmsPasswordDialogFragment().show(getSupportFragmentManager(), BmpPasswordDialogFragment.TAG);
    }

    void loadDebugLists() {
        // Debug list loading and deletion are delegated to SettingsHelper, with this activity as
        // context.
        SettingsHelper.loadLists(this);
    }

    void deleteAllDebugLists() {
        SettingsHelper.deleteAllLists(this);
    }
}
