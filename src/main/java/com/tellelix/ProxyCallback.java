/*
 * Declares one callback method, cb, that takes no arguments and returns nothing.
 */
package com.tellelix;

public interface ProxyCallback {
	void cb();
}
