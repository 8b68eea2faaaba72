/*
 * Two callbacks receiving a position and its GridOption: one on selection, one on progress
 * deletion.
 */
package com.lanviren.assistant.intrfaces;

import com.lanviren.assistant.data.GridOption;

public interface OnOptionSelectedListener {
	public void onOptionSelected(int position, GridOption option);
	public void onDeleteProgress(int position, GridOption option);
}
