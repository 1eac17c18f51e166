/*
 * Hosts the game: it loads the native library, works out a writable files folder into FULL_PATH,
 * then hands start-up to LoadedData, which later puts the GL surface into the static mGLView.
 * Lifecycle events, the Back key, accelerometer shakes and name entry are forwarded to that
 * surface, which queues them for native code. Every forwarding path checks mGLView for null,
 * because it stays null until LoadedData has swapped in the main layout. Most shared state is
 * static, so it outlives a single activity instance until onDestroy kills the process.
 */
package com.gallavel.aloneatwar2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.mobclix.android.sdk.Mobclix;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.io.File;

public class DemoActivity extends Activity implements SensorListener  { 	
		/**
		 * Set in onCreate to the current activity; it is static so code without an activity
		 * reference can reach it.
		 */
		public static Context context;
		private static native void nativeSetJNI();	
		private static native void nativeStatusDaily(boolean status);		
		private static native void nativeDidVideo(int status);
		private static native void nativeAddCoins(int count);
				
		private static final String TAG = "MyGame";		
		
		public static MobclixMMABannerXLAdView adview_banner;
		/**
		 * Stays null until LoadedData's handler sets the main layout; every caller in this class
		 * checks it first.
		 */
		public static MoobGLSurface mGLView = null;
		public LoadedData load_data;
		private int MOV_none = 0, MOV_intro = 1, MOV_intro2 = 2,MOV_new_game = 3, MOV_game_over = 4, MOV_winner = 5;	 
		/**
		 * PlayVideo stores the video id here just before starting VideoViewDemo; no Intent extra
		 * carries it.
		 */
		static int MEDIA = 0;		
		public static String Name = "";
		/**
		 * Base folder for game files; both branches in onCreate end it with a slash. LoadedData
		 * copies it when constructed and appends "assets/" once extraction is done.
		 */
		public static String FULL_PATH = "";
		
		public static int g_iScreenWidth = 0, g_iScreenHeight = 0;
		public static boolean bSvorot = false;
		public static boolean load_of = false;
				
	    public static boolean void_InitJava = false; 	    	    	    
	    
	    private static final int SHAKE_THRESHOLD = 800;
        
		private SensorManager sensorMgr;
		private static final int DIALOG_TEXT_ENTRY = 1;
		public static boolean demo = false;
		boolean accelSupported = false;
		/**
		 * With -1, the first sample always passes the 100 ms gate, and its speed is tiny because
		 * diffTime is then the whole clock value.
		 */
		private long lastUpdate = -1;
		private float last_x, last_y, last_z;
		private float x, y, z;
	    
	    
	    static{
	        System.loadLibrary( "moob" );
	    }
	    
	    // True only for a non-empty string made entirely of allowed Latin letters, digits and punctuation
	    public static boolean LatinCharsOnly(String ss){
	    	boolean found = false;
	    	for (int i=0; i<ss.length(); i++){
	    		// The range ' '..'9' already covers space, digits and the punctuation
	    		// !"#$%&'()*+,-./, so several later checks repeat it; letters outside A-Z and a-z
	    		// fail.
	    		if ((ss.charAt(i)>='a' && ss.charAt(i)<='z') || (ss.charAt(i)>='A' && ss.charAt(i)<='Z') || (ss.charAt(i)>=' ' && ss.charAt(i)<='9') 
	    			|| ss.charAt(i)=='-' || ss.charAt(i)=='!' || ss.charAt(i)==' ' || ss.charAt(i)=='"' || ss.charAt(i)=='#'  || ss.charAt(i)=='$' || ss.charAt(i)=='%'  
	    			|| ss.charAt(i)=='&' || ss.charAt(i)=='\'' || ss.charAt(i)=='(' || ss.charAt(i)==')' || ss.charAt(i)=='*' || ss.charAt(i)=='+' || ss.charAt(i)==','
	    			|| ss.charAt(i)=='.' || ss.charAt(i)=='/' || ss.charAt(i)==':' || ss.charAt(i)==';' || ss.charAt(i)=='<' || ss.charAt(i)=='='
	    			|| ss.charAt(i)=='>' || ss.charAt(i)=='?' || ss.charAt(i)=='[' || ss.charAt(i)=='\\' || ss.charAt(i)==']' || ss.charAt(i)=='{' || ss.charAt(i)=='}' 
	    			|| ss.charAt(i)=='|' || ss.charAt(i)=='~') 
	    					found = true;
	    		else {
	    			found = false;
	    			break;
	    		}
	    	}
	    	return found;
	    }
		
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog=null;
	        // Only DIALOG_TEXT_ENTRY builds a dialog; any other id returns null.
	        switch (id) {
	        case DIALOG_TEXT_ENTRY:
	            final View textEntryView = LayoutInflater.from(this).inflate(
	                                        R.layout.alert_dialog_text_entry, null);
	            dialog=new AlertDialog.Builder(this)
	            .setTitle("Enter your name")
	            .setView(textEntryView)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {	  
		            	EditText myEdit = textEntryView.findViewById(R.id.username_edit);
		            	String text = myEdit.getText().toString();
		            	// One of three replies reaches native code: "" for empty input, "error"
		            	// when LatinCharsOnly rejects a character, and otherwise the text as
		            	// typed.
		            	if (mGLView != null){
		            		if (text.length() == 0) mGLView.ReturnName("");										
							else								
								if (LatinCharsOnly(text) == false) mGLView.ReturnName("error");								
								else mGLView.ReturnName(text);								
		            	}
						
	                }
	            })
	            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                // Cancel sends nothing back, so the native side gets no reply for this
	                // request.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                
	                }
	            })
	            .create();       
	                
	        }
	        return dialog;	    	
	    }
	    
	    public void OpenDialogName(){
	    	Log.i(TAG,"showDialog");		    	
	    	// showDialog must run on the UI thread, so the call is posted there, which lets
	    	// OpenDialogName be called from any thread.
	    	this.runOnUiThread(new Runnable() {		
				public void run() {
					showDialog(DIALOG_TEXT_ENTRY);					
				}
			});
	    }
	    
	    
	    /** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);               	        	  
	        Log.d( TAG, "onCreate()" );
	        
	        nativeSetJNI();
	        context = this;	
	        Mobclix.onCreate(this);
	       
	        int version = Build.VERSION.SDK_INT;	        
	        Log.i(TAG,"version = "+version);
	        // Before API 8 (FROYO), getExternalFilesDir is not available, so the app folder is
	        // built by hand. mkdir makes only the last path part, which is why the four nested
	        // paths are created parent first.
	        if (version<Build.VERSION_CODES.FROYO){
	        	File[] myNewFolder;
	        	String extStorageDirectory = ""+Environment.getExternalStorageDirectory();
	        	Log.i(TAG,"getExternalStorageDirectory = "+extStorageDirectory);	        	
	            String[] newFolder = {"/Android", "/Android/data", "/Android/data/com.gallavel.aloneatwar2","/Android/data/com.gallavel.aloneatwar2/files"};
	            myNewFolder = new File [newFolder.length];
	            for (int i=0; i<newFolder.length; i++){
	            	myNewFolder[i] = new File(extStorageDirectory + newFolder[i]);
	            	myNewFolder[i].mkdir();	            	
	            }
	            FULL_PATH = extStorageDirectory+"/Android/data/com.gallavel.aloneatwar2/files/";	        	
	        }
	        else 
	        	FULL_PATH = getExternalFilesDir(null)+"/"; 	       
	        
	        Log.i(TAG,"FULL_PATH = "+FULL_PATH);
	        // FULL_PATH must be final before this call, because the LoadedData constructor copies
	        // it and may start extraction at once.
	        load_data = new LoadedData(this);    
	        // The listener is registered in onResume, not here.
	        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE); 	        	       
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        
	        // The surface is told to resign active before it is paused; both requests go through
	        // the GL thread queue in that order.
	        if (mGLView != null) {
	        	mGLView.WillResignActive();	        		            
	        }

	        Log.d( TAG, "onPause()" );
	        // Only unregister what onResume registered successfully.
	        if (accelSupported)
	        		sensorMgr.unregisterListener(this,SensorManager.SENSOR_ACCELEROMETER);
	        
	        if (mGLView != null) {
	        	mGLView.Pause();	 	        
				if (mGLView.getRender() != null) mGLView.getRender().stopMusic();
			}
	    }

	     
	    
	    @Override
	    protected void onStop() {
	        super.onStop();
	        Log.d( TAG, "onStop()" );
	    }

	    @Override
	    protected void onStart() {
	        super.onStart();
	        Log.d( TAG, "onStart()" );
	    }

	    @Override
	    protected void onRestart() {
	        super.onRestart();
	        Log.d( TAG, "onRestart()" );
	    }	    

	    @Override
	    protected void onResume() {
	        super.onResume();                                 
	        Log.d( TAG, "onResume()" );
	         
	        // This is the legacy SensorListener API; it returns false when the device has no
	        // accelerometer.
	        accelSupported = sensorMgr.registerListener(this,
	                	SensorManager.SENSOR_ACCELEROMETER,
	                	SensorManager.SENSOR_DELAY_GAME);

	        if (!accelSupported) 	        	
	        	sensorMgr.unregisterListener(this,SensorManager.SENSOR_ACCELEROMETER);
	        
	        // On the first resume mGLView is still null, so music resumes only after the surface
	        // exists.
	        if (mGLView != null && mGLView.getRender() != null) mGLView.getRender().returnMusic();	 	        
	    }
	    
	    
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed whenever the surface exists; on the GL thread the native side
			// decides whether the activity finishes.
			if (keyCode == KeyEvent.KEYCODE_BACK && mGLView != null) {
				mGLView.pressBack();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	    
	    @Override
		public void onDestroy() {
			super.onDestroy();
			// Killing the process throws away all static state, such as mGLView, FULL_PATH and the
			// LoadedData flags, so the next launch starts from the static initialisers.
			android.os.Process.killProcess(android.os.Process.myPid());						
		}
	    
	    public static void InitJava(int _demo){
	    	Log.i(TAG,"start InitJava");    
	    	// Any nonzero _demo selects demo mode.
	    	if (_demo == 0) demo = false; 
	    	else demo = true;
	    	void_InitJava = true;
	    }
	    
	    public void PlayVideo(int _id){
	    	MEDIA = _id;
	    	Intent i = new Intent(this, VideoViewDemo.class);
	    	startActivity(i);
	    }
	    
	    public void DidVideo(int _id){	    	
	    	nativeDidVideo(_id);
	    	
	    }
	    
	    
		@Override
		public void onAccuracyChanged(int sensor, int accuracy) { 
        
        }	    
	    
	    
	    @Override
	    public void onSensorChanged(int sensor, float[] values) {
    			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
    				long curTime = System.currentTimeMillis();
    				// Samples closer together than 100 ms are dropped, which keeps diffTime above
    				// 100.
    				if ((curTime - lastUpdate) > 100) {  
    					long diffTime = (curTime - lastUpdate);  
    					lastUpdate = curTime;
       
    					x = values[SensorManager.DATA_X];  
    					y = values[SensorManager.DATA_Y];  
    					z = values[SensorManager.DATA_Z];
       
    					// Change in the summed axes per millisecond, scaled by 10000. A sum change
    					// of 10 over 120 ms gives 10/120*10000 ≈ 833, which is above
    					// SHAKE_THRESHOLD (800), so Shake fires.
    					float speed = Math.abs(x+y+z - last_x - last_y - last_z)/ diffTime * 10000;
    					if (speed > SHAKE_THRESHOLD) {
    						if (mGLView != null) mGLView.Shake();
    					}  
    					last_x = x; last_y = y; last_z = z;  
    				}  
    			}  
	    }	    
	}
