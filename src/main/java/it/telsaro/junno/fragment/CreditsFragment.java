/*
 * Shows a credits screen by reading an HTML page bundled in the app's assets, swapping a marker
 * for the installed version name and rendering the result in a WebView. onCreateView sets the
 * context and activity fields that both resume callbacks later use, so they depend on it having
 * run first. Each of these steps sets the action bar menu type and the activity option menu to 0.
 */
package it.telsaro.junno.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.telsaro.junno.R;
import it.telsaro.junno.activity.BaseActivity;
import it.telsaro.junno.analytics.AnalyticsCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class CreditsFragment extends BaseFragment {

    BaseActivity mBaseActivity;
    Context mContext;
    WebView mWebView;

    public static CreditsFragment newInstance(Context context) {
        CreditsFragment f = new CreditsFragment();
        // The title is set on the new fragment before it is attached, using the caller's context
        // to resolve the string.
        f.getFragmentActionBar().setTitle(context.getString(R.string.lbl_credits));
        return f;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.credits, null);
        // The application context is stored, and only when no context was stored earlier, so a
        // value kept from an earlier view creation is reused.
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }
        AnalyticsCore.trackCredits(mContext);
        mBaseActivity = (BaseActivity) getActivity();
        mBaseActivity.setOptionMenu(0);
        getFragmentActionBar().setMenuType(0);

        // Find the WebView by its resource id.
        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // setLayerType only exists from API 11, which is why the call is guarded and the NewApi
        // lint check is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        StringBuilder buf = new StringBuilder();
        Charset charset = Charset.forName("UTF-8");
        InputStream html;
        try {
            html = mContext.getAssets().open("credits.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(html, charset));
            String str;
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String data = buf.toString();
        try {
            // Put the app version name in place of the "#1#" marker
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            data = data.replace("#1#", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        final String mimeType = "text/html";
        final String encoding = "utf-8";
        // The asset base URL lets relative links and images in the page resolve against files in
        // the assets folder.
        mWebView.loadDataWithBaseURL("file:///android_asset/", data, mimeType, encoding, null);
        return view;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        getFragmentActionBar().setMenuType(0);
        mBaseActivity.setOptionMenu(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onFragmentResume, this also restores the title from the string resource each time
        // the fragment resumes.
        getFragmentActionBar().setTitle(mContext.getString(R.string.lbl_credits));
        getFragmentActionBar().setMenuType(0);
        mBaseActivity.setOptionMenu(0);
    }

}
