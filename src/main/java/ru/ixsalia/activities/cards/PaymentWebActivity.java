/*
 * Shows a payment page in a WebView and reports its outcome to the calling activity. Callers build
 * the intent through getCallingIntent with a title and a start URL. onCreate sets up the toolbar
 * and the WebView and loads that URL. The WebViewClient inspects each navigation. When the page
 * heads for the success or failure address, the activity sets RESULT_OK or RESULT_CANCELED with
 * that address's query parameters and finishes. While any page loads, a progress bar takes the
 * WebView's place.
 */
package ru.ixsalia.activities.cards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import ru.ixsalia.R;
import ru.ixsalia.activities.BaseActivity;

public class PaymentWebActivity extends BaseActivity {

    ProgressBar pbLoading;
    WebView wvPayment;
    private Toolbar toolbar;
    /**
     * The result addresses are compared by scheme, host, port and path prefix through
     * matchesResultUrl, not as whole strings.
     */
    public static final String SUCCESS_URL = "http://cabservice.example/success";
    public static final String FAILURE_URL = "http://cabservice.example/failure";

    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Extra key for the HashMap of query parameter names to values attached to the result intent.
     */
    public static final String PAYMENT_RESULT = "PAYMENT_RESULT";

    /**
     * The title goes to the toolbar and the URL is the first page loaded.
     */
    public static Intent getCallingIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, PaymentWebActivity.class);

        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        toolbar = findViewById(R.id.toolbarMain);
        setupToolBar(toolbar);

        wvPayment = findViewById(R.id.wvPayment);
        pbLoading = findViewById(R.id.pbPaymentLoading);

        setupWebView(wvPayment);

        wvPayment.loadUrl(getIntent().getStringExtra(KEY_URL));
    }

    private void setupToolBar(Toolbar toolbar) {
        // The navigation icon and the home menu item both route to onBackPressed.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra(KEY_TITLE));
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(WebView wvMain) {
        WebViewClient webViewClient = new WebViewClient() {

            @TargetApi(21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Evaluates as (SDK at least 21 and handleUrl) or super. The String overload below
                // covers navigations this one does not receive.
                return Build.VERSION.SDK_INT >= 21 && handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            // Returning true stops the WebView from loading the result address, so that page
            // itself is never displayed.
            private boolean handleUrl(String url) {
                if (isSuccess(url)) {
                    setResult(Activity.RESULT_OK, collectQueryParams(url));
                    finish();
                    return true;
                } else if (isFailure(url)) {
                    setResult(Activity.RESULT_CANCELED, collectQueryParams(url));
                    finish();
                    return true;
                }

                return false;
            }

            // getQueryParameter returns only the first value of a name. For example, the path
            // /success with query orderId=5&status=ok&status=x yields {orderId=5, status=ok}. The
            // HashMap is stored as a Serializable extra.
            private Intent collectQueryParams(String url) {
                Uri uri = Uri.parse(url);
                HashMap<String, String> queryParams = new HashMap<>();
                for (String queryParamName : uri.getQueryParameterNames()) {
                    queryParams.put(queryParamName, uri.getQueryParameter(queryParamName));
                }

                Intent result = new Intent();
                result.putExtra(PAYMENT_RESULT, queryParams);

                return result;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Fires for every page start, including redirects, so the WebView hides each time
                // a new page begins.
                setLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setLoading(false);
            }
        };
        wvMain.setWebViewClient(webViewClient);

        // The SuppressLint annotation on this method covers the JavaScript warning for the next
        // line.
        WebSettings settings = wvMain.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setAllowContentAccess(true);
        wvMain.setHorizontalScrollBarEnabled(false);

        wvMain.setWebChromeClient(new WebChromeClient());
    }

    private boolean isSuccess(String url) {
        return matchesResultUrl(url, SUCCESS_URL);
    }

    private boolean isFailure(String url) {
        return matchesResultUrl(url, FAILURE_URL);
    }

    private static boolean matchesResultUrl(String url, String expected) {
        // Null or empty URLs never match either result address.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri target = Uri.parse(expected);
        String path = uri.getPath();
        String targetPath = target.getPath();
        // getPort returns -1 when no port is written, so an explicit default port such as :80 does
        // not match a constant without one. Paths match exactly or as sub-paths: /success and
        // /success/done match, /successful does not, and the query is ignored. A relative URL has
        // a null scheme, and equalsIgnoreCase(null) is false.
        return target.getScheme().equalsIgnoreCase(uri.getScheme())
                && target.getHost().equalsIgnoreCase(uri.getHost())
                && target.getPort() == uri.getPort()
                && path != null
                && (path.equals(targetPath) || path.startsWith(targetPath + "/"));
    }

    private void setLoading(boolean isLoading) {
        // The WebView and the progress bar always take opposite visibility.
        wvPayment.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        pbLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back. Leaving before either result address is reached sets no
        // result, so the caller gets RESULT_CANCELED with no data.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
