package ru.quarebex.android.app.helpers;

/**
 * The java.lang.String class helper
 */
public class string {

    public final static String empty = "";

    /**
     * Indicates whether the specified string is null or an empty string ("").
     *
     * @param str The string to test.
     * @return true if the value parameter is null or an empty string (""); otherwise, false.
     */
    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only strings are not empty here.
        return str == null || str.equals(empty);
    }

    /**
     * Formats given string by erasing all non-numerical characters except dot separator
     *
     * @param str The string to format.
     * @return Formatted string without non-numeric characters
     */
    public static String removeNonNumericChars(String str) {
        // filter not allowed chars
        if (string.isNullOrEmpty(str)) {
            return str;
        }

        // leave only digits and punctuation
        str = str.replaceAll("[^0-9.]", "");

        return str;
    }
}
