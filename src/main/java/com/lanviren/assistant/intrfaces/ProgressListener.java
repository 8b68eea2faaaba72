/*
 * Callback that receives progress reported as an integer percent value.
 */
package com.lanviren.assistant.intrfaces;

public interface ProgressListener {
	public void onProgress(int percent);
}
