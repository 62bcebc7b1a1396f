// Stand-in for the Weex runtime, a host program that no registry serves: the base of a component,
// which builds its view on the instance's Context and receives the Activity's events.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent<T extends View> {
	private final WXSDKInstance mInstance;
	private T mHost;

	/**
	 * Parent and component data are dropped here, while Weex's base component keeps them.
	 */
	public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
		mInstance = instance;
	}

	protected abstract T initComponentHostView(@NonNull Context context);

	/** The host calls this once to build the component's view, then puts getHostView() on screen. */
	public void createView() {
		mHost = initComponentHostView(mInstance.getContext());
	}

	public T getHostView() {
		return mHost;
	}

	public void onActivityResume() {
	}

	public void onActivityStop() {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
