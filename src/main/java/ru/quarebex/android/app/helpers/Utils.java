/*
 * General helpers: a random integer in an inclusive range, lenient number parsing that falls back
 * to 0, and two-decimal formatting.
 */
package ru.quarebex.android.app.helpers;

import java.util.Locale;
import java.util.Random;

public class Utils {

    /**
     * Created on first use and then reused by every later call.
     */
    private static Random random;

    public static int getRandomInt(int minimum, int maximum) {
        if (random == null)
            random = new Random();

        // Both bounds are included, for example (1, 6) gives nextInt(6) + 1, which is 1 to 6. A
        // maximum below the minimum makes the bound non-positive, and nextInt throws.
        return random.nextInt(maximum - minimum + 1) + minimum;
    }

    public static double tryParseDouble(String text) {
        try {
            // A comma decimal separator is accepted: "3,5" becomes "3.5", which parses to 3.5.
            // Null or unparseable text returns 0.
            if (text != null && text.contains(",")) {
                text = text.replace(",", ".");
            }

            return Double.parseDouble(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int tryParseInt(String text) {
        try {
            // Here a comma also becomes a dot, so "3,5" turns into "3.5". Integer.parseInt rejects
            // that, and the result is 0.
            if (text != null && text.contains(",")) {
                text = text.replace(",", ".");
            }
            return Integer.parseInt(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String formatDecimalNumber(double value, boolean clearEnd0) {
        // Locale.US keeps a dot as the separator whatever the device locale is.
        String formatted = String.format(Locale.US, "%.2f", value);

        // Only an exact ".00" ending is stripped: 2.0 gives "2", while 2.5 stays "2.50".
        if (clearEnd0 && formatted.endsWith(".00")) {
            formatted = formatted.replace(".00", "");
        }

        return formatted;
    }
}
