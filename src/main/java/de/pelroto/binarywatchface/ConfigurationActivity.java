/*
 * Builds the phone-side settings screen for a binary watch face. Most controls follow one path:
 * write the value into the shared Settings object, save it, redraw the on-screen preview and, when
 * the Wearable client is connected, forward the value as text to the watch under a fixed message
 * path. onCreate works in a set order: it gets Settings, starts the asynchronous GoogleApiClient
 * connection, loads the stored values into the controls and only then attaches the listeners.
 * sendMessage blocks, so each call to it is started on a new thread. A picked background image
 * goes through a Picasso target, is saved as a PNG and reaches the watch as a data-item asset.
 */
package de.pelroto.binarywatchface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.pelroto.utils.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

/**
 * Extends the support-library ActionBarActivity, so the menu inflated in onCreateOptionsMenu,
 * including the ambient toggle, appears in the action bar.
 */
public class ConfigurationActivity extends ActionBarActivity 
{	
	/**
	 * Set to this in onCreate and used inside the anonymous listeners, where this would mean the
	 * listener rather than the activity.
	 */
	Context context;
	/**
	 * scrollview holds the normal-mode controls and scrollview_ambient the ambient-mode ones;
	 * onOptionsItemSelected shows one and hides the other.
	 */
	ScrollView scrollview, scrollview_ambient;
	/**
	 * Preview view: every setting change calls invalidate on it, and both image targets call
	 * removeBackgroundImage on it before replacing the bitmap.
	 */
	DrawView drawView = null;
	/**
	 * Shared object from Settings.getInstance; the controls change its public fields directly and
	 * persist them by calling saveSettings.
	 */
	Settings settings;
	/**
	 * Kept as a field rather than a local because the Picasso targets, declared outside onCreate,
	 * must make it visible once an image has loaded.
	 */
	Button btnRemoveImage;
	LayoutInflater inflater;
	/**
	 * Shown while a newly picked image is decoded and saved; saveAndShowBitmap hides it again.
	 */
	ProgressBar pbImageLoader;

	/**
	 * Created and connected in onCreate and disconnected in onDestroy. Listeners check isConnected
	 * before sending, so a change made while unconnected is only saved on the phone, and nothing
	 * here queues it for later.
	 */
	GoogleApiClient mGoogleApiClient;

	/**
	 * Order matters: Settings must exist before the client callbacks and the control preloading
	 * read it, and each control gets its stored value before its listener is attached, so
	 * preloading neither saves nor sends anything.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		settings = Settings.getInstance(context);
		setContentView(R.layout.activity_main);

		// connect() further down returns at once and onConnected arrives later, so nothing can be
		// sent while onCreate runs.
		mGoogleApiClient = new GoogleApiClient.Builder(context)
			.addApi(Wearable.API)
			.addConnectionCallbacks(new ConnectionCallbacks() {
				
				@Override
				public void onConnectionSuspended(int cause) { }
				
				@Override
				public void onConnected(Bundle connectionHint) {
					Log.d("test", "onConnected");

					// DateFormat.getDateFormat returns a java.text.DateFormat; the cast to
					// SimpleDateFormat exposes toPattern, the pattern string of the device's date
					// format, which is stored and then sent on every successful connection.
					settings.decimalDateFormat = ((SimpleDateFormat)DateFormat.getDateFormat(context)).toPattern();
					settings.saveSettings();

					// sendMessage blocks, so it runs on a new thread instead of inside the
					// callback; no isConnected check is needed because the client has just
					// connected.
					new Thread(new Runnable() {
	                    public void run() {
				        	sendMessage("/messages/DATE_FORMAT", String.valueOf(settings.decimalDateFormat));
	                    }
					}).start();
				}
			})
			.addOnConnectionFailedListener(new OnConnectionFailedListener() {
				
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					// Only logs: the client stays unconnected, so later isConnected checks skip
					// sending and changes are kept only on the phone.
					Log.e("test", "Failed to connect to Google API Client");
				}
			})
			.build();
		// Starts the asynchronous connection; success is reported through onConnected above.
		mGoogleApiClient.connect();

		drawView = (DrawView) findViewById(R.id.draw_view);

		//Ambient Mode Preview:
		scrollview = (ScrollView) findViewById(R.id.scroll_view);
		scrollview_ambient = (ScrollView) findViewById(R.id.scroll_view_ambient);
		// The ambient controls start hidden, and only the menu toggle in onOptionsItemSelected
		// reveals them.
		scrollview_ambient.setVisibility(View.GONE);

		ImageView ivHeader = (ImageView) findViewById(R.id.iv_header);

		//Seek Bars
		final TextView tvDotSize = (TextView)findViewById(R.id.tv_dotsize);
		final SeekBar sbDotSize = (SeekBar)findViewById(R.id.sb_dotsize);
		final TextView tvDotMargin = (TextView)findViewById(R.id.tv_dotmargin);
		final SeekBar sbDotMargin = (SeekBar)findViewById(R.id.sb_dotmargin);
		final TextView tvBlockMargin = (TextView)findViewById(R.id.tv_blockmargin);
		final SeekBar sbBlockMargin = (SeekBar)findViewById(R.id.sb_blockmargin);
		final TextView tvTimeTextSize = (TextView)findViewById(R.id.tv_timetextsize);
		final SeekBar sbTimeTextSize = (SeekBar)findViewById(R.id.sb_timetextsize);

		//Checkboxes
		final CheckBox cbDrawUselessDots = (CheckBox)findViewById(R.id.cb_drawuselessdots);
		final CheckBox cbDrawSeconds = (CheckBox)findViewById(R.id.cb_drawseconds);
		final CheckBox cbDrawDecimalTime = (CheckBox)findViewById(R.id.cb_drawdecimaltime);
		final CheckBox cbDrawDecimalDate = (CheckBox)findViewById(R.id.cb_drawdecimaldate);
		final CheckBox cbDrawBatteryIndicator = (CheckBox)findViewById(R.id.cb_drawbatteryindicator);
		final CheckBox cbDrawShadow = (CheckBox)findViewById(R.id.cb_drawshadow);

		final CheckBox cbDrawUselessDotsAmbient = (CheckBox)findViewById(R.id.cb_drawuselessdotsambient);
		final CheckBox cbDrawDecimalTimeAmbient = (CheckBox)findViewById(R.id.cb_drawdecimaltimeambient);
		final CheckBox cbDrawDecimalDateAmbient = (CheckBox)findViewById(R.id.cb_drawdecimaldateambient);
		final CheckBox cbDrawBatteryIndicatorAmbient = (CheckBox)findViewById(R.id.cb_drawbatteryindicatorambient);

		//Colors
		final TextView tvBackgroundColor = (TextView)findViewById(R.id.tv_background_color);
		final View vBackgroundColor = findViewById(R.id.v_color_indicator_background);
		final ImageButton ibBackgroundColorPicker = (ImageButton)findViewById(R.id.ib_color_picker_background);
		final ImageButton ibBackgroundColorEdit = (ImageButton)findViewById(R.id.ib_color_edit_background);
		final TextView tvDotsOnColor = (TextView)findViewById(R.id.tv_dots_on_color);
		final View vDotsOnColor = findViewById(R.id.v_color_indicator_dots_on);
		final ImageButton ibDotsOnColorPicker = (ImageButton)findViewById(R.id.ib_color_picker_dots_on);
		final ImageButton ibDotsOnColorEdit = (ImageButton)findViewById(R.id.ib_color_edit_dots_on);
		final TextView tvDotsOffColor = (TextView)findViewById(R.id.tv_dots_off_color);
		final View vDotsOffColor = findViewById(R.id.v_color_indicator_dots_off);
		final ImageButton ibDotsOffColorPicker = (ImageButton)findViewById(R.id.ib_color_picker_dots_off);
		final ImageButton ibDotsOffColorEdit = (ImageButton)findViewById(R.id.ib_color_edit_dots_off);
		final TextView tvDecimalTextColor = (TextView)findViewById(R.id.tv_decimal_text_color);
		final View vDecimalTextColor = findViewById(R.id.v_color_decimal_text);
		final ImageButton ibDecimalTextColorPicker = (ImageButton)findViewById(R.id.ib_color_picker_decimal_text);
		final ImageButton ibDecimalTextColorEdit = (ImageButton)findViewById(R.id.ib_color_edit_decimal_text);
		final TextView tvShadowColor = (TextView)findViewById(R.id.tv_shadow_color);
		final View vShadowColor = findViewById(R.id.v_color_shadow);
		final ImageButton ibShadowColorPicker = (ImageButton)findViewById(R.id.ib_color_picker_shadow);
		final ImageButton ibShadowColorEdit = (ImageButton)findViewById(R.id.ib_color_edit_shadow);
		
		//Image Loader
		final Button btnSelectImage = (Button)findViewById(R.id.btn_select_background_image);
		btnRemoveImage = (Button)findViewById(R.id.btn_remove_background_image);
		final SeekBar sbBackgroundImageAlpha = (SeekBar)findViewById(R.id.sb_background_color_alpha);
		pbImageLoader = (ProgressBar)findViewById(R.id.pb_image_loader);
		
		// With no bitmap loaded there is nothing to remove, so the button is hidden; the image
		// targets make it visible again after a load.
		if(settings.backgroundImagePhone == null)
			btnRemoveImage.setVisibility(View.GONE);

		//Set pre selected colors
		vBackgroundColor.setBackgroundColor(settings.colorBackground);
		vDotsOffColor.setBackgroundColor(settings.colorDotsOff);
		vDotsOnColor.setBackgroundColor(settings.colorDotsOn);
		vDecimalTextColor.setBackgroundColor(settings.colorDecimalText);
		vShadowColor.setBackgroundColor(settings.colorShadow);

		//Load header image
		Picasso.with(context)
			.load("file:///android_asset/settings_header.jpg")
			.fit()
			.centerCrop()
			.into(ivHeader);

		// Starts an asynchronous restore of the saved image, if the file exists; the result
		// arrives through imageLoadTarget.
		loadBackgroundImage();

		// The loader bar is hidden at start, and only a newly picked image in onActivityResult
		// shows it.
		pbImageLoader.setVisibility(View.GONE);

		//Load pre-selected Seekbar values
		tvDotSize.setText(String.valueOf(settings.dotSize));
		// The dot size bar counts from 5: progress is dotSize minus 5, so a stored size of 12 puts
		// the thumb at 7, and progress 0 maps back to size 5. The dot margin and text size bars
		// use the same offset; the block margin and alpha bars use the raw value.
		sbDotSize.setProgress(settings.dotSize - 5);

		tvDotMargin.setText(String.valueOf(settings.dotMargin));
		sbDotMargin.setProgress(settings.dotMargin - 5);

		tvBlockMargin.setText(String.valueOf(settings.hourMinuteSecondMargin));
		// No offset here: the block margin bar shows and stores its progress unchanged, so
		// progress 0 stores a margin of 0.
		sbBlockMargin.setProgress(settings.hourMinuteSecondMargin);

		tvTimeTextSize.setText(String.valueOf(settings.textSize));
		sbTimeTextSize.setProgress(settings.textSize - 5);

		sbBackgroundImageAlpha.setProgress(settings.backgroundAlpha);

		//Load pre-selected checkboxes
		cbDrawUselessDots.setChecked(settings.drawUselessDots);
		cbDrawSeconds.setChecked(settings.drawSeconds);
		cbDrawDecimalDate.setChecked(settings.drawDecimalDate);
		cbDrawDecimalTime.setChecked(settings.drawDecimalTime);
		cbDrawBatteryIndicator.setChecked(settings.drawBatteryIndicator);
		cbDrawShadow.setChecked(settings.drawShadow);

		cbDrawUselessDotsAmbient.setChecked(settings.drawUselessDotsAmbient);
		cbDrawDecimalDateAmbient.setChecked(settings.drawDecimalDateAmbient);
		cbDrawDecimalTimeAmbient.setChecked(settings.drawDecimalTimeAmbient);
		cbDrawBatteryIndicatorAmbient.setChecked(settings.drawBatteryIndicatorAmbient);

		//Set Listeners
		sbDotSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) 
			{
				tvDotSize.setText(String.valueOf(progress + 5));
				// progress and seek.getProgress() hold the same value here; both are shifted by 5,
				// so progress 7 shows and stores 12.
				settings.dotSize = seek.getProgress() + 5;
				drawView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				settings.saveSettings();
				// Copied into a final local so the Runnable can capture it; it is the same +5
				// value that onProgressChanged stored.
				final int sendValue = seekBar.getProgress() + 5;
				if(mGoogleApiClient.isConnected()){
					// A new thread per release keeps the blocking sendMessage off the main thread.
					new Thread(new Runnable() {
	                    public void run() {
	                    	sendMessage("/messages/DOT_SIZE", String.valueOf(sendValue));
	                    }
					}).start();
				}
			}
		});

		// Same pattern as the dot size bar, with the +5 offset applied to the dot margin.
		sbDotMargin.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) 
			{
				tvDotMargin.setText(String.valueOf(progress + 5));
				settings.dotMargin = seek.getProgress() + 5;
				drawView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				settings.saveSettings();
				final int sendValue = seekBar.getProgress() + 5;
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
	                    public void run() {
	                    	sendMessage("/messages/DOT_MARGIN", String.valueOf(sendValue));
	                    }
					}).start();
				}
			}
		});

		// Same pattern again, but without an offset: the label, the setting and the message all
		// use the raw progress.
		sbBlockMargin.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) 
			{
				tvBlockMargin.setText(String.valueOf(progress));
				settings.hourMinuteSecondMargin = seek.getProgress();
				drawView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				settings.saveSettings();
				final int sendValue = seekBar.getProgress();
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
			            public void run() {
			            	sendMessage("/messages/BLOCK_MARGIN", String.valueOf(sendValue));
			            }
					}).start();
				}
			}
		});

		// Same +5 pattern for the time text size, so progress 0 gives text size 5.
		sbTimeTextSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) 
			{
				tvTimeTextSize.setText(String.valueOf(progress + 5));
				settings.textSize = seek.getProgress() + 5;
				drawView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				settings.saveSettings();
				final int sendValue = seekBar.getProgress() + 5;
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
			            public void run() {
			            	sendMessage("/messages/TIME_TEXT_SIZE", String.valueOf(sendValue));
			            }
					}).start();
				}
			}
		});

		// Each checkbox listener follows the same order: store the flag, save, redraw the preview,
		// then send it when connected.
		final OnCheckedChangeListener occlDrawSecondsListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawSeconds = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				// Message payloads are bytes of text, so the boolean travels as the literal string
				// true or false.
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_SECONDS_DOTS", sendValue);
						}
					}).start();
				}
			}
		};
		cbDrawSeconds.setOnCheckedChangeListener(occlDrawSecondsListener);

		// The settings field and the message path use different words for this same flag; the
		// message is sent under DRAW_UNUSED_DOTS.
		cbDrawUselessDots.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawUselessDots = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_UNUSED_DOTS", sendValue);
						}
					}).start();
				}
			}
		});

		// Same flow for showing the decimal time.
		cbDrawDecimalTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawDecimalTime = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_DECIMAL_TIME", sendValue);
						}
					}).start();
				}
			}
		});

		// Same flow for showing the decimal date.
		cbDrawDecimalDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawDecimalDate = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_DECIMAL_DATE", sendValue);
						}
					}).start();
				}
			}
		});

		// Same flow for the battery indicator.
		cbDrawBatteryIndicator.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawBatteryIndicator = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_BATTERY_INDICATOR", sendValue);
						}
					}).start();
				}
			}
		});

		// Same flow for the shadow flag; the shadow colour has its own picker further down.
		cbDrawShadow.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawShadow = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_SHADOW", sendValue);
						}
					}).start();
				}
			}
		});

		//Ambient
		cbDrawUselessDotsAmbient.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawUselessDotsAmbient = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_UNUSED_DOTS_AMBIENT", sendValue);
						}
					}).start();
				}
			}
		});

		cbDrawDecimalTimeAmbient.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawDecimalTimeAmbient = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_DECIMAL_TIME_AMBIENT", sendValue);
						}
					}).start();
				}
			}
		});

		cbDrawDecimalDateAmbient.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawDecimalDateAmbient = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_DECIMAL_DATE_AMBIENT", sendValue);
						}
					}).start();
				}
			}
		});

		cbDrawBatteryIndicatorAmbient.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				settings.drawBatteryIndicatorAmbient = isChecked;

				settings.saveSettings();

				drawView.invalidate();
				
				final String sendValue;
				if(isChecked)
					sendValue = "true";
				else
					sendValue = "false";
				
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/DRAW_BATTERY_INDICATOR_AMBIENT", sendValue);
						}
					}).start();
				}
			}
		});

		//Color picker listeners
		final OnClickListener backgroundColorListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ColorPickerDialog cpdPicker = new ColorPickerDialog(context);
				cpdPicker.setNegativeButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cpdPicker.dismiss();
					}
				});
				cpdPicker.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copied into a final local so the sending thread uses the colour picked
						// at this moment.
						final int color = cpdPicker.getColor();
						vBackgroundColor.setBackgroundColor(color);
						cpdPicker.dismiss();
						// Both the int field and the matching Paint are updated, so the Paint's
						// colour changes in place alongside the stored value.
						settings.colorBackground = color;
						settings.backgroundPaint.setColor(color);
						settings.saveSettings();
						drawView.invalidate();
						
						if(mGoogleApiClient.isConnected()){
							new Thread(new Runnable() {
								public void run() {
									// The colour is sent as a signed decimal int: opaque red
									// 0xFFFF0000 becomes the text -65536.
									sendMessage("/messages/COLOR_BACKGROUND", String.valueOf(color));
								}
							}).start();
						}
					}
				});
				// Preset before show, so the dialog opens on the current background colour.
				cpdPicker.setColor(settings.colorBackground);
				cpdPicker.show();
			}
		};
		tvBackgroundColor.setOnClickListener(backgroundColorListener);
		ibBackgroundColorPicker.setOnClickListener(backgroundColorListener);

		// Same picker flow for the colour of dots that are off, updating colorDotsOff and
		// dotOffPaint.
		final OnClickListener dotsOffColorListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ColorPickerDialog cpdPicker = new ColorPickerDialog(context);
				cpdPicker.setNegativeButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cpdPicker.dismiss();
					}
				});
				cpdPicker.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int color = cpdPicker.getColor();
						vDotsOffColor.setBackgroundColor(color);
						cpdPicker.dismiss();
						settings.colorDotsOff = color;
						settings.dotOffPaint.setColor(color);
						settings.saveSettings();
						drawView.invalidate();
						
						if(mGoogleApiClient.isConnected()){
							new Thread(new Runnable() {
								public void run() {
									sendMessage("/messages/COLOR_DOTS_OFF", String.valueOf(color));
								}
							}).start();
						}
					}
				});
				cpdPicker.setColor(settings.colorDotsOff);
				cpdPicker.show();
			}
		};
		tvDotsOffColor.setOnClickListener(dotsOffColorListener);
		ibDotsOffColorPicker.setOnClickListener(dotsOffColorListener);

		// Same picker flow for the colour of dots that are on, updating colorDotsOn and
		// dotOnPaint.
		final OnClickListener dotsOnColorListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ColorPickerDialog cpdPicker = new ColorPickerDialog(context);
				cpdPicker.setNegativeButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cpdPicker.dismiss();
					}
				});
				cpdPicker.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int color = cpdPicker.getColor();
						vDotsOnColor.setBackgroundColor(color);
						cpdPicker.dismiss();
						settings.colorDotsOn = color;
						settings.dotOnPaint.setColor(color);
						settings.saveSettings();
						drawView.invalidate();
						
						if(mGoogleApiClient.isConnected()){
							new Thread(new Runnable() {
								public void run() {
						        	sendMessage("/messages/COLOR_DOTS_ON", String.valueOf(color));
								}
							}).start();
						}
					}
				});
				cpdPicker.setColor(settings.colorDotsOn);
				cpdPicker.show();
			}
		};
		tvDotsOnColor.setOnClickListener(dotsOnColorListener);
		ibDotsOnColorPicker.setOnClickListener(dotsOnColorListener);
		
		// Same picker flow for the decimal text colour; the setting and the paint are
		// colorDecimalText and textPaint, and the message path names decimal time text.
		final OnClickListener decimalTextColorListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ColorPickerDialog cpdPicker = new ColorPickerDialog(context);
				cpdPicker.setNegativeButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cpdPicker.dismiss();
					}
				});
				cpdPicker.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int color = cpdPicker.getColor();
						vDecimalTextColor.setBackgroundColor(color);
						cpdPicker.dismiss();
						settings.colorDecimalText = color;
						settings.textPaint.setColor(color);
						settings.saveSettings();
						drawView.invalidate();
						
						if(mGoogleApiClient.isConnected()){
							new Thread(new Runnable() {
								public void run() {
						        	sendMessage("/messages/COLOR_DECIMAL_TIME_TEXT", String.valueOf(color));
								}
							}).start();
						}
					}
				});
				cpdPicker.setColor(settings.colorDecimalText);
				cpdPicker.show();
			}
		};
		tvDecimalTextColor.setOnClickListener(decimalTextColorListener);
		ibDecimalTextColorPicker.setOnClickListener(decimalTextColorListener);

		// Same picker flow for the shadow colour, updating colorShadow and shadowPaint.
		final OnClickListener shadowColorListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ColorPickerDialog cpdPicker = new ColorPickerDialog(context);
				cpdPicker.setNegativeButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cpdPicker.dismiss();
					}
				});
				cpdPicker.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int color = cpdPicker.getColor();
						vShadowColor.setBackgroundColor(color);
						cpdPicker.dismiss();
						settings.colorShadow = color;
						settings.shadowPaint.setColor(color);
						settings.saveSettings();
						drawView.invalidate();
						
						if(mGoogleApiClient.isConnected()){
							new Thread(new Runnable() {
								public void run() {
						        	sendMessage("/messages/COLOR_SHADOW", String.valueOf(color));
								}
							}).start();
						}
					}
				});
				cpdPicker.setColor(settings.colorShadow);
				cpdPicker.show();
			}
		};
		tvShadowColor.setOnClickListener(shadowColorListener);
		ibShadowColorPicker.setOnClickListener(shadowColorListener);

		//Add color edit input listeners
		ibBackgroundColorEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint shows the current colour without its alpha byte: masking with 0xFFFFFF
				// keeps the low 24 bits and %06X pads them to six upper-case digits, so 0xFF336699
				// gives 336699 and 0xFF0000FF gives 0000FF.
				String oldColor = String.format("%06X", (0xFFFFFF & settings.colorBackground));
				final EditText input = new EditText(context);
				input.setHint(oldColor);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.hexInputTitle))
					.setView(input)
					.setPositiveButton(getResources().getString(R.string.colorpicker_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Input is trimmed and must be exactly six characters that isHex
							// accepts; anything else is dropped silently and the dialog closes
							// with the colour unchanged.
							String value = input.getText().toString().trim();
							if(value.length() == 6 && !value.isEmpty() && isHex(value)){
								// Color.parseColor with #RRGGBB returns an opaque colour, so
								// FF0000 becomes 0xFFFF0000; whatever alpha the old colour had is
								// replaced by full opacity.
								final int color = Color.parseColor("#" + value);
								settings.colorBackground = color;
								settings.backgroundPaint.setColor(color);
								vBackgroundColor.setBackgroundColor(color);
								settings.saveSettings();
								drawView.invalidate();
								
								if(mGoogleApiClient.isConnected()){
									new Thread(new Runnable() {
										public void run() {
								        	sendMessage("/messages/COLOR_BACKGROUND", String.valueOf(color));
										}
									}).start();
								}
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.colorpicker_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					builder.show();
			}
		});

		// Same hex input flow for the colour of dots that are on.
		ibDotsOnColorEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldColor = String.format("%06X", (0xFFFFFF & settings.colorDotsOn));
				final EditText input = new EditText(context);
				input.setHint(oldColor);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.hexInputTitle))
					.setView(input)
					.setPositiveButton(getResources().getString(R.string.colorpicker_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							if(value.length() == 6 && !value.isEmpty() && isHex(value)){
								final int color = Color.parseColor("#" + value);
								settings.colorDotsOn = color;
								settings.dotOnPaint.setColor(color);
								vDotsOnColor.setBackgroundColor(color);
								settings.saveSettings();
								drawView.invalidate();
								
								if(mGoogleApiClient.isConnected()){
									new Thread(new Runnable() {
										public void run() {
								        	sendMessage("/messages/COLOR_DOTS_ON", String.valueOf(color));
										}
									}).start();
								}
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.colorpicker_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					builder.show();
			}
		});

		// Same hex input flow for the colour of dots that are off.
		ibDotsOffColorEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldColor = String.format("%06X", (0xFFFFFF & settings.colorDotsOff));
				final EditText input = new EditText(context);
				input.setHint(oldColor);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.hexInputTitle))
					.setView(input)
					.setPositiveButton(getResources().getString(R.string.colorpicker_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							if(value.length() == 6 && !value.isEmpty() && isHex(value)){
								final int color = Color.parseColor("#" + value);
								settings.colorDotsOff = color;
								settings.dotOffPaint.setColor(color);
								vDotsOffColor.setBackgroundColor(color);
								settings.saveSettings();
								drawView.invalidate();

								if(mGoogleApiClient.isConnected()){
									new Thread(new Runnable() {
										public void run() {
								        	sendMessage("/messages/COLOR_DOTS_OFF", String.valueOf(color));
										}
									}).start();
								}
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.colorpicker_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					builder.show();
			}
		});

		// Same hex input flow for the decimal text colour.
		ibDecimalTextColorEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldColor = String.format("%06X", (0xFFFFFF & settings.colorDecimalText));
				final EditText input = new EditText(context);
				input.setHint(oldColor);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.hexInputTitle))
					.setView(input)
					.setPositiveButton(getResources().getString(R.string.colorpicker_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							if(value.length() == 6 && !value.isEmpty() && isHex(value)){
								final int color = Color.parseColor("#" + value);
								settings.colorDecimalText = color;
								settings.textPaint.setColor(color);
								vDecimalTextColor.setBackgroundColor(color);
								settings.saveSettings();
								drawView.invalidate();
								
								if(mGoogleApiClient.isConnected()){
									new Thread(new Runnable() {
										public void run() {
								        	sendMessage("/messages/COLOR_DECIMAL_TIME_TEXT", String.valueOf(color));
										}
									}).start();
								}
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.colorpicker_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					builder.show();
			}
		});

		// Same hex input flow for the shadow colour.
		ibShadowColorEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldColor = String.format("%06X", (0xFFFFFF & settings.colorShadow));
				final EditText input = new EditText(context);
				input.setHint(oldColor);

				AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getResources().getString(R.string.hexInputTitle))
					.setView(input)
					.setPositiveButton(getResources().getString(R.string.colorpicker_button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString().trim();
							if(value.length() == 6 && !value.isEmpty() && isHex(value)){
								final int color = Color.parseColor("#" + value);
								settings.colorShadow = color;
								settings.shadowPaint.setColor(color);
								vShadowColor.setBackgroundColor(color);
								settings.saveSettings();
								drawView.invalidate();
								
								if(mGoogleApiClient.isConnected()){
									new Thread(new Runnable() {
										public void run() {
								        	sendMessage("/messages/COLOR_SHADOW", String.valueOf(color));
										}
									}).start();
								}
							}
						}
					})
					.setNegativeButton(getResources().getString(R.string.colorpicker_button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					builder.show();
			}
		});
		
		// The image alpha uses the raw progress; it is updated live for the preview and saved and
		// sent only when the finger lifts.
		sbBackgroundImageAlpha.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) 
			{
				settings.backgroundAlpha = seek.getProgress();
				drawView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
				settings.saveSettings();
				final int sendValue = seekBar.getProgress();
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
						public void run() {
							sendMessage("/messages/BACKGROUND_ALPHA", String.valueOf(sendValue));
						}
					}).start();
				}
			}
		});
		
		// Asks any app that can return an image for one; request code 100 is matched in
		// onActivityResult.
		btnSelectImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 100);
			}
		});
		
		// Clears the bitmap in memory, deletes the saved file so loadBackgroundImage finds nothing
		// next time, and sends SHOW_BACKGROUND_IMAGE as false; no asset is sent for a removal.
		btnRemoveImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				settings.backgroundImagePhone = null;
				drawView.invalidate();
				btnRemoveImage.setVisibility(View.GONE);
				// Deletion is guarded by exists(), so pressing the button with no file on disk
				// only clears the bitmap and sends the message.
				final File bgImage = new File(settings.backgroundImagePath);
				if(bgImage.exists()) {
					bgImage.delete();
				}
				if(mGoogleApiClient.isConnected()){
					new Thread(new Runnable() {
	                    public void run() {
				        	sendMessage("/messages/SHOW_BACKGROUND_IMAGE", String.valueOf(false));
	                    }
					}).start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() 
	{
		// The client was connected in onCreate, so it is released with the screen.
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}
	
	/**
	 * Receives the image restored from disk at start. It installs the bitmap and shows the remove
	 * button, but it neither rewrites the file nor sends it. It is held in a field so the target
	 * stays strongly referenced while Picasso loads.
	 */
	private Target imageLoadTarget = new Target() {
		
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			drawView.removeBackgroundImage();
			settings.backgroundImagePhone = bitmap;
			drawView.invalidate();
			btnRemoveImage.setVisibility(View.VISIBLE);
		}
		
		// A failed restore is ignored, which leaves the preview without an image and the remove
		// button in its earlier state.
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}
	};
	
	/**
	 * Receives a newly picked image: it installs the bitmap, saves it to disk, hides the loader
	 * bar and sends the image to the watch as an asset.
	 */
	private Target saveAndShowBitmap = new Target() {
		
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			drawView.removeBackgroundImage();
			settings.backgroundImagePhone = bitmap;
			drawView.invalidate();
			btnRemoveImage.setVisibility(View.VISIBLE);
			
			//Save the new bitmap
			File file = new File(settings.backgroundImagePath);
			try {
				file.createNewFile();
				FileOutputStream ostream = new FileOutputStream(file);
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
				
				ostream.close();
			} catch (Exception e) {
				  e.printStackTrace();
			}
			
			pbImageLoader.setVisibility(View.GONE);
			// putDataItem inside sendAsset is not awaited, so unlike sendMessage this call can run
			// directly in the callback.
			sendAsset("/BACKGROUND_IMAGE", bitmap);
		}
		
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}
	};

	/**
	 * Handles only request code 100 with RESULT_OK; a cancelled pick changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		
		switch(requestCode) 
		{ 
		case 100:
			if(resultCode == Activity.RESULT_OK)
			{  
				final Uri selectedImage = imageReturnedIntent.getData();
				// resize with centerCrop scales the image to cover 800x800 and trims the overflow,
				// so a 1600x1200 photo is scaled to about 1067x800 and then cropped to 800x800.
				// skipMemoryCache makes Picasso decode the picked image again instead of looking
				// it up in its memory cache.
				Picasso.with(context)
					.load(selectedImage)
					.resize(800, 800)
					.skipMemoryCache()
					.centerCrop()
					.into(saveAndShowBitmap);
				// Shown after the load has been queued; saveAndShowBitmap hides it when the bitmap
				// arrives.
				pbImageLoader.setVisibility(View.VISIBLE);
			}
			 
		// Request codes other than 100, and case 100 once handled, end here and do nothing more.
		default: break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();

		//Toggle Ambient Mode Preview
		if(id == R.id.action_ambient_toggle)
		{
			// The flag is only flipped in memory and nothing is sent to the watch; the preview
			// redraws and the matching control panel is swapped in.
			settings.ambientModePreview = !settings.ambientModePreview;
			drawView.invalidate();

			if(settings.ambientModePreview)
			{
				scrollview_ambient.setVisibility(View.VISIBLE);
				scrollview.setVisibility(View.GONE);
			} else {
				scrollview_ambient.setVisibility(View.GONE);
				scrollview.setVisibility(View.VISIBLE);
			}

			// Returning true marks the toggle as handled, so the superclass never sees it.
			return true;
		}

		//Default
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Blocks twice: once for the list of connected nodes and once for each send, so it must run
	 * off the main thread, and every caller here starts a new Thread for it. Each connected node
	 * gets the same path and payload; with no connected node the loop sends nothing. getBytes uses
	 * Android's default charset, UTF-8, so the ASCII payloads here are one byte per character.
	 */
	private void sendMessage( final String identifier, final String message ) 
	{
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		for (Node node : nodes.getNodes()) {
			Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), identifier, message.getBytes()).await();
		}
	}
	
	/**
	 * Puts the bitmap as an asset under the key background_image in a data item at the given path;
	 * a later put to the same path replaces that item's contents.
	 */
	private void sendAsset(final String identifier, Bitmap bitmap) 
	{
		Asset asset = createAssetFromBitmap(bitmap);
		PutDataMapRequest dataMap = PutDataMapRequest.create(identifier);
		dataMap.getDataMap().putAsset("background_image", asset);
		PutDataRequest request = dataMap.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, request);
	}
	
	/**
	 * PNG is lossless, so the quality argument of 100 has no effect on the bytes that reach the
	 * asset.
	 */
	private static Asset createAssetFromBitmap(Bitmap bitmap) {
	    final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
	    return Asset.createFromBytes(byteStream.toByteArray());
	}
	
	/**
	 * Does nothing when no saved file exists, so on a first start the preview simply shows no
	 * image.
	 */
	private void loadBackgroundImage() 
	{
		final File bgImage = new File(settings.backgroundImagePath);
		if(bgImage.exists()){
			// skipMemoryCache makes Picasso decode the file on disk rather than reuse an earlier
			// load of the same path, which matters because every picked image is saved under that
			// one path.
			Picasso.with(context)
				.load(bgImage)
				.skipMemoryCache()
				.into(imageLoadTarget);
		}
	}

	/**
	 * Accepts a string exactly when Integer.parseInt in base 16 does; an empty string throws and
	 * returns false. For the six-character inputs the callers pass, the largest value, FFFFFF or
	 * 16777215, fits in an int, so overflow never rejects valid input.
	 */
	private static boolean isHex(String str) { 
		try { 
			Integer.parseInt(str, 16);
			return true;
		} catch(NumberFormatException e) { 
			return false; 
		}
	}
}
