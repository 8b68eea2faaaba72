/*
 * Declares conversion of a string into traditional characters, returning the result.
 */
package com.lanviren.assistant.intrfaces;

public interface CharacterSetConversionProvider {
    public String convertToTraditional(String s);
}
