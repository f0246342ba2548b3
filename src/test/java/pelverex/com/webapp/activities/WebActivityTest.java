/*
 * Checks that WebActivity loads the URL given in its myshop_url extra when Robolectric builds it
 * from that intent.
 */
package pelverex.com.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Test
    public void loadsTheUrlOfItsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("myshop_url", "https://shop.example/item/7");
        // setup drives the activity through onCreate, where the URL is loaded.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView has no id, so it is reached as the first child of the content frame.
        WebView webView = (WebView) content.getChildAt(0);
        // The shadow records the last loadUrl argument instead of fetching the page.
        assertEquals("https://shop.example/item/7", shadowOf(webView).getLastLoadedUrl());
    }
}
