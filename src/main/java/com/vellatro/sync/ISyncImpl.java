/*
 * Declares the single entry point that runs one sync pass.
 */
package com.vellatro.sync;

public interface ISyncImpl {
	void onPerformSync() throws Exception;
}
