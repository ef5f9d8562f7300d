/*
 * Callback contract that hands an HTTP response, as a string, to its implementer.
 */
package com.renreno.ezmobileutil;

public interface EZMaxHttpCallbackUtil {
	public void execute(String httpAsyncResponse);
}
