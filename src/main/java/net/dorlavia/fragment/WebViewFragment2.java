/*
 * Shows the page whose URL comes from the fragment's arguments, with JavaScript on, and routes
 * each link by its scheme. Web links whose URL contains "cutoutcam" load in place. Other web links
 * open through an external viewer. mailto links open a send intent for the address, tel links open
 * the dialer, and any other scheme is loaded in the view. createInstance supplies the URL that
 * onActivityCreated reads.
 */
package net.dorlavia.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

import net.dorlavia.util.Profiler;

public class WebViewFragment2 extends WebViewFragment {

    public static final String ARGUMENT_KEY_URL = "url";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.v("WebViewFragment2", "onActivityCreated");
        getWebView().getSettings().setJavaScriptEnabled(true);

        // Installs the nested WebViewClient rather than the platform one, so link clicks go
        // through shouldOverrideUrlLoading.
        getWebView().setWebViewClient(new WebViewClient());
        // Reads the URL stored by createInstance under ARGUMENT_KEY_URL.
        getWebView().loadUrl(getArguments().getString(ARGUMENT_KEY_URL));

    }

    /**
     * Puts the URL in the arguments bundle, which the framework keeps when it recreates the
     * fragment, so the same page loads again after, for example, a rotation.
     */
    public static WebViewFragment2 createInstance(String url) {
        WebViewFragment2 fragment = new WebViewFragment2();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_KEY_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean isInternalUrl(String url) {
        // Plain substring match, so "cutoutcam" anywhere in the URL counts, including its query
        // string.
        return url.contains("cutoutcam");
    }

    /**
     * Loads the URL in this fragment's view and starts a Profiler timing; it always returns false.
     */
    private boolean loadUrl(String url) {
        getWebView().loadUrl(url);
        Profiler.start("start loading url " + url);
        return false;
    }

    public class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // Returning true stops the WebView's own navigation; URLs meant for the view are
            // loaded explicitly through loadUrl instead.
            boolean result = true;
            
            Profiler.measure("shouldOverrideUrlLoading url: " + url);
            
            if (url.startsWith("http:") || url.startsWith("https:")) {

                // internal pages stay in the web view, external ones open in the browser
                if (isInternalUrl(url)) {
                    loadUrl(url);
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            } else if (url.startsWith("mailto:")) {
                // Splitting on ':' keeps the address after "mailto:", so "mailto:a@b" gives "a@b".
                // Anything after a further colon, and a query such as "?subject=Hi", is dropped.
                String[] emailArray = url.split(":");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailArray[1].split("\\?")[0] });

                getActivity().startActivity(emailIntent);
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL puts the number in the dialer without placing the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (loadUrl(url)) {
                result = false;
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            url.replaceAll("/$", "");
            
            Profiler.measure("onPageFinished");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
}
