/*
 * Holds the watch face's appearance settings as one process-wide object. The private constructor
 * reads each stored value from the default SharedPreferences, falling back to the defaults
 * declared here, then builds Paint objects and time-format patterns from those values. getInstance
 * creates the object on first use and, on every call, refreshes the background image path from the
 * given context. Other code reads and changes the public fields directly, for example
 * BinaryTimeHelpers reads drawSeconds and the decimalTimeFormat patterns, and saveSettings writes
 * the user-editable subset back under the same keys the constructor reads.
 */
package de.pelroto.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

public class Settings {
    // This class stores all the settings throughout the App with fallback to default values (which can be found here)

    static final int DEFAULT_TIME_TEXT_SIZE = 16;
    /**
     * Dot size and margins are plain ints read back unchanged from preferences; nothing here
     * checks their range.
     */
    static final int DEFAULT_DOT_SIZE = 20;
    static final int DEFAULT_DOT_MARGIN = 10;
    static final int DEFAULT_BLOCK_MARGIN = 0;
    /**
     * The pattern "yyy" is passed to the formatter as written.
     */
    static final String DEFAULT_DATE_FORMAT = "dd.MM.yyy";
    static final boolean DEFAULT_DRAW_UNUSED_DOTS = false;
    static final boolean DEFAULT_DRAW_SECONDS_DOTS = true;
    static final boolean DEFAULT_DRAW_DECIMAL_TIME = true;
    static final boolean DEFAULT_DRAW_DECIMAL_DATE = true;
    static final boolean DEFAULT_DRAW_BATTERY_INDICATOR = true;
    static final boolean DEFAULT_DRAW_SHADOW = false;
    static final int DEFAULT_COLOR_BACKGROUND = Color.BLACK;
    /**
     * Color.argb packs alpha, red, green and blue into one int, which is the form stored under the
     * COLOR_ keys and passed to Paint.setColor.
     */
    static final int DEFAULT_COLOR_DOTS_ON = Color.argb(255, 87, 188, 235);
    static final int DEFAULT_COLOR_DOTS_OFF = Color.argb(255, 39, 64, 75);
    static final int DEFAULT_COLOR_DECIMAL_TIME_TEXT = Color.argb(255, 150, 150, 150);
    static final int DEFAULT_COLOR_BATTERY = Color.rgb(255, 255, 255);
    static final int DEFAULT_COLOR_SHADOW = Color.rgb(150, 150, 150);
    /**
     * Stored under BACKGROUND_ALPHA and persisted by saveSettings; no Paint in this class uses it.
     */
    static final int DEFAULT_BACKGROUND_ALPHA = 125;

    // Settings are stored globally
    private static Settings settings;

    /**
     * The first call constructs the object and loads preferences; later calls return the same
     * object without rereading preferences, so values changed through another path only show up
     * here if a field is set directly.
     */
    public static Settings getInstance(Context context){
        if (settings == null){
            settings = new Settings(context);
        }
        // Runs on every call, not just the first, so backgroundImagePath always comes from the
        // most recently passed context.
        settings.instantiate(context);
        return settings;
    }

    // The SharedPreferences make the settings permanent
    SharedPreferences prefs;
    /**
     * The editor is obtained once in the constructor and reused by every saveSettings call.
     */
    SharedPreferences.Editor editor;

    // The current settings, loaded when the app starts or changed later on

    public int dotSize;
    public int dotMargin;
    public int hourMinuteSecondMargin;
    public int textSize;
    public int batteryTextSize;
    public boolean drawUselessDots;
    public boolean drawSeconds;
    public boolean drawDecimalTime;
    public boolean drawDecimalDate;
    public boolean drawBatteryIndicator;
    public boolean drawShadow;

    /**
     * The ambient flags are stored under their own keys but default to the same values as their
     * interactive counterparts.
     */
    public boolean drawUselessDotsAmbient;
    public boolean drawSecondsAmbient;
    public boolean drawDecimalTimeAmbient;
    public boolean drawDecimalDateAmbient;
    public boolean drawBatteryIndicatorAmbient;
    public boolean drawShadowAmbient;

    public int colorBackground;
    public int colorDotsOn;
    public int colorDotsOff;
    public int colorDecimalText;
    public int colorBattery;
    public int colorShadow;
    public String decimalDateFormat;

    /**
     * The ambient colors are hard-coded in the constructor and never read from or written to
     * preferences.
     */
    public int colorBackgroundAmbient;
    public int colorDotsOnAmbient;
    public int colorDotsOffAmbient;
    public int colorDecimalTextAmbient;
    public int colorBatteryAmbient;

    public int backgroundAlpha;

    public String backgroundImagePath;

    // The following settings will be calculated at startup

    public Paint dotOffPaint;
    public Paint dotOnPaint;
    public Paint backgroundPaint;
    public Paint textPaint;
    public Paint batteryTextPaint;
    public Paint batterySymbolPaint;
    public Paint batterySymbolOutlinePaint;
    public Paint shadowPaint;
    public Paint dotOffPaintAmbient;
    public Paint dotOnPaintAmbient;
    public Paint blackPaint;
    public Paint backgroundPaintAmbient;
    public Paint textPaintAmbient;
    public Paint batteryTextAmbientPaint;
    public Paint batterySymbolAmbientPaint;
    public Paint batterySymbolOutlineAmbientPaint;
    /**
     * Not assigned in this class, so it stays null until other code sets it.
     */
    public Bitmap backgroundImagePhone;

    public String decimalTimeFormat24Ambient;
    public String decimalTimeFormat24AmbientNoSeconds;
    public String decimalTimeFormat12Ambient;
    public String decimalTimeFormat12AmbientNoSeconds;

    public String decimalTimeFormat24;
    public String decimalTimeFormat24NoSeconds;
    public String decimalTimeFormat12;
    public String decimalTimeFormat12NoSeconds;

    public boolean imageLoaded;
    public boolean ambientModePreview;

    public int batterySymbolWidth;
    public int batterySymbolHeight;

    /**
     * Private so that getInstance is the only way to build the object; all preference reads happen
     * here, once per process.
     */
    private Settings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Filling the settings with the saved setting
        dotSize = prefs.getInt("DOT_SIZE", DEFAULT_DOT_SIZE);
        dotMargin = prefs.getInt("DOT_MARGIN", DEFAULT_DOT_MARGIN);
        hourMinuteSecondMargin = prefs.getInt("BLOCK_MARGIN", DEFAULT_BLOCK_MARGIN);
        textSize = prefs.getInt("TIME_TEXT_SIZE", DEFAULT_TIME_TEXT_SIZE);
        // Fixed at 12 and not persisted; all four battery paints take their text size from it.
        batteryTextSize = 12;
        drawUselessDots = prefs.getBoolean("DRAW_UNUSED_DOTS", DEFAULT_DRAW_UNUSED_DOTS);
        drawSeconds = prefs.getBoolean("DRAW_SECONDS_DOTS", DEFAULT_DRAW_SECONDS_DOTS);
        drawDecimalTime = prefs.getBoolean("DRAW_DECIMAL_TIME", DEFAULT_DRAW_DECIMAL_TIME);
        drawDecimalDate = prefs.getBoolean("DRAW_DECIMAL_DATE", DEFAULT_DRAW_DECIMAL_DATE);
        drawBatteryIndicator = prefs.getBoolean("DRAW_BATTERY_INDICATOR", DEFAULT_DRAW_BATTERY_INDICATOR);
        drawShadow = prefs.getBoolean("DRAW_SHADOW", DEFAULT_DRAW_SHADOW);
        drawUselessDotsAmbient = prefs.getBoolean("DRAW_UNUSED_DOTS_AMBIENT", DEFAULT_DRAW_UNUSED_DOTS);
        drawSecondsAmbient = prefs.getBoolean("DRAW_SECONDS_DOTS_AMBIENT", DEFAULT_DRAW_SECONDS_DOTS);
        drawDecimalTimeAmbient = prefs.getBoolean("DRAW_DECIMAL_TIME_AMBIENT", DEFAULT_DRAW_DECIMAL_TIME);
        drawDecimalDateAmbient = prefs.getBoolean("DRAW_DECIMAL_DATE_AMBIENT", DEFAULT_DRAW_DECIMAL_DATE);
        drawBatteryIndicatorAmbient = prefs.getBoolean("DRAW_BATTERY_INDICATOR_AMBIENT", DEFAULT_DRAW_BATTERY_INDICATOR);
        drawShadowAmbient = prefs.getBoolean("DRAW_SHADOW_AMBIENT", DEFAULT_DRAW_SHADOW);
        colorBackground = prefs.getInt("COLOR_BACKGROUND", DEFAULT_COLOR_BACKGROUND);
        colorDotsOn = prefs.getInt("COLOR_DOTS_ON", DEFAULT_COLOR_DOTS_ON);
        colorDotsOff = prefs.getInt("COLOR_DOTS_OFF", DEFAULT_COLOR_DOTS_OFF);
        colorDecimalText = prefs.getInt("COLOR_DECIMAL_TIME_TEXT", DEFAULT_COLOR_DECIMAL_TIME_TEXT);
        colorBattery = prefs.getInt("COLOR_BATTERY", DEFAULT_COLOR_BATTERY);
        colorShadow = prefs.getInt("COLOR_SHADOW", DEFAULT_COLOR_SHADOW);
        // DATE_FORMAT is written back by saveSettings, so the phone's date format survives a
        // restart.
        decimalDateFormat = prefs.getString("DATE_FORMAT", DEFAULT_DATE_FORMAT);
        // Ambient dots on and off share the same white, so dotOffPaintAmbient's STROKE style is
        // what separates them: lit dots are filled (the default Paint style) and unlit dots are
        // drawn as outlines.
        colorBackgroundAmbient = Color.argb(255, 0, 0, 0);
        colorDotsOnAmbient = Color.argb(255, 255, 255, 255);
        colorDotsOffAmbient = Color.argb(255, 255, 255, 255);
        colorDecimalTextAmbient = Color.argb(255, 255, 255, 255);
        colorBatteryAmbient = Color.rgb(255, 255, 255);
        backgroundAlpha = prefs.getInt("BACKGROUND_ALPHA", DEFAULT_BACKGROUND_ALPHA);

        // Calculating the initial Paints
        dotOffPaint = new Paint();
        {
            dotOffPaint.setColor(colorDotsOff);
            dotOffPaint.setAntiAlias(true);
        }
        dotOnPaint = new Paint();
        {
            dotOnPaint.setColor(colorDotsOn);
            dotOnPaint.setAntiAlias(true);
        }
        backgroundPaint = new Paint();
        {
            backgroundPaint.setColor(colorBackground);
            backgroundPaint.setAntiAlias(true);
        }
        textPaint = new Paint();
        {
            textPaint.setColor(colorDecimalText);
            textPaint.setStrokeWidth(6);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize);
        }
        batteryTextPaint = new Paint();
        {
            batteryTextPaint.setColor(colorBattery);
            batteryTextPaint.setAntiAlias(true);
            batteryTextPaint.setTextAlign(Paint.Align.LEFT);
            batteryTextPaint.setTextSize(batteryTextSize);
        }
        batterySymbolPaint = new Paint();
        {
            batterySymbolPaint.setColor(colorBattery);
            batterySymbolPaint.setAntiAlias(true);
            batterySymbolPaint.setTextSize(batteryTextSize);
        }
        batterySymbolOutlinePaint = new Paint();
        {
            batterySymbolOutlinePaint.setColor(colorBattery);
            batterySymbolOutlinePaint.setStrokeWidth(1);
            batterySymbolOutlinePaint.setAntiAlias(true);
            batterySymbolOutlinePaint.setStyle(Paint.Style.STROKE);
            batterySymbolOutlinePaint.setTextSize(batteryTextSize);
        }
        shadowPaint = new Paint();
        {
            shadowPaint.setColor(colorShadow);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        // The ambient paints switch anti-aliasing off, while the matching interactive paints
        // switch it on.
        dotOffPaintAmbient = new Paint();
        {
            dotOffPaintAmbient.setColor(colorDotsOffAmbient);
            dotOffPaintAmbient.setStyle(Paint.Style.STROKE);
            dotOffPaintAmbient.setAntiAlias(false);
        }
        dotOnPaintAmbient = new Paint();
        {
            dotOnPaintAmbient.setColor(colorDotsOnAmbient);
            dotOnPaintAmbient.setAntiAlias(false);
        }
        blackPaint = new Paint();
        {
            blackPaint.setColor(Color.BLACK);
        }
        backgroundPaintAmbient = new Paint();
        {
            backgroundPaintAmbient.setColor(colorBackgroundAmbient);
            backgroundPaintAmbient.setAntiAlias(false);
        }
        textPaintAmbient = new Paint();
        {
            textPaintAmbient.setColor(colorDecimalTextAmbient);
            textPaintAmbient.setAntiAlias(false);
            textPaintAmbient.setTextAlign(Paint.Align.CENTER);
            textPaintAmbient.setTextSize(textSize);
        }
        batteryTextAmbientPaint = new Paint();
        {
            batteryTextAmbientPaint.setColor(colorBatteryAmbient);
            batteryTextAmbientPaint.setAntiAlias(false);
            batteryTextAmbientPaint.setTextAlign(Paint.Align.LEFT);
            batteryTextAmbientPaint.setTextSize(batteryTextSize);
        }
        batterySymbolAmbientPaint = new Paint();
        {
            batterySymbolAmbientPaint.setColor(colorBattery);
            batterySymbolAmbientPaint.setAntiAlias(false);
            batterySymbolAmbientPaint.setTextSize(batteryTextSize);
        }
        batterySymbolOutlineAmbientPaint = new Paint();
        {
            batterySymbolOutlineAmbientPaint.setColor(colorBattery);
            batterySymbolOutlineAmbientPaint.setAntiAlias(false);
            batterySymbolOutlineAmbientPaint.setStrokeWidth(1);
            batterySymbolOutlineAmbientPaint.setStyle(Paint.Style.STROKE);
            batterySymbolOutlineAmbientPaint.setTextSize(batteryTextSize);
        }

        // In ambient mode the seconds setting changes nothing: the 24h pair is identical, and both
        // 12h patterns omit seconds. For 14:05:09, the pattern here gives "14:05", and both 12h
        // ambient patterns give "02:05 PM" in an English locale, since "aa" and "a" print the same
        // marker.
        decimalTimeFormat24Ambient = "HH:mm";
        decimalTimeFormat24AmbientNoSeconds = "HH:mm";
        decimalTimeFormat12Ambient = "hh:mm aa";
        decimalTimeFormat12AmbientNoSeconds = "hh:mm a";

        // With seconds on, 14:05:09 renders as "14:05:09" or "02:05:09 PM";
        // BinaryTimeHelpers.selectCorrectTimeFormat picks one of these eight patterns from
        // drawSeconds, the 24h flag and ambient mode.
        decimalTimeFormat24 = "HH:mm:ss";
        decimalTimeFormat24NoSeconds = "HH:mm";
        decimalTimeFormat12 = "hh:mm:ss aa";
        decimalTimeFormat12NoSeconds = "hh:mm a";

        // Both flags start false and are not persisted, so each new process begins with no image
        // loaded and without the ambient preview.
        imageLoaded = false;
        ambientModePreview = false;

        // Fixed battery symbol size in pixels, not stored in preferences.
        batterySymbolWidth = 25;
        batterySymbolHeight = 10;
    }

    /**
     * getFilesDir is the app's private files directory, so the path lands there under the fixed
     * name background_image.png.
     */
    private void instantiate(Context context) {
        backgroundImagePath = context.getFilesDir().getPath() + "/background_image.png";
    }

    // Write the user-editable settings permanently to SharedPreferences
    public void saveSettings() {
        // Each key must match the one the constructor reads, or the saved value is lost on the
        // next start; the hard-coded ambient colors and batteryTextSize are left out because the
        // constructor never reads them.
        editor.putInt("DOT_SIZE", dotSize);
        editor.putInt("DOT_MARGIN", dotMargin);
        editor.putInt("BLOCK_MARGIN", hourMinuteSecondMargin);
        editor.putInt("TIME_TEXT_SIZE", textSize);
        editor.putBoolean("DRAW_UNUSED_DOTS", drawUselessDots);
        editor.putBoolean("DRAW_SECONDS_DOTS", drawSeconds);
        editor.putBoolean("DRAW_DECIMAL_TIME", drawDecimalTime);
        editor.putBoolean("DRAW_DECIMAL_DATE", drawDecimalDate);
        editor.putBoolean("DRAW_BATTERY_INDICATOR", drawBatteryIndicator);
        editor.putBoolean("DRAW_SHADOW", drawShadow);
        editor.putBoolean("DRAW_UNUSED_DOTS_AMBIENT", drawUselessDotsAmbient);
        editor.putBoolean("DRAW_SECONDS_DOTS_AMBIENT", drawSecondsAmbient);
        editor.putBoolean("DRAW_DECIMAL_TIME_AMBIENT", drawDecimalTimeAmbient);
        editor.putBoolean("DRAW_DECIMAL_DATE_AMBIENT", drawDecimalDateAmbient);
        editor.putBoolean("DRAW_BATTERY_INDICATOR_AMBIENT", drawBatteryIndicatorAmbient);
        editor.putBoolean("DRAW_SHADOW_AMBIENT", drawShadowAmbient);
        editor.putInt("COLOR_BATTERY", colorBattery);
        editor.putInt("COLOR_BACKGROUND", colorBackground);
        editor.putInt("COLOR_DOTS_ON", colorDotsOn);
        editor.putInt("COLOR_DOTS_OFF", colorDotsOff);
        editor.putInt("COLOR_DECIMAL_TIME_TEXT", colorDecimalText);
        editor.putInt("COLOR_SHADOW", colorShadow);
        editor.putInt("BACKGROUND_ALPHA", backgroundAlpha);
        editor.putString("DATE_FORMAT", decimalDateFormat);

        // commit writes all queued values in one batch and blocks the calling thread until they
        // are stored.
        editor.commit();
    }
}
