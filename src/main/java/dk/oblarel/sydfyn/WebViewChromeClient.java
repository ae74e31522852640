/*
 * Writes JavaScript alerts and console messages from a WebView to the error log.
 */
package dk.oblarel.sydfyn;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewChromeClient extends WebChromeClient {
	private static final String TAG = "WebChromeClient";

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Log.e(TAG, message);
		// Returning false leaves the WebView to handle the alert in its default way.
		return false;
	}
	
	@Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
		// Logged as "source:line, message".
		Log.e(TAG, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ", " + consoleMessage.message());
		
		
        return super.onConsoleMessage(consoleMessage);
    }
}
