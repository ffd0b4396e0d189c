/*
 * Mirrors the web login page's load progress in the owning fragment's progress bar.
 */
package com.selledor.commondisk;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class LoginChromeClient extends WebChromeClient {
        // 获取加载进度
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

           // The bar is shown on every update and hidden once progress reaches 100, so it
           // reappears for each new page load.
           owner.progressBar.setProgress(newProgress);
           owner.progressBar.setVisibility(View.VISIBLE);
           if(newProgress==100){
                owner.progressBar.setVisibility(View.GONE);
            }
           
        }
		final WebLoginFragment owner;
		LoginChromeClient(WebLoginFragment owner) {
			this.owner = owner;
		}

    }
