package de.pelroto.utils;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BinaryTimeHelpers {

    /** Select the String with the correct time format depending on the 24h/12h setting,
     * draw/not draw seconds settings and ambient mode
     */
    public static String selectCorrectTimeFormat(Settings settings, boolean is24hourFormat, boolean isInAmbientMode, Date now) {
        String decimalTime;
        if (!isInAmbientMode) {
            if (settings.drawSeconds) {
                // seconds
                if (is24hourFormat) {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat24);
                    decimalTime = format.format(now);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat12);
                    decimalTime = format.format(now);
                }
            } else {
                // no seconds
                if (is24hourFormat) {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat24NoSeconds);
                    decimalTime = format.format(now);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat12NoSeconds);
                    decimalTime = format.format(now);
                }
            }
        } else {
            // Ambient mode
            if (settings.drawSeconds) {
                // seconds
                if (is24hourFormat) {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat24Ambient);
                    decimalTime = format.format(now);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat12Ambient);
                    decimalTime = format.format(now);
                }
            } else {
                // no seconds
                if (is24hourFormat) {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat24AmbientNoSeconds);
                    decimalTime = format.format(now);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(settings.decimalTimeFormat12AmbientNoSeconds);
                    decimalTime = format.format(now);
                }
            }
        }
        return decimalTime;
    }

    /** This method receives a Time object and converts each decimal digit of it
     * to a 4-char binary String, one String per column: H|H:M|M(:S|S)
     * The seconds columns are only added when seconds are drawn and not in ambient mode
     */
    public static String[] getBinaryDigits(Settings settings, boolean is24HourFormat, boolean isInAmbientMode, Time time) {
        int hourNumber = time.hour;
        // on a 12h clock we must transform our hour to match the 12h without pm/am marker
        if (!is24HourFormat && time.hour > 12) {
            hourNumber -= 12;
        } else if (!is24HourFormat && time.hour == 0) {
            // midnight to one o'clock is 12 on a 12h clock
            hourNumber = 12;
        }

        // The array length decides how many columns the caller gets: 6 with seconds, 4 without.
        // Ambient mode always gives 4, even when drawSeconds is set.
        String[] columnStrings;
        if (settings.drawSeconds && !isInAmbientMode) {
            columnStrings = new String[6];
        } else {
            columnStrings = new String[4];
        }
        // This time Strings just have to be parsed to the numbers in binary
        if (hourNumber < 10) {
            columnStrings[0] = "0000";
            columnStrings[1] = digitToBinary(hourNumber);
        } else {
            // hourNumber is at most 23 here, so the decimal string always has exactly two
            // characters.
            columnStrings[0] = digitToBinary(String.valueOf(hourNumber).substring(0, 1));
            columnStrings[1] = digitToBinary(String.valueOf(hourNumber).substring(1, 2));
        }

        if (time.minute < 10) {
            columnStrings[2] = "0000";
            columnStrings[3] = digitToBinary(time.minute);
        } else {
            columnStrings[2] = digitToBinary(String.valueOf(time.minute).substring(0, 1));
            columnStrings[3] = digitToBinary(String.valueOf(time.minute).substring(1, 2));
        }

        // This must use the same condition as the array sizing above, or index 4 and 5 would be
        // written into a 4-element array.
        if (settings.drawSeconds && !isInAmbientMode) {
            if (time.second < 10) {
                columnStrings[4] = "0000";
                columnStrings[5] = digitToBinary(time.second);
            } else {
                columnStrings[4] = digitToBinary(String.valueOf(time.second).substring(0, 1));
                columnStrings[5] = digitToBinary(String.valueOf(time.second).substring(1, 2));
            }
        }

        return columnStrings;
    }

    // This method will return a zero-padded String of 4 chars representing the digit in binary
    private static String digitToBinary(int digit) {
        // toBinaryString gives no leading zeros, so the value is left-padded to width 4 with
        // spaces and the spaces are then turned into zeros. For example 5 gives "101", then "
        // 101", then "0101". Digits 0 to 9 always fit in 4 bits.
        return String.format("%4s", Integer.toBinaryString(digit)).replace(" ", "0");
    }

    // This method will return a zero-padded String of 4 chars representing the digit in binary
    private static String digitToBinary(String digit) {
        // Parses one decimal character in base 10, then pads it the same way as the int overload.
        // A non-digit character throws NumberFormatException.
        return String.format("%4s", Integer.toBinaryString(Integer.valueOf(digit, 10))).replace(" ", "0");
    }
}
