/*
 * Makes sure the game's assets are unpacked from the installed APK into PATH before the game
 * starts. The constructor looks for a marker file. If the marker is there it goes straight to the
 * run step; otherwise RunUnpacking shows a progress layout, and a background thread counts the APK
 * entries under assets, sets the bar maximum, extracts them and writes the marker. Results come
 * back to the UI thread through mGLRunHandler: emRun swaps in the game layout and starts video 1,
 * and emClose shows an error dialog that finishes the activity. Views, the APK path and the entry
 * count are static fields shared by these steps.
 */
package com.gallavel.aloneatwar2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class LoadedData {
	
	/**
	 * bar is updated from the worker thread, while these text views change only inside runnables
	 * posted to the UI thread.
	 */
	private static TextView text, text_title;
	Context 							    	context;
	public  static final String    		 ServerPATH	= "http://www.studio.example/clients/publisher/zs_android/";
	public  static final String    ArchiveName	= "data.zip";
	/**
	 * Appended to ArchiveName to form the marker file name "data.zip_loaded".
	 */
	public  static final String    ArchiveLoadedName	= "_loaded";
	public static String PATH = "";
	static boolean load_ok = false;
	private static ProgressBar bar;
	static boolean set_content = false;
	private Handler mGLRunHandler;		
	private static final String TAG = "LoadedData";
	private int emRun = 0, emClose = 1;
	private AlertDialog MyDialog = null;
	/**
	 * UnzipFile sets this on failure so the worker thread does not also send emRun.
	 */
	private boolean unzipError = false;
	public LoadedData(Context _context){
		context = _context;		
		// Copied once, so later changes to DemoActivity.FULL_PATH do not affect PATH.
		PATH = DemoActivity.FULL_PATH;		
		
		// A Handler made with no Looper argument binds to the thread that creates it, here the UI
		// thread running DemoActivity.onCreate. That lets handleMessage touch views while the
		// worker thread only sends messages.
		mGLRunHandler = new Handler() {
			public void handleMessage(Message m) {					
				if (m.what == emRun){
					((Activity)context).setContentView(R.layout.main);
					DemoActivity.mGLView = ((Activity)context).findViewById(R.id.glview);
					DemoActivity.adview_banner = ((Activity)context).findViewById(R.id.adview_banner);
					// Extracted entries keep their "assets/" prefix under PATH, so the game reads
					// from FULL_PATH plus "assets/".
					DemoActivity.FULL_PATH += "assets/";
					((DemoActivity)context).PlayVideo(1);
					load_ok = true;
				}
				else
					if (m.what == emClose){
					AlertDialog dialogConnectClose = new AlertDialog.Builder(context).create();
					dialogConnectClose.setTitle("Error");
					dialogConnectClose.setMessage("Can not connect to server");				
					dialogConnectClose.setButton("OK",new DialogInterface.OnClickListener() {				    		    	
						public void onClick(DialogInterface dialog, int which) {	
							((Activity) context).finish();							
						}
					});
					dialogConnectClose.show();
				}
			}
		};
		
		// The marker is written only after every entry has been extracted without an exception, so
		// its presence means an earlier run finished.
		File file = new File(PATH + ArchiveName+ArchiveLoadedName);			
		if (file.exists()){
			Log.i("myGame","File(PATH + ArchiveName+ArchiveLoadedName).exists()");
			mGLRunHandler.sendEmptyMessage(emRun);
		}
		else {
			// With arcExist true, RunUnpacking shows the progress layout only if the APK file
			// exists.
			arcExist = true;
			RunUnpacking();			
		}		
	}
	
  protected int FILESIZE;
  static boolean arcExist;
  
  public void UnzipFile(String fspath) {  
	  Log.i("LoadedData","UnzipFile = "+fspath);
      try {
          @SuppressWarnings("resource")
	      ZipFile 			Zip 		=  new ZipFile(fspath);
	      
          ZipEntry 		entry;
          Enumeration<? extends ZipEntry> ze = Zip.entries();    	  
          boolean rfile = false;
          
          int i=0;
          // Walks the enumeration by count, taking one entry per pass.
          while (i<Zip.size()){
          	entry = ze.nextElement();
	          
	          
	          String name = entry.getName();
	          rfile = false;
	          
	          // Only entries under the top-level "assets" folder are extracted
	          int count = 0;
	          // Each '/' tests the prefix before it. Only the first segment can switch rfile on,
	          // and once it is on, each parent folder is made in order. For example,
	          // "assets/gfx/a.png" makes PATH+"assets" and then PATH+"assets/gfx", "res/x.xml"
	          // stops at its first slash, and a name with no slash is never extracted.
	          for (int j=0; j<name.length();j++){
	        	  if (name.charAt(j) == '/'){	        		  
	        		 if (name.substring(0,j).compareToIgnoreCase("assets") == 0 && count == 0) rfile = true;
	        		 if (rfile){		        
	        			 new File(PATH + name.substring(0,j)).mkdir();		        
	        		 }
	        		 else j = name.length();
	        		 count++;
	        	  }
	        	  
	          }
	          
	          
	          if (rfile){
		          if (entry.isDirectory()) {	            
		              new File(PATH + entry.getName()).mkdir();
		          } else {
		        	  BufferedInputStream bis = new BufferedInputStream(Zip.getInputStream(entry));
		        	  BufferedOutputStream	bos	= new BufferedOutputStream(new FileOutputStream(PATH + entry.getName()));  
		        	  
		        	  // Both streams close even if the copy throws; the exception still reaches
		        	  // the outer catch.
		        	  try { IOUtils.copy(bis, bos); } finally {	bos.close(); bis.close(); }
	            }
		        // One step per extracted entry, the same rule getSize counts by, so the bar ends
		        // at its maximum.
		        bar.setProgress(bar.getProgress()+1);
		        ((DemoActivity) context).runOnUiThread(new Runnable() {		
					public void run() {
						setTextUnpacking();					
					}
				});
	          }
	          i++;
        }
        Zip.close();  
        File fl = new File(PATH + ArchiveName+ArchiveLoadedName); 
        fl.createNewFile();
      }catch(Exception e)   {
          Log.e("myGame", "Unzip error! MSG: "+e.toString()+"    "+e.getMessage());
          unzipError = true;
          mGLRunHandler.sendEmptyMessage(emClose);
      }    
  }	
  
  
  public void UnzipData() {  
	  	// Runs on the worker thread and counts first, so the bar's maximum is known before
	  	// extraction starts.
	  	File fl = new File(apkFilePath);
		fileExist = fl.exists();
		if (fileExist) {
			if (fileExist){				
				// maxSize starts at 0 and is static, so this adds onto any earlier count.
				maxSize += getSize();								
			}
			
			Log.i(TAG,"maxSize = "+maxSize);				
			
			bar.setMax(maxSize);
			bar.setProgress(0);
			((DemoActivity) context).runOnUiThread(new Runnable() {		
				public void run() {
					text_title.setText("Unpacking...");	
				}
			});						
			
			if (fileExist){
				UnzipFile(apkFilePath);
				new File(apkFilePath).delete();
			}	
		}
      
  }
  
  private static void setText(){
	  // Treats progress and max as bytes: 5242880 of 10485760 shows "Progress 50 (5.0 / 10.0)".
	  DecimalFormat formatter = new DecimalFormat("0");
	  DecimalFormat formatter2 = new DecimalFormat("0.0");
	  double cur = 100.0 * bar.getProgress() / bar.getMax();
	  double cur_mb = bar.getProgress() /1024.0/1024.0; 
	  double all_mb = bar.getMax() /1024.0/1024.0; 
	  text.setText("Progress " + formatter.format(cur)+ " (" + formatter2.format(cur_mb)+" / "+ formatter2.format(all_mb)+")");
  }
  
  /**
   * Shows entry counts: 30 of 120 gives "Progress 25% (30 / 120)".
   */
  private static void setTextUnpacking(){
	  DecimalFormat formatter = new DecimalFormat("0");
	  double cur = 100.0 * bar.getProgress() / bar.getMax();
	  text.setText("Progress " + formatter.format(cur)+ "% (" + formatter.format(bar.getProgress())+" / "+ formatter.format(bar.getMax())+")");
  }
  
  static boolean fileExist;
  static int maxSize = 0;
  
  static String apkFilePath = null;
  
  
  void setContent(){
	  // The static flag stops the loading layout from being inflated twice in one process.
	  if (set_content == false){			
		((Activity)context).setContentView(R.layout.loaded);			
		bar = ((Activity) context).findViewById(R.id.progressBar1);
		text_title = ((Activity)context).findViewById(R.id.textView1);
		text = ((Activity)context).findViewById(R.id.textView2);
		set_content = true;
	  }
  }
  
  
  	// Counts the entries whose top-level folder is "assets"
  	int getSize(){
  		// Only the first '/' is looked at: "assets/" and "assets/a.png" count, while "res/x.xml"
  		// and "AndroidManifest.xml" do not. On an IOException the count so far is returned.
  		int result = 0;
  		try {
	  		ZipFile Zip = new ZipFile(apkFilePath);
		    ZipEntry entry;
		    Enumeration<? extends ZipEntry> ze = Zip.entries();
		    int i=0;
		    while (i<Zip.size()){
		    	entry = ze.nextElement();
				String name = entry.getName();			          
				for (int j=0; j<name.length();j++){
					if (name.charAt(j) == '/'){
						if (name.substring(0,j).compareToIgnoreCase("assets") == 0){
							result += 1;
						}
		        	 	j = name.length();
		          	}
		            
		        }
		        i++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
  
  	void RunUnpacking(){    	  
	  	PackageManager pm = context.getPackageManager();
	  	ApplicationInfo appInfo;
	  	try {
			// The installed APK is itself a zip, and sourceDir gives its path; if the package
			// cannot be found, start-up aborts with an exception.
			appInfo = pm.getApplicationInfo("com.gallavel.aloneatwar2", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
	  	apkFilePath = appInfo.sourceDir;	  	
	  	Log.i(TAG,"apkFilePath = "+apkFilePath);	  	
	  	fileExist = new File(apkFilePath).exists();	  	
	  	if (arcExist == false || fileExist) {
	  		setContent();	  		
	  		Log.i(TAG,"setText");
	  	}
	  	
		// Extraction runs off the UI thread, and only a successful run posts emRun.
		Thread thread = new Thread() {			
			@Override public void run() {
				Log.d(TAG, "run()");	    		
				Log.d(TAG, "UnzipData");
				UnzipData();
				Log.i("myGame","UnzipData");
				if (!unzipError) mGLRunHandler.sendEmptyMessage(emRun);  	 
				}			  
			};
			// Priority 3 is below Thread.NORM_PRIORITY (5).
			thread.setPriority(3);
			thread.start();
			if (MyDialog != null) MyDialog.dismiss();	  
	  }
  
      /**
       * Back finishes the owning activity instead of only closing the dialog.
       */
      class MyProgressDialog extends ProgressDialog{

        public MyProgressDialog(Context context) {
                    super(context);
        } 

        @Override
        public void onBackPressed() {
            ((Activity) LoadedData.this.context).finish();                    
            }
        }
}
