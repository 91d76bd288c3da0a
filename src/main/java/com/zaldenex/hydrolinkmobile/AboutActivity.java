/*
 * Shows an about screen. The activity hosts one fragment that reads an HTML page from the app's
 * assets and puts a version string in place of its @version@ placeholder. The fragment then
 * renders the page in a WebView, resolving relative references against the assets' info folder.
 */
package com.zaldenex.hydrolinkmobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Scanner;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_info);
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores it, and adding it again would stack a second copy in the container.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new AboutFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    public static class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            View view = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
            WebView webView = (WebView) view.findViewById(R.id.webView);
            if (webView != null) {
                String html = "";
                try {
                    Scanner scanner = new Scanner(getActivity().getAssets().open("info/info.html"), "UTF-8");
                    // The "\A" delimiter matches only at the start of input, so next() returns the
                    // whole asset as a single token.
                    html = scanner.useDelimiter("\\A").next();
                    scanner.close();
                } catch (IOException e) {
                    // On a read failure html stays "", and the WebView shows an empty page with
                    // the placeholder unreplaced.
                    e.printStackTrace();
                }
                if ("prod".equals("prod") && "release".equals("release")) {
                    html = html.replace("@version@", "1.3.28");
                } else {
                    html = html.replace("@version@", "1.3.28 prod release");
                }
                // With this base URL, relative links and images in the page resolve inside
                // assets/info.
                webView.loadDataWithBaseURL("file:///android_asset/info/", html, "text/html", "UTF-8", null);
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            return view;
        }
    }
}
