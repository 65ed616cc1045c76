/*
 * Hosts the help page in a web view inside the chat activity. onCreate resolves the host activity
 * as a ChatView, loads theme settings and sets the page address; the fragment lifecycle then runs
 * onViewCreated, which binds the views, starts the load and themes the toolbar. A pull-down
 * reloads the page. The finished and error callbacks both end the refresh spinner, so it stops
 * after a load whether or not the load succeeds.
 */
package chat.espana.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.espana.R;
import chat.espana.core.ChatView;
import chat.espana.prefs.AppSettings;
import chat.espana.util.UiUtils;
import chat.espana.views.AdvancedWebView;

/**
 * Shows the help page in a web view with pull to refresh; the back button calls
 * host.closeFragments().
 */
public class HelpFragment extends Fragment {
    private Activity activity;
    /**
     * Same object as activity, seen through ChatView; the back button uses it to close the
     * fragments.
     */
    private ChatView host;
    private AppSettings themeSettings;
    LinearLayout layout;
    ImageButton backButton;
    AdvancedWebView webView;
    SwipeRefreshLayout swipeRefresh;
    String url;

    /**
     * Fires only for user pull-downs; reload fetches the current page again, and onPageFinished or
     * onPageError clears the spinner afterwards.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            webView.reload();
        }
    };

    AdvancedWebView.WebViewListener webViewListener = new AdvancedWebView.WebViewListener() {
        @Override
        public void onPageStarted(String url, Bitmap favicon) {
        }

        @Override
        public void onPageRequested(String url) {
        }

        @Override
        public void onPageFinished(String url) {
            // Clears the spinner after both the first load from onViewCreated and any
            // pull-to-refresh reload.
            swipeRefresh.setRefreshing(false);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimeType, String operator) {
        }

        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {
            // A failed load ends the refresh too; without this the spinner would keep running
            // after an error.
            swipeRefresh.setRefreshing(false);
            webView.setVisibility(View.VISIBLE);
        }
    };

    private void applyTheme() {
        if (themeSettings.isDarkTheme()) {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorTextDark);
            layout.setBackgroundColor(getResources().getColor(R.color.colorBackgroundDark));
        } else {
            UiUtils.tintDrawable(activity,
                    backButton.getDrawable(), R.color.colorText);
            layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }
        // colorMain is used twice, so the spinner cycles through main, dark, main.
        int color1 = ContextCompat.getColor(activity, R.color.colorMain);
        int color2 = ContextCompat.getColor(activity, R.color.colorMainDark);
        int color3 = ContextCompat.getColor(activity, R.color.colorMain);
        swipeRefresh.setColorSchemeColors(color1, color2, color3);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        layout = view.findViewById(R.id.main);
        backButton = view.findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.closeFragments();
            }
        });
        swipeRefresh = view.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(refreshListener);
        webView = view.findViewById(R.id.webview);
        // Set before loadUrl so the callbacks of the first load reach webViewListener.
        webView.setListener(activity, webViewListener);
        webView.setMixedContentAllowed(false);
        webView.loadUrl(url);
        // setRefreshing(true) only shows the spinner and does not call refreshListener, so the
        // initial page is not requested twice.
        swipeRefresh.setRefreshing(true);
        // Runs last because it needs backButton, layout and swipeRefresh to be looked up already.
        applyTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) onDestroy();
        try {
            // If the activity does not implement ChatView, the cast throws ClassCastException and
            // the activity is finished instead.
            host = (ChatView) activity;
        } catch (final Exception e) {
            activity.finish();
        }
        themeSettings = new AppSettings(activity);
        // onViewCreated reads this, so it must be set here, before the view is built.
        url = "https://www.helpdesk.example/help/index.php?lang=es";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_help, container, false);
    }
}
