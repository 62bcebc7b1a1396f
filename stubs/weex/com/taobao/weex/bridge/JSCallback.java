// Stand-in for the Weex runtime, a host program that no registry serves: hands a result back to JS.
package com.taobao.weex.bridge;

/**
 * Lacks Weex's one-shot invoke method.
 */
public interface JSCallback {
	/** Hands the data to JS and keeps the callback for later results. */
	void invokeAndKeepAlive(Object data);
}
