/*
 * Reports clicks and long clicks on a view, together with its position.
 */
package com.lanviren.assistant.intrfaces;

import android.view.View;

public interface OnTouchActionInterface {
	public void OnClick(View view, int position);
	public void OnLongClick(View view, int position);
}
