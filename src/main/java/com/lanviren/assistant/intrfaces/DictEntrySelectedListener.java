/*
 * Callback that receives a selected DictEntry through onDictEntrySelected.
 */
package com.lanviren.assistant.intrfaces;

import com.lanviren.assistant.data.DictEntry;

public interface DictEntrySelectedListener {
    public void onDictEntrySelected(DictEntry entry);
}
