/*
 * Lets the user browse directories and pick a file. Browsing starts at the path in the launching
 * intent's "path" extra, and the chosen file comes back as a file Uri in the activity result. Each
 * opened directory is a FileListFragment put in place by a replace transaction, and its back-stack
 * entry is named with that directory's absolute path. The back-stack listener reads that name to
 * keep currentPath and the subtitle in step, and falls back to the intent path once the stack is
 * empty. A media-removed broadcast, registered only between onResume and onPause, ends the chooser
 * with RESULT_CANCELED.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.b.filebrowser.FileListFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class HYFileChooserActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, FileListFragment.Callbacks {

    /**
     * Absolute path of the directory on screen. It is saved under "path" in onSaveInstanceState
     * and read back in onCreate.
     */
    private String                currentPath;
    private BroadcastReceiver     storageReceiver = new BroadcastReceiver() {
                                                      @Override
                                                      public void onReceive(Context context, Intent intent) {
                                                          Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG)
                                                               .show();
                                                          finishWithResult(null); // the storage has been
                                                          // removed, no path is relevant
                                                      }
                                                  };
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_nav_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // A listing is created only on a fresh start. After recreation the fragment manager
        // restores the fragments and back stack, so only the path has to be restored.
        if (savedInstanceState == null) {
            currentPath = getPathFromIntent();
            showCurrentFragment();
        } else {
            currentPath = savedInstanceState.getString("path");
        }

        getSupportActionBar().setSubtitle(toRelativePath(currentPath));
    }

    /**
     * Callback from FileListFragment: a directory opens a deeper listing, a file ends the
     * activity, and null only shows an error toast.
     */
    @Override
    public void onFileSelected(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                showDirectory(file);
            } else {
                finishWithResult(file);
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT)
                 .show();
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // there is at least one entry in the back stack, so we have navigated
            // at least one directory deep and we return to the last one
            currentPath = fragmentManager.getBackStackEntryAt(count - 1).getName();
        } else {
            // the user has traversed the dir tree all the way back to the start
            currentPath = getPathFromIntent();
        }
        getSupportActionBar().setSubtitle(toRelativePath(currentPath));
        // Makes the options menu be rebuilt for the directory now shown.
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds the subtitle path relative to the parent of the root, so the root's own folder name
     * leads. Example: root /storage/sd has top node /storage, so /storage/sd/music gives
     * "sd/music". A root with no parent returns the path unchanged. For a path outside the top
     * node, the recursive call is made on the top node itself, which yields "", so the result is
     * ".." plus the separator.
     */
    private String toRelativePath(String originalPath) {
        final String root = getPathFromIntent();
        File fRoot = new File(root);
        if (fRoot == null) {
            return "";
        }
        File fFullPath = new File(originalPath);
        if (fFullPath == null) {
            return "";
        }
        File topNode = fRoot.getParentFile(); // one level above the root
        if (topNode == null) {
            return originalPath;
        }

        String relativePath = "";
        try {
            // Canonical forms resolve symlinks and "..", so the prefix test compares real
            // locations.
            String fullPath = fFullPath.getCanonicalPath();
            String rootPath = fRoot.getCanonicalPath();
            String topNodePath = topNode.getCanonicalPath();

            // The separator after the top node path is dropped; the top node itself gives "".
            if (fullPath.startsWith(topNodePath)) {
                // here we cover the trivial cases of building the relative path
                relativePath = fullPath.substring(topNodePath.length()).replaceFirst("^" + File.separator, "");
            } else {
                // the full path goes out of the top node directory
                // and we must go back building the relative path in a recursive way
                relativePath = ".." + File.separator + toRelativePath(topNodePath);
            }
        } catch (IOException e) {
            // An unresolvable path leaves the subtitle empty.
            relativePath = "";
        }
        return relativePath;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("path", currentPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // On the first listing the back stack is empty, so Up leaves for the parent
                // activity. Otherwise it pops one directory, which fires onBackStackChanged to
                // update the path.
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    fragmentManager.popBackStack();
                }
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause pairs the calls, so unregisterReceiver
        // always finds the receiver registered.
        registerStorageReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterStorageReceiver();
    }

    private void showDirectory(File directory) {
        // currentPath is set before the transaction because it becomes the back-stack entry name.
        currentPath = directory.getAbsolutePath();
        FileListFragment fileListFragment = FileListFragment.newInstance(currentPath);

        // Replace rather than add, so only one listing occupies the container.
        fragmentManager.beginTransaction()
                       .replace(android.R.id.content, fileListFragment)
                       .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                       .addToBackStack(currentPath) // back stack entry name, read back in onBackStackChanged
                       .commit();
    }

    /**
     * A non-null file returns RESULT_OK with its file Uri. Null returns RESULT_CANCELED with no
     * data.
     */
    private void finishWithResult(File file) {
        if (file != null) {
            Uri uri = Uri.fromFile(file);
            Intent result = new Intent().setData(uri);
            setResult(Activity.RESULT_OK, result);
            finish();
        } else { // no file (the storage has been removed)
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private String getPathFromIntent() {
        String path = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Returns null when there are no extras or no "path" key.
            path = bundle.getString("path");
        }
        return path;
    }

    private void showCurrentFragment() {
        // Added without a back-stack entry, so this listing is the base that popping returns to.
        FileListFragment fileListFragment = FileListFragment.newInstance(currentPath);
        fragmentManager.beginTransaction()
                       .add(android.R.id.content, fileListFragment)
                       .commit();
    }

    private void registerStorageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // ACTION_MEDIA_REMOVED broadcasts carry a file: data Uri, and a filter with no data scheme
        // would not match intents that have data.
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
    }

    private void unregisterStorageReceiver() {
        unregisterReceiver(storageReceiver);
    }
}
