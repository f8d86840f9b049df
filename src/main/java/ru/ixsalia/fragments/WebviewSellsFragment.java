/*
 * Shows a web page in a WebView, with the address and action bar title given as arguments by
 * getInstance. The title is set when the view is created and cleared on pause. Links followed
 * inside the page load in the same WebView, and MyUrl keeps the address last loaded.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ru.ixsalia.R;

public class WebviewSellsFragment extends Fragment {

    private WebView mWebview;
    private String MyUrl;

    /**
     * Packs "url" and "title" into the arguments that onCreateView reads.
     */
    public static WebviewSellsFragment getInstance(String url, String title) {
        WebviewSellsFragment fragment = new WebviewSellsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onPause() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("");
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview_sells, null);
        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        activity.getSupportActionBar().setTitle(getArguments().getString("title", ""));

        mWebview = v.findViewById(R.id.wvSells);
        if (getArguments() != null) {
            mWebview.getSettings().setJavaScriptEnabled(true);
            mWebview.setWebViewClient(new MyWebViewClient());

            MyUrl = getArguments().getString("url");
            mWebview.loadUrl(MyUrl);
        } else {
            Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
        }

        return v;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView, and MyUrl tracks the current page.
            MyUrl = url;
            view.loadUrl(url);
            return true;
        }
    }
}
