/*
 * Draws a Wear OS watch face that shows the current time as columns of binary dots, with an
 * optional decimal date, decimal time and battery gauge. The service builds one Engine, and on
 * every frame that engine reads colours, sizes and flags from the shared Settings instance,
 * picking the ambient or interactive variants. While the face is visible and interactive, a
 * Handler message loop redraws it once per second, aligned to whole seconds; in ambient mode
 * redraws come only from onTimeTick. Broadcast receivers, registered only while visible, keep the
 * time zone and battery level current for onDraw. A background image decoded at creation is scaled
 * lazily in onDraw and cached until Settings clears imageLoaded.
 */
package de.pelroto.binarywatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import de.pelroto.utils.BinaryTimeHelpers;
import de.pelroto.utils.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends CanvasWatchFaceService
{
    private Engine engine;

    @Override
    public Engine onCreateEngine()
    {
        engine = new Engine();
        return engine;
    }

    /**
     * Holds all drawing state for the face; its fields are written by the framework callbacks and
     * receivers and read back in onDraw, all on the engine's handler thread.
     */
    private class Engine extends CanvasWatchFaceService.Engine
    {
    	/**
    	 * Mirrors the last value passed to onAmbientModeChanged; onDraw uses it to choose paints
    	 * and passes it to the binary and time-format helpers.
    	 */
    	boolean mAmbientMode;

    	// top of the peeking card
    	int cardHeight;
    	
    	// some flags which are read from the settings
        boolean drawBatteryIndicator;
        /**
         * These flags are overwritten at the start of every onDraw from Settings; in ambient mode
         * drawShadow and drawSeconds are forced to false whatever the settings say.
         */
        boolean drawDecimalDate;
        boolean drawDecimalTime;
        boolean drawUnusedDots;
        boolean drawSeconds;
        boolean drawShadow;

        // some other config stuff
        int dotSize;
        /**
         * Reloaded from Settings on each frame and then possibly shrunk by the peek-card scaling,
         * so the scaling never builds up across frames.
         */
        int dotMargin;		
        int blockMargin;

        // the time
        Time time;
        // the date
        Date date;
        /**
         * Re-read from the system setting on every frame, so a switch between 12 and 24 hour
         * format shows up on the next redraw.
         */
        boolean is24;

        // paints used for the different parts of the wf
        Paint backgroundPaint;
        /**
         * These are references to the Paint objects held by Settings, so any change made to them
         * here, such as the alpha set in onDraw, changes the shared Settings paints.
         */
        Paint dotOnPaint;
        Paint dotOffPaint;
        Paint textPaint;
        Paint shadowPaint;
        Paint batteryTextPaint;
        Paint batteryIconPaint;
        Paint batteryIconOutlinePaint;

        Bitmap batteryIcon;
        
        // paths for the circles (on, off and shadow)
        Path dotOn;
        Path dotOff;
        Path shadow;

        // surface Height and Width
        int width;
        /**
         * Starts as the surface height each frame but is replaced by the peek card's top edge when
         * a card is showing, which recentres the dots in the space above it.
         */
        int height;
        
        // battery status
        int batteryLevel = -1; 
        
        // true if burnInProtection is required
        boolean mBurnInProtection;
        // true if pixels are either on or off
        boolean mLowBitAmbient;

        // true if the time zone receiver is registered
        boolean mRegisteredTimeZoneReceiver;
        // true if the battery status changed reciever is registred
        boolean mRegisteredBatteryStatusChangedReciever;

        // update intervall (1 sec)
        private final static long INTERACTIVE_UPDATE_RATE_MS = 1000;
        /**
         * The only message the update handler reacts to; updateTimer removes all pending copies
         * before it queues a new one.
         */
        final static int MSG_UPDATE_TIME = 0;
        // rect to calculate text sizes
        private Rect textBounds;

        /**
         * Used to register the battery receiver and for the 24-hour check; the same context must
         * be used to unregister, which the paired methods below do.
         */
        Context context = MainActivity.this.getBaseContext();

        /**
         * Shared settings object: it provides every paint, size and flag, plus the background
         * bitmap and its imageLoaded flag.
         */
        Settings settings = Settings.getInstance(context);

        // update timer handler
        final Handler mUpdateTimeHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                // Each tick invalidates the face and then reschedules itself to the next whole
                // second. Example: at a time ending in 1234 ms, 1234 % 1000 = 234, so the delay is
                // 766 ms and the next tick lands on ...2000. The loop stops by itself once
                // shouldTimerBeRunning turns false.
                switch (message.what)
                {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning())
                        {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        // timezone change receiver
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Resets the Time object to the zone named in the broadcast, then recomputes its
                // fields so the next frame uses local time in the new zone.
                time.clear(intent.getStringExtra("time-zone"));
                time.setToNow();
            }
        };

        // battery level change reciever
        final BroadcastReceiver mBatteryStatusReciever = new BroadcastReceiver()
		{			
			@Override
			public void onReceive(Context context, Intent batteryStatus)
			{
				// Stays -1 when the intent carries no level, and onDraw only draws the gauge for
				// values above -1; the value is treated as a percentage in the fill calculation.
				batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			}
		};

        @Override
        public void onCreate(SurfaceHolder holder)
        {
            super.onCreate(holder);

            // Short peek cards leave room for the dots, and the system clock is hidden because the
            // face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MainActivity.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            time = new Time();
            date = new Date();

            textBounds = new Rect();

            dotOn = new Path();
            dotOff = new Path();
            shadow = new Path();
            
            // Runs after the field initialisers, so the Settings instance is already there; it
            // only decodes the file, and scaling to the surface happens on the first onDraw.
            loadBackgroundImage();
        }

        private void updateTimer()
        {
            // Clearing pending ticks first means repeated calls never start a second loop running
            // in parallel.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);

            if (shouldTimerBeRunning())
            {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning()
        {
            // The one-second loop runs only while the face is on screen and interactive; in
            // ambient mode onTimeTick drives redraws instead.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onPropertiesChanged(Bundle properties)
        {
            super.onPropertiesChanged(properties);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
            // Read here and used in onAmbientModeChanged to decide whether anti-aliasing must be
            // switched off.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            // Called by the framework at least once a minute in ambient mode, which is the only
            // redraw source while the one-second loop is stopped.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode)
        {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbientMode = inAmbientMode;

            // Screens with low-bit ambient can only show pixels fully on or off, so anti-aliasing
            // is turned off on these Settings paints while ambient and back on when interactive.
            if (mLowBitAmbient)
            {
            	boolean antiAlias = !inAmbientMode;

            	settings.dotOffPaint.setAntiAlias(antiAlias);
            	settings.dotOnPaint.setAntiAlias(antiAlias);
                settings.backgroundPaint.setAntiAlias(antiAlias);
                settings.textPaint.setAntiAlias(antiAlias);
            }
            invalidate();

            // Restarts the one-second loop when leaving ambient mode and stops it when entering
            // it.
            updateTimer();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect bounds)
        {
            super.onPeekCardPositionUpdate(bounds);

            // The card's top edge; onDraw treats any positive value as the usable height and
            // shrinks the dot grid to fit above it.
            cardHeight = bounds.top;

            invalidate();
        }

        @Override
		public void onDraw(Canvas canvas, Rect bounds)
		{
			// reset paths
			dotOn.reset();
			// Paths are rebuilt from scratch on every frame, so they must be cleared or the
			// circles from earlier frames would pile up.
			dotOff.reset();
			shadow.reset();

			// The shadow paint is needed even in ambient mode, where no shadow is drawn.
			shadowPaint = settings.shadowPaint;

			// use ambient colors or standart colors depending on -user config- and state
			if(mAmbientMode)
			{
				// Ambient mode uses separate paints and its own date, time, dots and battery
				// flags, and never draws shadows or seconds.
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
			}else
			{
				backgroundPaint = settings.backgroundPaint;				
				// Changes the alpha of the shared Settings paint itself, so the configured
				// transparency is put back on every interactive frame.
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
            

			// bad hack for getting the amount of a milliseconds since 1970
			time.setToNow();
			// Keeps date in step with time so SimpleDateFormat and the time-format helper see the
			// same instant; toMillis(true) ignores the DST flag held in the Time object.
			date.setTime(time.toMillis(true));

            is24 = DateFormat.is24HourFormat(context);

			// get binary digits
			String[] digits = BinaryTimeHelpers.getBinaryDigits(settings, is24, mAmbientMode, time);

			// get config info
			dotSize = settings.dotSize;
			// Copied into fields so the peek-card scaling below changes only this frame's values,
			// not Settings.
			dotMargin = settings.dotMargin;
			blockMargin = settings.hourMinuteSecondMargin;
			
			width = bounds.width();
			height = bounds.height();
			
			// make a black rect before we draw anything
			canvas.drawRect(0, 0, width, height, settings.blackPaint);
			
            // The bitmap is scaled to the surface size once and cached, and is scaled again only
            // when the cache is empty or Settings has cleared imageLoaded after a new decode.
            if(settings.backgroundImagePhone != null)
            {
                if(mBackgroundScaledBitmap == null || !settings.imageLoaded)
                {
                    mBackgroundScaledBitmap = Bitmap.createScaledBitmap(settings.backgroundImagePhone, width, height, true);
                    settings.imageLoaded = true;
                }                            

                canvas.drawBitmap(mBackgroundScaledBitmap, 0, 0, null);
            }
			
			// make a background rect in the configured color
			canvas.drawRect(0, 0, width, height, backgroundPaint);

            // Sizes shrink in the ratio card top to full height, using integer division that
            // rounds down. Example: dotSize 20, height 320 and cardHeight 160 give 20*160/320 =
            // 10.
            if(cardHeight > 0) {
                // scale values to the card height
                dotSize = (dotSize * cardHeight) / height;
                dotMargin = (dotMargin * cardHeight) / height;
                blockMargin = (blockMargin * cardHeight) / height;

                // change the height of our area we can work with
                height = cardHeight;
            }

			// now draw the information
			shadowPaint.setStrokeWidth(dotSize);
			
			// Each string in digits is one column of the grid, and each character in it is one
			// row, top to bottom.
			int amountOfDots = digits.length;

            float centerX = (float)width / 2.0f;
            float centerY = (float)height / 2.0f;

            // Width runs from the left edge of the first dot to the right edge of the last.
            // Example: with 4 columns, dotSize 20, dotMargin 5 and blockMargin 10, this gives
            // 80+15+10 = 105; with 6 columns it gives 120+25+10 = 155, and the next step adds a
            // second block gap to reach 165.
            double digitWidth = (dotSize * amountOfDots) + ((amountOfDots - 1) * dotMargin) + blockMargin;
            // Assumes four rows per column, the same number the loop below draws when each digit
            // string is four characters long.
            double digitHeight = dotSize * 4 + dotMargin * 3;

            if (digits.length > 4)
            {
                digitWidth = digitWidth + blockMargin;
            }

            // Top-left corner of the grid, placed so the grid is centred in the width and in the
            // possibly reduced height.
            double digitPathX = centerX - digitWidth / 2;
            double digitPathY = centerY - digitHeight / 2;

            for (int column = 0; column < digits.length; column++)
            {
                for (int row = 0; row < digits[column].length(); row++)
                {
                    // These four cells, the top two of column 0 and the top cell of columns 2 and
                    // 4, are left out entirely when unused dots are turned off, whatever character
                    // the digit string holds there.
                    if(!drawUnusedDots && (
                            (column == 0 && row == 0) || (column == 0 && row == 1) ||
                            (column == 2 && row == 0) || (column == 4 && row == 0)))
                    {
                        continue;
                    }
                    double x = digitPathX + (column * dotMargin) + (column * dotSize);
                    double y = digitPathY + (row * dotMargin) + (row * dotSize);

                    // Columns are grouped in pairs: columns 2 and 3 shift right by one block gap,
                    // and columns 4 and up by two, giving the gaps between the pairs.
                    if(column > 3)
                    {
                        x += 2 * blockMargin;
                    }else if(column > 1)
                    {
                        x += blockMargin;
                    }

                    // addCircle takes a centre point, so the cell's top-left corner is moved by
                    // half a dot in both directions.
                    x += 0.5 * dotSize;
                    y += 0.5 * dotSize;

                    double radius = 0.5 * dotSize;

                    // A '1' character goes to the on-path; any other character is drawn as an off
                    // dot.
                    if (digits[column].substring(row, row + 1).equals("1"))
                    {
                        dotOn.addCircle((float) x, (float) y, (float) radius, Path.Direction.CW);

                        if(drawShadow)
                        {
                            // The shadow is a line of dotSize width, drawn at once from the dot
                            // centre toward the lower right; it goes on the canvas before the dot
                            // paths below, so the dots cover its start.
                            canvas.drawLine((float) x, (float) y, (float) x + (float) width, (float) y + (float) height, shadowPaint);
                        }
                    }
                    else
                    {
                        dotOff.addCircle((float) x, (float) y, (float) radius, Path.Direction.CW);

                        if(drawShadow)
                        {
                            canvas.drawLine((float) x, (float) y, (float) x + (float) width, (float) y + (float) height, shadowPaint);
                        }
                    }
                }
            }

            canvas.drawPath(shadow, shadowPaint);
			// The on and off paths are each drawn in a single call with their own paint after
			// every cell has been added.
			canvas.drawPath(dotOn, dotOnPaint);
			canvas.drawPath(dotOff, dotOffPaint);

            // draw the decimal date on top of the dots
            if(drawDecimalDate)
            {
                // The date pattern comes from Settings and is applied on every frame; the text
                // baseline sits textSize above the top of the grid.
                String decimalDate = new SimpleDateFormat(settings.decimalDateFormat).format(date);

                canvas.drawText(decimalDate, centerX, (float)(digitPathY - settings.textSize), textPaint);
            }

			// draw the decimal time on the bottom of the dots
			if(drawDecimalTime)
			{
                String timeString = BinaryTimeHelpers.selectCorrectTimeFormat(settings, is24, mAmbientMode, date);

				// The time baseline sits 1.5 text sizes below the bottom of the grid.
				canvas.drawText(timeString, centerX, (float)(digitPathY + digitHeight + settings.textSize * 1.5), textPaint);
			}

            // draw the battery status on the bottom of the dots
            if(batteryLevel > -1 && drawBatteryIndicator)
            {
                // The text is measured with the interactive battery paint; its height sets the
                // icon size, and the icon is 2.2 times as wide as it is high, so a text height of
                // 10 gives a 22 by 10 icon.
                String batteryString = String.valueOf(batteryLevel) + " %";

                settings.batteryTextPaint.getTextBounds(batteryString, 0, batteryString.length(), textBounds);
                float batteryStringHeight = textBounds.height();

                float batterySymbolWidth = (float)(batteryStringHeight * 2.2);
                float batterySymbolHeight = batteryStringHeight;

                float batteryStringX = centerX + 4;
                // The baseline sits two text heights below the grid, and moves down a further 1.5
                // text sizes when the decimal time line takes that space.
                float batteryStringY = (float)(digitPathY + digitHeight  + (2 * batteryStringHeight));

                if(drawDecimalTime)
                {
                    batteryStringY = (float)(batteryStringY + settings.textSize * 1.5);
                }

                float batterySymbolX = centerX - (batterySymbolWidth) - 4;
                // Text starts 4 px right of centre and the icon ends 4 px left of it; its top is
                // placed so its bottom edge falls 1 px below the text baseline.
                float batterySymbolY = ((batteryStringY - batterySymbolHeight) + 1) ;

                // calculate battery symbol
                int background_x0 = Math.round(batterySymbolX);
                int background_y0 = Math.round(batterySymbolY);
                int background_x1 = Math.round(batterySymbolX + batterySymbolWidth);
                int background_y1 = Math.round(batterySymbolY + batterySymbolHeight);
                canvas.drawRect(background_x0, background_y0, background_x1, background_y1, batteryIconOutlinePaint);

                // battery filling
                int fill_width = Math.round(batterySymbolWidth - 2);
                // The fill is anchored to the right end of the body, away from the tip drawn on
                // the left. Example: a 22 px icon gives fill_width 20, and a level of 75 gives
                // fill 15, starting 1+5 px in from the left edge.
                int fill = Math.round(batteryLevel / 100.0f * fill_width);
                int fill_x0 = Math.round(batterySymbolX + 1 + (fill_width - fill));
                int fill_x1 = Math.round(fill_x0 + fill);
                int fill_y0 = Math.round(batterySymbolY + 1);
                int fill_y1 = Math.round(batterySymbolY + batterySymbolHeight - 1);
                canvas.drawRect(fill_x0, fill_y0, fill_x1, fill_y1, batteryIconPaint);

                // battery "tip"
                canvas.drawRect(batterySymbolX - 3, batterySymbolY + 2, batterySymbolX, batterySymbolY + batterySymbolHeight - 2, batteryIconPaint);

                // battery level text
                canvas.drawText(batteryString, batteryStringX, batteryStringY, batteryTextPaint);
            }
        }

		@Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);

            // Receivers stay registered only while the face is visible; on becoming visible the
            // zone is reset to the default in case it changed while no receiver was listening.
            if (visible)
            {
                registerTimeZoneReceiver();
                registerBatteryStatusChangedReciever();

                time.clear(TimeZone.getDefault().getID());
                time.setToNow();
            } else
            {
                unregisterTimeZoneReceiver();
                unregisterBatteryStatusChangedReciever();
            }

            updateTimer();
        }

        private void registerTimeZoneReceiver()
        {
            // The flag keeps the receiver from being registered twice, and stops a call to
            // unregisterReceiver for a receiver that isn't registered, which the platform rejects
            // with an exception.
            if (!mRegisteredTimeZoneReceiver)
            {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                MainActivity.this.registerReceiver(mTimeZoneReceiver, filter);
            }
        }

        private void unregisterTimeZoneReceiver()
        {
            if (mRegisteredTimeZoneReceiver)
            {
                mRegisteredTimeZoneReceiver = false;
                MainActivity.this.unregisterReceiver(mTimeZoneReceiver);
            }
        }

        private void registerBatteryStatusChangedReciever()
        {
            if (!mRegisteredBatteryStatusChangedReciever)
            {
                mRegisteredBatteryStatusChangedReciever = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Battery-changed is a sticky broadcast, so the current level is delivered soon
                // after registering instead of only at the next change.
                context.registerReceiver(mBatteryStatusReciever, filter);
            }
        }

        private void unregisterBatteryStatusChangedReciever()
        {
            if (mRegisteredBatteryStatusChangedReciever)
            {
                mRegisteredBatteryStatusChangedReciever = false;
                context.unregisterReceiver(mBatteryStatusReciever);
            }
        }
        
        private void loadBackgroundImage()
		{
			// The path comes from Settings. When the file exists it is decoded into Settings, and
			// BitmapFactory returns null if decoding fails, in which case onDraw skips the image.
			File backgroundImageFile = new File(settings.backgroundImagePath);

            Log.i("TAG", backgroundImageFile.getPath());

			if(backgroundImageFile.exists())
			{
                Log.i("TAG", "exists!");
                settings.backgroundImagePhone = BitmapFactory.decodeFile(backgroundImageFile.getPath());

                // cause the update of the image
                settings.imageLoaded = false;
            }
		}

        /**
         * Cached copy of the Settings background scaled to the surface; it stays null until the
         * first frame that has an image to draw.
         */
        private Bitmap mBackgroundScaledBitmap;
    }
}
