/*
 * Shows a WebView as the whole screen and loads the URL from the intent's myshop_url extra;
 * without that extra the view stays blank.
 */
package pelverex.com.webapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

//shows the shop page that a notification opens
public class WebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("myshop_url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
