package utils;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Locale;

/**
 * Formats chart values the way the screens show numbers: two decimals, German decimal comma.
 */
public class YAxisValueFormatter extends ValueFormatter {

    /**
     * Returns the value with two decimals in Locale.GERMANY, e.g. 1013.25f gives "1013,25".
     */
    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.GERMANY, "%.2f", value);
    }
}
