// Stand-in for the Weex runtime, a host program that no registry serves: the data a component is
// created with, of which the component reads nothing.
package com.taobao.weex.ui.action;

/**
 * Holds nothing, unlike Weex's, which carries the component's ref, styles and attributes.
 */
public class BasicComponentData {
}
