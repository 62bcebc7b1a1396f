// Stand-in for the Weex runtime, a host program that no registry serves: the page instance, which
// holds the Context that its components draw on.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
	private final Context mContext;

	public WXSDKInstance(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
