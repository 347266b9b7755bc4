/*
 * Shows the help page in a WebView inside a plain layout and sets the main screen's title. With no
 * address it shows a hint and sets nothing else up. Otherwise the progress bar stays until the
 * page finishes loading or a download starts, and a download is handed to another app through a
 * view intent.
 */
package com.zenlevio.imuscle.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.imuscle.activites.MainActivity;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.the3d4medical.imuscle2.smartphones.R;

public class HelpFragment extends LinearLayout {

    private Context mContext;
    private View mView;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    public HelpFragment(Context context) {
        super(context, null);

        this.mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.help, this);

        this.mWebView = (WebView) this.mView.findViewById(R.id.help_view);
        this.mProgressBar = (ProgressBar) this.mView.findViewById(R.id.help_progress);
        TextView hintView = (TextView) this.mView.findViewById(R.id.help_hint);

        // Set before the address check, so the title changes even when only the hint is shown.
        MainActivity.setTitle(context.getString(R.string.help));

        // The address comes with the remote data loaded at start; without it there is nothing to show
        String url = DataHelper.getInstance().getHelpURL();
        if (url.length() == 0) {
            this.mWebView.setVisibility(View.GONE);
            this.mProgressBar.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            // Returning here leaves the hidden WebView with no client and no download listener.
            return;
        }

        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar once the WebView reports that the page finished.
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // The help is a PDF, which a WebView can't show: it goes to the device's viewer
        this.mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                mProgressBar.setVisibility(View.GONE);
                // The download URL itself is opened, so the system picks an app that can view it.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        this.mWebView.loadUrl(url);
    }
}
