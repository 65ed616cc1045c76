/*
 * Wraps WebView so one listener hears about page starts, finishes, errors and downloads, while
 * links to another host open in an external app. setListener must be called before loading: it
 * installs the WebViewClient and DownloadListener that forward to the stored listener, and the
 * stored activity starts the external view.
 */
package chat.espana.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that reports page loads, errors, downloads and links to other hosts to a
 * {@link WebViewListener}.
 */
public class AdvancedWebView extends WebView {
    /**
     * Set only by setListener and used to open links to other hosts.
     */
    private Activity activity;
    private WebViewListener listener;

    public interface WebViewListener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimeType, String suggestedFilename);

        /**
         * A link to another host than the current page's; it opens in the browser, not here.
         */
        void onPageRequested(String url);
    }

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Activity activity, WebViewListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The callbacks read the listener field when they fire, so it must be non-null by then.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AdvancedWebView.this.listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AdvancedWebView.this.listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AdvancedWebView.this.listener.onPageError(errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String currentHost = view.getUrl() == null ? null : Uri.parse(view.getUrl()).getHost();
                if (currentHost == null || currentHost.equals(Uri.parse(url).getHost())) {
                    return false;
                }
                AdvancedWebView.this.listener.onPageRequested(url);
                AdvancedWebView.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The platform passes mimeType before contentLength; the listener takes them the
                // other way round, plus a file name guessed from the URL, disposition header and
                // type.
                AdvancedWebView.this.listener.onDownloadRequested(url, userAgent, contentDisposition, contentLength, mimeType,
                        URLUtil.guessFileName(url, contentDisposition, mimeType));
            }
        });
    }

    /**
     * True always allows HTTP content on HTTPS pages and false never does; the compatibility mode
     * in between is not offered.
     */
    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
}
