/*
 * Inflates the actions layout and enables JavaScript on its WebView, kept in the package-visible
 * webView field; nothing in this class loads a page into it.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import ru.ixsalia.R;

public class ActionsFragment extends Fragment {
	WebView webView;

	/**
	 * Only passes the call on to the superclass.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_actions, container,
				false);

		webView = (WebView) view.findViewById(R.id.wvActions);
		webView.getSettings().setJavaScriptEnabled(true);

		return view;
	}
}
