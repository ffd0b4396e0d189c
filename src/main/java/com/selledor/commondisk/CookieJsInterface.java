/*
 * Receives form values pushed from the login page's script and keeps them on the owning
 * WebLoginFragment whenever a username is present.
 */
package com.selledor.commondisk;

class CookieJsInterface {
	final WebLoginFragment owner;
	CookieJsInterface(WebLoginFragment owner) {
		this.owner = owner;
	}

		public void html(String content) {
		}

		@android.webkit.JavascriptInterface
		public void show(String username, String password) {
			if (username != null && username.length() > 0){ 
				owner.username=username;
				owner.password=password;
			}
		}
	}
