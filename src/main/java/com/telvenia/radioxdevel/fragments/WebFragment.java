package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;

/**
 * Web fragment implementation
 * shows a simple webview
 */
public class WebFragment extends Fragment {
    /**
     * Argument keys: param1 holds the page url and param2 the optional title.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
	/**
	 * stores the page url
	 */
    private String url;
	/**
	 * stores the optional title
	 */
	private String title;
	/**
	 * stores the playback controller
	 */
	private PlaybackController listener;
	/**
	 * stores the root view
	 */
    View rootView;
	/**
	 * Webview to load the page
	 */
    WebView webView;

	/**
	 * Constructor
	 *
	 */
    public WebFragment() {
	}

	/**
	 * Creates and sets the new fragment
	 *
	 * @param url page url
	 * @param title optional title
	 * @return new WebFragment
	 */
	public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        args.putString(ARG_PARAM2, title);
        // Stores the arguments, which are read back into the fields in onCreate.
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Focus is requested after loading so the web view takes key input.
	 */
	private void loadPage(String url){
        webView.loadUrl(url);
        webView.requestFocus();
    }

	/**
	 * Creates the fragment from the given url
	 *
	 * @param url url for the ebview
	 * @return WebFragment
	 */
    public static WebFragment newInstanceWithUrl(String url){
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        // Only the url is set, so title stays null and onResume leaves the activity title unchanged.
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * initialize back button and title
	 */
	@Override
    public void onResume() {
        super.onResume();

        // show back button
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

        if(title != null) {
            ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(title);
        }
    }

	/**
	 * sets the plyaback controller
	 *
	 * @param context context instance
	 */
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            // The host must implement PlaybackController; any other host fails fast at attach.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

	/**
	 * initialize the url parameter
	 *
	 * @param savedInstanceState method parameter
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and onCreateView then passes a null url to
        // loadPage.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
            title = getArguments().getString(ARG_PARAM2);
        }
    }

	/**
	 * inflate the view add the listener to the views, load the page and return the created view
	 *
	 * @param inflater inflater
	 * @param container container
	 * @param savedInstanceState method parameter
	 * @return root view
	 */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        this.webView = rootView.findViewById(R.id.myWebView);
        // JavaScript and file access are enabled for every page this fragment loads.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this web view instead of being handed to
                // another app.
                view.loadUrl(url);
                return true;
            }
        });

        // url must already be set by onCreate, which runs before onCreateView.
        loadPage(url);
        return rootView;
    }

	/**
	 * change the back button visibilty for other fragments
	 */
	@Override
    public void onPause() {
        super.onPause();
        // hide back button
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

	@Override
    public void onDetach() {
        super.onDetach();

    }

}
