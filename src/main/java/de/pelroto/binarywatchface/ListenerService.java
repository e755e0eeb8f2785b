/*
 * Receives watch-face configuration from a paired phone over the Wearable data layer and writes it
 * into the object returned by Settings.getInstance. Named messages each carry one value as text,
 * which onMessageReceived parses into the matching setting, updates any Paint that depends on it,
 * and then persists everything with saveSettings. A background image arrives as a data item
 * instead. The listener registered once the GoogleApiClient connects hands it to a worker thread,
 * which fetches it through loadBitmapFromAsset, writes it as PNG to the configured path and keeps
 * the decoded bitmap in the settings. Both paths change the same settings object.
 */
package de.pelroto.binarywatchface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import de.pelroto.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ListenerService extends WearableListenerService{
	GoogleApiClient mGoogleApiClient;
	Settings settings;
	
	public void onCreate(){
		super .onCreate();
		this.settings=Settings.getInstance(this);		
		
		// The data listener is added only inside onConnected, so background-image updates are
		// delivered only after connect() succeeds; a failed connection is ignored by the empty
		// callback below.
		mGoogleApiClient=new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					
					@Override
					public void onConnectionSuspended(int cause) {
						
					}
					
					@Override
					public void onConnected(Bundle bundle) {
						Wearable.DataApi.addListener(mGoogleApiClient, new DataApi.DataListener(){
							
							// Stores a background image sent from the phone
							@Override
							public void onDataChanged(DataEventBuffer dataEvents){
								Iterator<DataEvent> i=dataEvents.iterator();
								while (i.hasNext()){
									DataEvent event=i.next();
									// Only changed items on the exact path "/BACKGROUND_IMAGE" are
									// handled; deletions and every other path fall through to the
									// next event.
									if (event.getType()==DataEvent.TYPE_CHANGED&&event.getDataItem().getUri().getPath().equals("/BACKGROUND_IMAGE")){
										
										DataItem dataItem=event.getDataItem();													
										DataMapItem dataMapItem=DataMapItem.fromDataItem(dataItem);
										final Asset backgroundImageAsset=dataMapItem.getDataMap().getAsset("background_image");										
										// This listener is called on the main thread, where loadBitmapFromAsset may
										// not block, so the image is loaded and stored on a thread of its own.
										new Thread(new Runnable() {
											public void run() {
												Bitmap bitmap=loadBitmapFromAsset(backgroundImageAsset);
												
												File file=new File(settings.backgroundImagePath);
												try {											
													// createNewFile leaves an existing file in place,
													// and FileOutputStream then truncates it, so each
													// new image replaces the previous one.
													file.createNewFile();
													FileOutputStream ostream=new FileOutputStream(file);
													try {
														// PNG is lossless, so the quality argument 100 has
														// no effect on the output.
														bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
													} finally {
														ostream.close();
													}
												} catch (Exception e) {
													// Any failure while writing is only printed; the
													// bitmap below is still kept in memory even when the
													// file was not written.
													e.printStackTrace();
												} 										
												// These two assignments run on the worker thread
												// after the write, not on the thread that handles
												// messages.
												settings.backgroundImagePhone=bitmap;										
												settings.imageLoaded = false;
											}
										}).start();

										}								
									}
								}						
						});

					}
					
				})
			
				 .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
				        @Override
				        public void onConnectionFailed(ConnectionResult connectionResult) {		
				        }
				    })
				.build();
		
		mGoogleApiClient.connect();
	}
	@Override
	public void onMessageReceived(MessageEvent messageEvent){
		
		// Each payload is decoded with the platform default charset and parsed per path. Numbers
		// must be plain base-10 text: "12" gives 12, while "12px" makes Integer.valueOf throw
		// NumberFormatException, which leaves the method before saveSettings runs.
		if (messageEvent.getPath().equals("/messages/DOT_SIZE")){
			String message=new String(messageEvent.getData());
			this.settings.dotSize=Integer.valueOf(message,10);			
		}else if (messageEvent.getPath().equals("/messages/DOT_MARGIN")){
			String message=new String(messageEvent.getData());
			this.settings.dotMargin=Integer.valueOf(message, 10);	
		}else if (messageEvent.getPath().equals("/messages/BLOCK_MARGIN")){
			String message=new String(messageEvent.getData());
			this.settings.hourMinuteSecondMargin=Integer.valueOf(message, 10);
		}else if (messageEvent.getPath().equals("/messages/TIME_TEXT_SIZE")){
			String message=new String(messageEvent.getData());
			this.settings.textSize=Integer.valueOf(message, 10);
			// The new size is copied into both text paints so interactive and ambient text keep
			// the same size.
			settings.textPaint.setTextSize(settings.textSize);
			settings.textPaintAmbient.setTextSize(settings.textSize);
		}else if (messageEvent.getPath().equals("/messages/DRAW_UNUSED_DOTS")){
			String message=new String(messageEvent.getData());
			// Boolean.valueOf yields true only for "true" in any letter case; any other payload,
			// including an empty one, sets the flag to false.
			this.settings.drawUselessDots=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_SECONDS_DOTS")){
			String message=new String(messageEvent.getData());
			this.settings.drawSeconds=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_DECIMAL_TIME")){
			String message=new String(messageEvent.getData());
			this.settings.drawDecimalTime=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_DECIMAL_DATE")){
			String message=new String(messageEvent.getData());
			this.settings.drawDecimalDate=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_BATTERY_INDICATOR")){
			String message=new String(messageEvent.getData());
			this.settings.drawBatteryIndicator=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_UNUSED_DOTS_AMBIENT")){
			String message=new String(messageEvent.getData());
			this.settings.drawUselessDotsAmbient=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_SECONDS_DOTS_AMBIENT")){
			String message=new String(messageEvent.getData());
			this.settings.drawSecondsAmbient=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_DECIMAL_TIME_AMBIENT")){
			String message=new String(messageEvent.getData());
			this.settings.drawDecimalTimeAmbient=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_DECIMAL_DATE_AMBIENT")){
			String message=new String(messageEvent.getData());
			this.settings.drawDecimalDateAmbient=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_BATTERY_INDICATOR_AMBIENT")){
			String message=new String(messageEvent.getData());
			this.settings.drawBatteryIndicatorAmbient=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/DRAW_SHADOW")){
			String message=new String(messageEvent.getData());
			this.settings.drawShadow=Boolean.valueOf(message);
		}else if (messageEvent.getPath().equals("/messages/COLOR_BACKGROUND")){
			String message=new String(messageEvent.getData());
			// Colors travel as signed decimal ARGB ints, and each is pushed straight into the
			// paint that draws with it. For example, "-16777216" is 0xFF000000, which is opaque
			// black.
			this.settings.colorBackground=Integer.valueOf(message,10);
			this.settings.backgroundPaint.setColor(settings.colorBackground);
		}else if (messageEvent.getPath().equals("/messages/COLOR_DOTS_ON")){
			String message=new String(messageEvent.getData());
			this.settings.colorDotsOn=Integer.valueOf(message,10);
			settings.dotOnPaint.setColor(settings.colorDotsOn);
		}else if (messageEvent.getPath().equals("/messages/COLOR_DOTS_OFF")){
			String message=new String(messageEvent.getData());
			this.settings.colorDotsOff=Integer.valueOf(message,10);
			settings.dotOffPaint.setColor(settings.colorDotsOff);

		}else if (messageEvent.getPath().equals("/messages/COLOR_DECIMAL_TIME_TEXT")){
			String message=new String(messageEvent.getData());
			this.settings.colorDecimalText=Integer.valueOf(message,10);
			// Only textPaint gets this color; textPaintAmbient is left unchanged.
			settings.textPaint.setColor(settings.colorDecimalText);

		}else if (messageEvent.getPath().equals("/messages/COLOR_SHADOW")){
			String message=new String(messageEvent.getData());
			this.settings.colorShadow=Integer.valueOf(message,10);
			settings.shadowPaint.setColor(settings.colorShadow);
			
		}else if (messageEvent.getPath().equals("/messages/DATE_FORMAT")){
			String message=new String(messageEvent.getData());
			this.settings.decimalDateFormat = message;
				
		}else if (messageEvent.getPath().equals("/messages/BACKGROUND_ALPHA")){
			String message=new String(messageEvent.getData());
			this.settings.backgroundAlpha = Integer.valueOf(message,10);
					
		}else if (messageEvent.getPath().equals("/messages/SHOW_BACKGROUND_IMAGE")){
			String message=new String(messageEvent.getData());
			boolean value = Boolean.valueOf(message);
			// The stored image file is deleted whichever value arrives. For false the in-memory
			// bitmap is dropped too, while for true any bitmap already held in memory is kept.
			settings.imageLoaded = value;
			File file = new File(settings.backgroundImagePath);
			if (file.exists()){
				file.delete();
			}
			if (!value){				
				settings.backgroundImagePhone = null;
			}
					
		
		}else{
			// Unknown paths go to the base class, yet saveSettings below still runs for them.
			super.onMessageReceived(messageEvent);
		}
				
		this.settings.saveSettings();
	}
	/**
	 * The client stays connected while the service runs, since disconnecting it also removes the
	 * data listener that it added.
	 */
	@Override
	public void onDestroy(){
		mGoogleApiClient.disconnect();
		super.onDestroy();
	}
	/**
	 * Data items are handled by the listener added in onConnected, so this override does nothing.
	 */
	public void onDataChanged(DataEventBuffer dataItems){
		
	}
	public Bitmap loadBitmapFromAsset(Asset asset){
		if (asset==null){
			throw new IllegalArgumentException("Asset must be non-null");
		}
		// Waits at most 10000 ms for the client. A failed connection returns null, as does a
		// missing stream below, so the result can be null.
		ConnectionResult res=mGoogleApiClient.blockingConnect(10000, TimeUnit.MILLISECONDS);
		if (!res.isSuccess()){
			return null;
		}

		// await blocks until the data layer hands back a descriptor for the asset's bytes.
		InputStream stream=Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await().getInputStream();
		if (stream==null){
			return null;
		}
		try {
			// decodeStream returns null when the bytes are not a decodable image; the stream is
			// closed in either case.
			return BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showNotification(String msg){
		// Uses the fixed id 1999, so each call replaces the notification posted by the previous
		// call with that id.
		this.showNotification(msg, 1999);
	}
	
	public void showNotification(String msg, int id){


		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("Workz!")
		        .setContentText(msg);
		NotificationManagerCompat notificationManager =NotificationManagerCompat.from(this);
		// Posting with an id already shown updates that notification instead of adding another.
		notificationManager.notify(id, mBuilder.build());
	}
}
