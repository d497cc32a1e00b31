/*
 * Checks through Robolectric that MainActivity, set up as a launcher would start it, shows a
 * single full-size WebView with JavaScript and DOM storage on, runs a script on every page the
 * WebView finishes loading, and sends the back key into the WebView's history before letting the
 * activity finish. The fields are built again for each test method, so every test gets a newly
 * created and resumed activity whose content frame holds the WebView as its first child, plus the
 * Robolectric shadow used to read and steer that WebView.
 */
package zttg.nbklas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the WebView and its client
     * exist before any test reads them.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ViewGroup content = activity.findViewById(android.R.id.content);
    /**
     * The cast relies on the WebView being the content frame's first child; the first test also
     * checks that it is the only child.
     */
    private final WebView webView = (WebView) content.getChildAt(0);
    private final ShadowWebView shadow = shadowOf(webView);

    @Test
    public void showsThePortalInOneFullScreenWebView() {
        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertEquals("https://shift-portal.example/", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void stripsTheHonorSectionFromEveryLoadedPage() {
        for (String url : new String[] {"https://shift-portal.example/", "https://shift-portal.example/b"}) {
            // Evaluating an empty script first resets the last evaluated JavaScript, so the
            // assertion below can only see a script run by this onPageFinished call, never one
            // left over from the previous URL.
            webView.evaluateJavascript("", null);
            // The WebViewClient that MainActivity installed is called directly, as a finished load
            // would call it, for both the start URL and a second page.
            shadow.getWebViewClient().onPageFinished(webView, url);
            String js = shadow.getLastEvaluatedJavascript();
            assertTrue(js.contains("a[href=\"#honor\"]") && js.contains("getElementById('honor')"));
        }
    }

    @Test
    public void backWalksTheWebViewHistoryBeforeLeaving() {
        // With history to go back through, one press must call goBack once and keep the activity
        // open; once history is empty, the count stays at 1 and the activity finishes instead.
        shadow.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterDestroyLeavesTheReleasedWebViewAlone() {
        shadow.setCanGoBack(true);
        controller.destroy();
        assertTrue(shadow.wasDestroyCalled());
        // After destroy, the WebView's shadow still reports history, so any goBack call here would
        // be counted; the expected count of 0 shows the key is not passed to the released WebView.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, shadow.getGoBackInvocations());
    }

    /**
     * A full press sends both a down and an up event, so the activity sees a whole back press
     * whichever of the two events it acts on.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
