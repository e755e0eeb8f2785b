/*
 * Renders an in-app preview of the binary watch face from the paints, sizes and flags in the
 * shared Settings instance. onMeasure records the view's width and height, and onDraw uses them to
 * scale every setting size from a 320-pixel reference width. onDraw picks the normal or ambient
 * paints, then draws the background, a grid of binary-digit dots, optional date and time text and
 * a battery indicator. The time shown is the fixed 13:37:49 and the battery is always 100 %, while
 * the date text uses the current date. removeBackgroundImage drops the cached scaled background so
 * the next draw rescales it.
 */
package de.pelroto.binarywatchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import de.pelroto.utils.BinaryTimeHelpers;
import de.pelroto.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawView extends View {
	Settings settings;
	Context context;
    Path dotOn, dotOff, shadow;
	Paint backgroundPaint, dotOnPaint, dotOffPaint, textPaint, shadowPaint, batteryTextPaint, batteryIconPaint, batteryIconOutlinePaint;
	/**
	 * Background image scaled to width by height; it is built on the first draw that has an image
	 * and reused until removeBackgroundImage clears it.
	 */
	Bitmap mBackgroundScaledBitmap;
	/**
	 * Set in onMeasure and read by onDraw and toViewSize; it stays 0 until the first measure pass.
	 */
	int width;
	int height;
	boolean is24;
	private Rect textBounds;
	boolean drawShadow;
	boolean drawDecimalDate;
	boolean drawDecimalTime;
	boolean drawSeconds;
	boolean drawUnusedDots;
	boolean drawBatteryIndicator;
	
	public DrawView(Context context) {
		super(context);
		this.context = context;
		settings = Settings.getInstance(context);
        textBounds = new Rect();
        dotOn = new Path();
        dotOff = new Path();
        shadow = new Path();
	}
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}
	private void init(Context context) {
		settings = Settings.getInstance(context);
        textBounds = new Rect();
        dotOn = new Path();
        dotOff = new Path();
        shadow = new Path();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Try for a width based on our minimum
	    int minw = 320;
	    int desiredHeight = 320;
	    
	    // We were told how big to be
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
	    // width and height feed only the drawing; the measured dimension itself is set by
	    // super.onMeasure below. Example: AT_MOST 280 gives width min(320, 280) = 280.
	    if (widthMode == MeasureSpec.EXACTLY) {
	        width = widthSize;
	    }
	    // Measure Width
	    else if (widthMode == MeasureSpec.AT_MOST) {
	        // Respect AT_MOST value if that was what is called for by measureSpec
	        width = Math.min(minw, widthSize);
	    }
	    else {
	        width = minw;
	    }
	    
	    // Measure Height
	    if (heightMeasureMode == MeasureSpec.EXACTLY) {
		    // Must be this size
	        height = (heightMeasureSize);
	    } else if (heightMeasureMode == MeasureSpec.AT_MOST) {
		    // Can't be bigger than...
	        height = Math.min(desiredHeight, heightMeasureSize);
	    } else {
	        // Be whatever you want
	        height = desiredHeight;
	    }

	    //MUST CALL THIS
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
	@Override
	public void onDraw(Canvas canvas) {
		dotOn.reset();
		dotOff.reset();
		shadow.reset();
		
		// Read on every draw so the preview follows the system 12/24-hour setting.
		is24 = DateFormat.is24HourFormat(context);
		// The shadow paint is needed even in ambient mode, where no shadow is drawn.
		shadowPaint = settings.shadowPaint;
		// The ambient preview swaps in the ambient paints and flags and forces shadow and seconds
		// off.
		if (settings.ambientModePreview) {
			backgroundPaint = settings.backgroundPaintAmbient;
			dotOnPaint = settings.dotOnPaintAmbient;
			dotOffPaint = settings.dotOffPaintAmbient;
			textPaint = settings.textPaintAmbient;
			batteryTextPaint = settings.batteryTextAmbientPaint;
			batteryIconPaint = settings.batterySymbolAmbientPaint;
			batteryIconOutlinePaint = settings.batterySymbolOutlineAmbientPaint;
			drawShadow = false;
			drawDecimalDate = settings.drawDecimalDateAmbient;
			drawDecimalTime = settings.drawDecimalTimeAmbient;
			drawSeconds = false;
			drawUnusedDots = settings.drawUselessDotsAmbient;
			drawBatteryIndicator = settings.drawBatteryIndicatorAmbient;
		} else {
			backgroundPaint = settings.backgroundPaint;
			// backgroundPaint refers to the Paint stored in Settings, so this alpha change is made
			// on that shared object.
			backgroundPaint.setAlpha(settings.backgroundAlpha);
			dotOnPaint = settings.dotOnPaint;
			dotOffPaint = settings.dotOffPaint;
			textPaint = settings.textPaint;
			batteryTextPaint = settings.batteryTextPaint;
			batteryIconPaint = settings.batterySymbolPaint;
			batteryIconOutlinePaint = settings.batterySymbolOutlinePaint;
			drawShadow = settings.drawShadow;
			drawDecimalDate = settings.drawDecimalDate;
			drawDecimalTime = settings.drawDecimalTime;
			drawSeconds = settings.drawSeconds;
			drawUnusedDots = settings.drawUselessDots;
			drawBatteryIndicator = settings.drawBatteryIndicator;
		}

		
		Time dummyTime = new Time();
		// Time.set takes second, minute, hour, day, month and year, so the preview always shows
		// 13:37:49.
		dummyTime.set(49, 37, 13, 1, 1, 1970);

		Date date = new Date();

		Date dateTime = new Date();
		dateTime.setTime(dummyTime.toMillis(false));
		
		// The text sizes are given for the 320-pixel reference width and scaled to this view; the
		// call changes the shared Settings paint.
		textPaint.setTextSize(toViewSize(settings.textSize));
		batteryTextPaint.setTextSize(toViewSize(settings.batteryTextSize));
    	// Each string is one grid column with one character per row; "1" draws a lit dot and any
    	// other character an unlit one.
    	String[] colums = BinaryTimeHelpers.getBinaryDigits(settings, is24, settings.ambientModePreview, dummyTime);
    	
    	float centerX = width/2f;
		float centerY = height/2f;
    	// Dots, the margins between columns and two group gaps. Example at width 320 with 6
    	// columns, dotSize 20, dotMargin 10 and hourMinuteSecondMargin 15: 120 + 50 + 30 = 200, so
    	// startX = 160 - 100 = 60.
    	float wholeWidth = colums.length * toViewSize(settings.dotSize) + (colums.length-1) * toViewSize(settings.dotMargin) + 2 * toViewSize(settings.hourMinuteSecondMargin);
    	// The grid height assumes four rows per column.
    	float wholeHeight = 4 * toViewSize(settings.dotSize) + 3 * toViewSize(settings.dotMargin);
    	double startX = centerX - wholeWidth/2;
    	double startY = centerY - wholeHeight/2;
    	
	    // Black goes first, then the optional image, then backgroundPaint with its alpha, so a
	    // translucent background lets the image show through.
	    canvas.drawRect(0, 0, width, height, settings.blackPaint);
	    if (settings.backgroundImagePhone != null) {
	    	if (mBackgroundScaledBitmap == null) {
	    		mBackgroundScaledBitmap = Bitmap.createScaledBitmap(settings.backgroundImagePhone, width, height, true);
	    	}
	    	canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
	    }
    	canvas.drawRect(0, 0, width, height, backgroundPaint);
    	
    	float shadowLineStrokeWidth = toViewSize(settings.dotSize);
    	shadowPaint.setStrokeWidth(shadowLineStrokeWidth);

    	for (int i = 0; i < colums.length; i++) {
    		for (int j = 0; j < colums[i].length(); j++) {
    			// With unused dots hidden, four fixed cells are skipped: rows 0 and 1 of column 0,
    			// and row 0 of columns 2 and 4.
    			if (!drawUnusedDots &&
						((i == 0 && j == 0) || 
						 (i == 0 && j == 1) || 
						 (i == 2 && j == 0) || 
						 (i == 4 && j == 0))) {
    				continue;
    			}
				double top = startY + j * toViewSize(settings.dotMargin) + j * toViewSize(settings.dotSize);
    			double left = startX + i * toViewSize(settings.dotMargin) + i * toViewSize(settings.dotSize);
    			// Columns 0–1, 2–3 and 4 onward form three groups, and each later group shifts by
    			// one more hourMinuteSecondMargin. With the sizes above, column 2 gets left = 60 +
    			// 20 + 40 + 15 = 135, and its center is 145.
    			if (i > 3) {
    				left += 2 * toViewSize(settings.hourMinuteSecondMargin);
    			} else if (i > 1) {
    				left += toViewSize(settings.hourMinuteSecondMargin);
    			}
    			// left and top become the dot center, which addCircle takes together with the
    			// radius.
    			left += 0.5 * toViewSize(settings.dotSize);
    			top += 0.5 * toViewSize(settings.dotSize);
    			double radius = 0.5 * toViewSize(settings.dotSize);
    			
    			String cell = colums[i].substring(j, j+1);
    			if(cell.equals("1")) {
    				dotOn.addCircle((float)left, (float)top, (float)radius, Path.Direction.CW);
    				if (drawShadow) {
    				canvas.drawLine((float)(left), (float)(top), (float)(left + width), (float)(top + height), shadowPaint);
    				}
    			}
    			else {
    				dotOff.addCircle((float)left, (float)top, (float)radius, Path.Direction.CW);
    				if (drawShadow) {
	    			canvas.drawLine((float)(left), (float)(top), (float)(left + width), (float)(top + height), shadowPaint);
    				}
    			}
    		}
    	}
    	
    	// Lit and unlit dots are gathered into two paths, each filled with one drawPath call after
    	// any shadow lines drawn in the loop.
    	canvas.drawPath(shadow, shadowPaint);
    	canvas.drawPath(dotOn, dotOnPaint);
    	canvas.drawPath(dotOff, dotOffPaint);
    	
    	if (drawDecimalDate) {
    		String decimalText = new SimpleDateFormat(settings.decimalDateFormat).format(date);
	    	textPaint.getTextBounds(decimalText, 0, decimalText.length(), textBounds);
	    	// The date baseline sits one text height above the top of the grid.
	    	canvas.drawText(decimalText, centerX, (float)(startY - textBounds.height()), textPaint);
    	}

    	if (drawDecimalTime) {
    		String decimalText = BinaryTimeHelpers.selectCorrectTimeFormat(settings, is24, false, dateTime);
	    	textPaint.getTextBounds(decimalText, 0, decimalText.length(), textBounds);
	    	canvas.drawText(decimalText, centerX, (float) (startY + wholeHeight + 2 * textBounds.height()), textPaint);
    	}
    	
    	int batteryLevel = 100;
	    if (drawBatteryIndicator) {
	    	String batteryString = String.valueOf(batteryLevel) + " %";
	    	batteryTextPaint.getTextBounds(batteryString, 0, batteryString.length(), textBounds);
	    	// The text size is already scaled to the view, and so is its measured height.
	    	float batteryStringHeight = textBounds.height();
	    	float batterySymbolHeight = batteryStringHeight;
	    	// The icon is as tall as the text and 2.2 times as wide; it sits 4 pixels left of
	    	// center, and the text starts 4 pixels right of center.
	    	float batterySymbolWidth = (float) (batteryStringHeight * 2.2);
	    	float batteryStringX = centerX + 4;
	    	// The baseline lies two text heights below the grid. When time text is shown, it moves
	    	// down a further two scaled time-text sizes to clear that text.
	    	float batteryStringY = (float) (startY + wholeHeight + 2 * batteryStringHeight);
	    	if (drawDecimalTime) {
	    		batteryStringY += 2 * toViewSize(settings.textSize);
	    	}

	    	float batterySymbolX = centerX - batterySymbolWidth - 4;
	    	float batterySymbolY = batteryStringY - batterySymbolHeight + 1;
	    	canvas.drawRect(batterySymbolX, batterySymbolY, batterySymbolX + batterySymbolWidth, batterySymbolY + batterySymbolHeight, batteryIconOutlinePaint);
	    	
	    	float batteryProgressLength = batterySymbolWidth - 2;
	    	float batteryProgress = batteryLevel/100f * batteryProgressLength;
	    	// The fill grows leftward from the right end of the 1-pixel inset. Example: text
	    	// height 10 gives an icon width of 22 and an inner length of 20; at 100 % the progress
	    	// is 20 and X = symbolX + 1, filling the whole inside; at 50 % it would start 10
	    	// pixels further right.
	    	float batteryProgressX = 1 + batterySymbolX + (batteryProgressLength - batteryProgress);
	    	canvas.drawRect(batteryProgressX, batterySymbolY + 1, batteryProgressX + batteryProgress, batterySymbolY + batterySymbolHeight - 1, batteryIconPaint);
	    	
	    	//Batteryhead
	    	canvas.drawRect(batterySymbolX - 3, batterySymbolY + 2, batterySymbolX, batterySymbolY + batterySymbolHeight - 2, batteryIconPaint);
	    	
	    	canvas.drawText(batteryString, batteryStringX, batteryStringY, batteryTextPaint);
	    }
	}
	/**
	 * The next onDraw rescales settings.backgroundImagePhone, or skips the image if that is null.
	 */
	public void removeBackgroundImage() {
    	mBackgroundScaledBitmap = null;
	}
    /**
     * Converts a size given for a 320-pixel-wide face to this view's width; for example, 20 at
     * width 480 becomes 30.
     */
    private float toViewSize(float referenceSize) {
    	return referenceSize/320f*width;
    }
}
