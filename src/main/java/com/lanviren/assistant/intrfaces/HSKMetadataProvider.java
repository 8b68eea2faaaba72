/*
 * Looks up an integer HSK level for a word given its string id.
 */
package com.lanviren.assistant.intrfaces;

public interface HSKMetadataProvider {
    public int getHskLevel(String wordId);
}
