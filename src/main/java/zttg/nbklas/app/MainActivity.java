/*
 * Shows the portal page from HOME_URL in a full-screen WebView. After every page load it injects
 * HIDE_HONOR_JS to strip the honor section. The back key walks the WebView's history before
 * leaving the app. onDestroy releases the WebView and nulls the field, which is why onKeyDown
 * checks it for null.
 */
package zttg.nbklas.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private static final String HOME_URL = "https://shift-portal.example/";
    /**
     * Removes every anchor linking to #honor and then the element with id honor. The function
     * wrapper keeps its variables out of the page's global scope. Running it on a page without
     * these elements does nothing.
     */
    private static final String HIDE_HONOR_JS =
            "(function(){" +
            "  var links = document.querySelectorAll('a[href=\"#honor\"]');" +
            "  for (var i = 0; i < links.length; i++) { links[i].remove(); }" +
            "  var honor = document.getElementById('honor');" +
            "  if (honor) { honor.remove(); }" +
            "})();";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        // Must stay on, or the script injected in onPageFinished would not run.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Together with wide viewport, this lays pages out at their declared width and zooms out
        // to fit the screen.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setBackgroundColor(Color.WHITE);

        // onPageFinished fires for every page that finishes loading, including links followed
        // inside the WebView, so each new page gets cleaned again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 移除 #honor 链接及区块
                view.evaluateJavascript(HIDE_HONOR_JS, null);
            }
        });
        webView.loadUrl(HOME_URL);
    }

    // 返回键：优先 WebView 内后退，而不是直接退出 App
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null check covers key events that arrive after onDestroy has released the view.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy, and the field is cleared so later callbacks do not
            // touch a released view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
