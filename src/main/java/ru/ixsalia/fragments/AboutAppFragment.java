/*
 * Shows a web page in a WebView whose address comes from the "url" argument set by getInstance,
 * with JavaScript on; without arguments it shows only a short toast. Links tapped inside the page
 * load in the same WebView, and MyUrl keeps the address of the last page loaded.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ru.ixsalia.R;

public class AboutAppFragment extends Fragment {
	private WebView mWebview;
	private String MyUrl;

	/**
	 * Builds the fragment with its address in the arguments bundle, which onCreateView reads back
	 * under the same "url" key.
	 */
	public static AboutAppFragment getInstance(String url) {
		AboutAppFragment fragment = new AboutAppFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View page = inflater.inflate(R.layout.fragment_about_app, null);
		mWebview = (WebView) page.findViewById(R.id.wvAboutApp);
		if (getArguments() != null) {

			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.setWebViewClient(new MyWebViewClient());
			String url = getArguments().getString("url");
			MyUrl = url;
			mWebview.loadUrl(url);

		} else {
			Toast.makeText(getActivity(), "Ошибка", Toast.LENGTH_SHORT).show();
		}
		return page;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			MyUrl = url;
			view.loadUrl(url);
			return true;
		}
	}
}
