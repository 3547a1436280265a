/*
 * Builds a one-element InputFilter array whose filter removes every code point in the Unicode
 * other-symbol or surrogate category from inserted text, and keeps letters, digits, spaces and
 * punctuation.
 */
package com.cyravex.textchanger;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for the message box: drops emoji from what is typed or pasted, as the board cannot
 * show them.
 */
public class EmojiFilter {

    public static InputFilter[] getFilter() {
        InputFilter emojiFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; ) {
                    int codePoint = Character.codePointAt(source, i);
                    // Stepping by charCount moves over both halves of a surrogate pair, so a
                    // supplementary emoji is tested as one code point.
                    i += Character.charCount(codePoint);
                    int type = Character.getType(codePoint);
                    // Emoji are symbols such as U+2764, or pairs of surrogates such as U+1F600
                    if (type != Character.OTHER_SYMBOL && type != Character.SURROGATE) {
                        kept.appendCodePoint(codePoint);
                    }
                }
                return kept.length() == end - start ? null : kept;   // null keeps the text as it is
            }
        };
        return new InputFilter[]{emojiFilter};
    }
}
