/*
 * A GLSurfaceView that drives MoobRenderer and carries calls from Java into native game code.
 * Touches are stored as touch records in a synchronized list, while each other entry point except
 * getRender wraps one native function in queueEvent so it runs on the render thread. The
 * constructor stores itself in the static _this and mRenderer, so the static ReturnScores and
 * SendResult reach the most recently built surface and need one to exist.
 */
package com.gallavel.aloneatwar2;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MoobGLSurface extends GLSurfaceView 
{	
	public MoobRenderer getRender(){return mRenderer;}
	public static MoobRenderer mRenderer = null;
	 
	
	private static native void nativeShake();
	private static native boolean nativeBack();	 
	private static native void nativeReturnName(String name);
    private static native void nativeReturnScores(String name, String device_id, int score);
    private static native void nativeSendResult(int result);
    private static native void nativePause();
    private static native void nativeRemoveAds();
    private static native void nativeWillResignActive();
    private static native void nativeDidBecomeActive();    

    /**
     * This two-argument form is the one used when the view is inflated from a layout.
     */
    public MoobGLSurface( Context context, AttributeSet attr ) 
    {
        super( context, attr );
        this.context = context;
        _this = this;
        touch_list = Collections.synchronizedList(new ArrayList<touch>());
        mRenderer = new MoobRenderer(context);
        // setRenderer comes after mRenderer is assigned, because setting the renderer starts the
        // render thread.
        setRenderer( mRenderer );
    }      
    static boolean exit = false;      
    int x,y,id;
    
    
    public static boolean bLoadRender = false;      
    Context context;
    static MoobGLSurface _this;
    static  List<touch> touch_list;  
    private static final String TAG = "Touchs";

    @Override
	public boolean onTouchEvent(final MotionEvent e) {	 		    									
		x = (int)e.getX();
		y= (int)e.getY();
		// Only one pointer is tracked, so id is always 0.
		id = 0;

		// Codes are 1 for down, 2 for move and 3 for up; any other action, such as cancel or a
		// second finger whose action carries a pointer index, also ends up as 3.
		int act = 3;
		if (e.getAction() == MotionEvent.ACTION_DOWN) 	act = 1;
	    if (e.getAction() == MotionEvent.ACTION_MOVE) 	act = 2;
	    if (e.getAction() == MotionEvent.ACTION_UP) 	act = 3;	    
	    touch_list.add(new touch(act, x, y, id));
	    
		return true;
	}
	 
	public void ReturnName(final String str_name){		
		  queueEvent(new Runnable() {
              public void run() {
            	  MoobGLSurface.nativeReturnName(str_name);
              }
          });
	}
	
	public static void ReturnScores(final String str_name, final String device_id, final int score){		
		_this.queueEvent(new Runnable() {
			public void run() {
				MoobGLSurface.nativeReturnScores(str_name, device_id, score);
			}
		});
	}
	
	public static void SendResult(final int result){		
		_this.queueEvent(new Runnable() {
			public void run() {
				MoobGLSurface.nativeSendResult(result);
			}
		});		
	}
	
	public void RemoveAds(){
		queueEvent(new Runnable() {
            public void run() {
            	MoobGLSurface.nativeRemoveAds();
            }
        });
	}
	
	public void DidBecomeActive(){
		queueEvent(new Runnable() {
            public void run() {
            	MoobGLSurface.nativeDidBecomeActive();
            }
        });
	}

	public void WillResignActive(){
		queueEvent(new Runnable() {
            public void run() {
            	MoobGLSurface.nativeWillResignActive();
            }
        });
	}
	
	public void Shake(){
		queueEvent(new Runnable() {
            public void run() {
            	MoobGLSurface.nativeShake();
            }
        });
	}	 
	
	 
	
	 /**
	  * nativeBack returns true when the game wants to quit; finish is then called from the render
	  * thread.
	  */
	 public void pressBack() {    	
			queueEvent(new Runnable() {
	            public void run() {
	            	if (MoobGLSurface.nativeBack()) ((Activity) context).finish();
	            }
	        });
		}
    	
	public void Pause(){
		queueEvent(new Runnable() {
            public void run() {
            	MoobGLSurface.nativePause();
            }
        });
	}
	
}
