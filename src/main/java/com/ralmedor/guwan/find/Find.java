/*
 * Hosts a WebView fragment that loads the auction list page from Config.server, sending
 * Config.WenWan in a WenWan request header. onCreateView only inflates the layout. refresh must
 * run after that, because getView() is null until then. It hides the title, configures the
 * WebView, starts the load, keeps link navigation inside the same WebView and maps the back key to
 * web history.
 */
package com.ralmedor.guwan.find;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralmedor.guwan.R;
import com.ralmedor.guwan.base.FragmentBase;
import com.ralmedor.guwan.tool.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * 发现
 **/
public class Find extends FragmentBase{

	/**
	 * Stays null until refresh runs; the key listener reads it on every key event.
	 */
	private WebView webView = null;	
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.web, container, false);
    }

	@SuppressLint("JavascriptInterface")
	public void refresh() {
		//隐藏标题
		this.getView().findViewById(R.id.layout_title).setVisibility(View.GONE);
		final ProgressBar loading=(ProgressBar)this.getView().findViewById(R.id.loading);
		webView = (WebView) this.getView().findViewById(R.id.wv_web);
		//一些基础设置
		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setUseWideViewPort(true);
		wSet.setLoadWithOverviewMode(true);
		wSet.setSupportZoom(true); 
		wSet.setBuiltInZoomControls(true);
		wSet.setDisplayZoomControls(false);
		wSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
		wSet.setAllowFileAccess(true); // 设置可以访问文件
		wSet.setJavaScriptCanOpenWindowsAutomatically(true); // 设置支持javas脚本新开窗口
		wSet.setLoadsImagesAutomatically(true); // 支持自动加载图片
		wSet.setDefaultTextEncodingName("utf-8");// 设置编码格式
		// This replaces the cache-else-network mode set above, so pages load with the default
		// cache rules.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("WenWan",Config.WenWan);
		// The extra header goes only with this first load; links followed through
		// shouldOverrideUrlLoading use plain loadUrl(url).
		webView.loadUrl(Config.server + "/wenwan/auction/lis",extraHeaders);
		webView.setWebViewClient(new WebViewClient(){  
		   @Override  
		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
			   loading.setVisibility(View.VISIBLE);
		   }
	
		   @Override  
		   public void onPageFinished(WebView view, String url) {
		       loading.setVisibility(View.GONE);
		   }
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Loads every navigated link inside this WebView and returns true so the system
		        // does not hand it elsewhere.
		        view.loadUrl(url);
		        return true;
		   }
		}); 
		webView.setOnKeyListener(new View.OnKeyListener() { 
			 @Override
	         public boolean onKey(View v, int keyCode, KeyEvent event) {
	             // Back is consumed only on key-up and only when the WebView has history.
	             // Key-down, other keys, and back with no history return false and go on to normal
	             // handling.
	             if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	                 if (event.getAction() == KeyEvent.ACTION_UP) {
	                     webView.goBack();
	                     return true;
	                 }
	             }
	             return false;
	         }
		});
	}
}
