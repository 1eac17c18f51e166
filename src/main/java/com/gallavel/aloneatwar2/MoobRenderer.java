/*
 * Bridges a native game engine to Android: GLSurfaceView calls onSurfaceCreated, then
 * onSurfaceChanged, then onDrawFrame each frame, and each of these forwards to native methods.
 * During a frame, queued touches go to the engine first. Then the engine's pending requests are
 * polled as integer ids and turned into MediaPlayer sounds, OpenFeint scores, achievements and
 * dashboards, ad banner visibility and activity calls. The frame is drawn last. The ids are
 * ordinals of the nested enums, and MediaPlayer instances are cached in a static array indexed by
 * those ordinals.
 */
package com.gallavel.aloneatwar2;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MoobRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "Renderer";
	private static boolean loadOF = false;

	/**
	 * Holds the SoundList ordinal of the music track last started by playSound, or 0 once
	 * stopSound has stopped it; returnMusic restarts the track only while this is above 0.
	 */
	private int curMusic = 0;
	/**
	 * The owning activity; it is cast to DemoActivity or Activity to post work to the UI thread
	 * and open dialogs.
	 */
	private Context context;
	public MoobRenderer(Context context) {
	  	this.context = context;
	  	Log.i(TAG, "MoobRenderer (Context context)");
	  	// The array is static, so constructing another renderer replaces the shared array and
	  	// drops references to any players cached by the earlier one.
	  	sounds=new MediaPlayer[30];
	  	int _id=0;
	    for(_id=0;_id<30;_id++){
	      sounds[_id]=null;
	    }	    
	    // Built once and reused by every score submission from saveScoresToLeaderBoard.
	    l1 =new 	Leaderboard("1171987");
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Sizes stay zero from surface creation until onSurfaceChanged reports the real ones.
		DemoActivity.g_iScreenWidth  = 0;
		DemoActivity.g_iScreenHeight = 0;	

		// Native initialisation runs only before the first onSurfaceChanged has set bLoadRender; a
		// recreated surface skips it and relies on the GL re-init in onSurfaceChanged.
		if(MoobGLSurface.bLoadRender == false){
			Log.i(TAG, "onSurfaceCreated = " + DemoActivity.FULL_PATH);		
			nativeInit(DemoActivity.FULL_PATH);
		}	
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h) {		
		// The first call only sets the flag; any later call means the surface and its GL context
		// were recreated, so native GL state is rebuilt and the view is told it is active again.
		if(MoobGLSurface.bLoadRender == false){
			MoobGLSurface.bLoadRender = true;
		}
		else{
			if(DemoActivity.mGLView != null){
				nativeInitGL();				
				DemoActivity.mGLView.DidBecomeActive();
			}
		} 
		
    	DemoActivity.g_iScreenWidth  = w;
    	DemoActivity.g_iScreenHeight = h;
    	// The size is stored for other classes before the engine is resized to match.
    	nativeResize(w, h);
	}
	
	/**
	 * Lazily creates and prepares one player per SoundList ordinal and leaves it in sounds; if a
	 * player already exists for the id, the call does nothing.
	 */
	private void createSound(int _id){
		Log.d(TAG, "createSound");
		if(sounds[_id]==null){	
			Log.d(TAG, "sounds[_id]==null");		
			String PATH_TO_FILE="";		
			
			//filenames
			if(_id == SoundList.SND_Night_Cave_96.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"music/Night_Cave_96.mp3";

			
			if(_id == SoundList.SND_arrow_hit.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/arrow_hit.wav";
			if(_id == SoundList.SND_arrow_missed.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/arrow_missed.mp3";
			if(_id == SoundList.SND_bird_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/bird_die.wav";
			if(_id == SoundList.SND_bomb_explode.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/bomb_explode.wav";
			if(_id == SoundList.SND_dog1.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dog1.wav";
			if(_id == SoundList.SND_dog_attack_1.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dog_attack_1.wav";
			if(_id == SoundList.SND_dog_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dog_die.wav";
			if(_id == SoundList.SND_dragon_fire.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dragon_fire.wav";			
			if(_id == SoundList.SND_earthquake.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/earthquake.wav";
			if(_id == SoundList.SND_enemy_archer_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_archer_die.wav";
			if(_id == SoundList.SND_enemy_axe_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_axe_die.wav";
			if(_id == SoundList.SND_enemy_boss_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_boss_die.wav";
			if(_id == SoundList.SND_enemy_boss_hit.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_boss_hit.wav";
			if(_id == SoundList.SND_enemy_shoot.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_shoot.wav";
			if(_id == SoundList.SND_enemy_sword_hit.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/enemy_sword_hit.wav";
			if(_id == SoundList.SND_lighting_strike.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/lighting_strike.wav";
			if(_id == SoundList.SND_player_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/player_die.wav";
			if(_id == SoundList.SND_player_shoot.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/player_shoot.wav";


			if(_id == SoundList.SND_dragon_die.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dragon_die.wav";
			if(_id == SoundList.SND_dragon_fireball.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/dragon_fireball.wav";
			if(_id == SoundList.SND_granade_explosion.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/granade_explosion.wav";
			if(_id == SoundList.SND_granade_throw.ordinal())PATH_TO_FILE=DemoActivity.FULL_PATH+"sound/granade_throw.wav";
	        
			// The player is stored before loading, so if loading throws, the unprepared player
			// stays cached and later calls for the same id do not try again.
			sounds[_id]=new MediaPlayer();        
           	try {
           		Log.d(TAG, "setDataSource");
           		sounds[_id].setDataSource(PATH_TO_FILE);
           		// prepare loads synchronously, so the first use of each sound blocks the calling
           		// thread, here the GL thread, until the file is ready.
           		sounds[_id].prepare(); 
           		
           	} catch (IllegalArgumentException e) {
           		Log.d(TAG, "IllegalArgumentException = " + e);
           		e.printStackTrace();
           	} catch (IllegalStateException e) {
           		Log.d(TAG, "IllegalStateException = " + e);
           		e.printStackTrace();
           	} catch (    IOException e) {
           		Log.d(TAG, "IOException = " + e);
           		e.printStackTrace();
           	}
		}
      }

	  private void playSound(int _id){
		  Log.d(TAG, "playSound _id = " + _id);
		    // Only the music track is recorded, so returnMusic can restart it later.
		    if(_id == SoundList.SND_Night_Cave_96.ordinal() )curMusic=_id;
		    
			createSound(_id);
			// Rewinding means a sound that is already playing or paused midway starts again from
			// its beginning.
			sounds[_id].seekTo(0);
			sounds[_id].start();
	  }

	  private void stopSound(int _id){
		  Log.d(TAG, "stopSound _id = " + _id);
			// Clearing curMusic here marks the music as deliberately stopped, unlike stopMusic.
			if(_id == SoundList.SND_Night_Cave_96.ordinal())curMusic=0;
			
			// Pausing rather than releasing keeps the cached player for the next playSound.
			if(sounds[_id]!=null)sounds[_id].pause();
	  }

	  /**
	   * Leaves curMusic unchanged. For example, playing SND_Night_Cave_96 sets curMusic to 1,
	   * stopMusic pauses it, and a later returnMusic sees 1 > 0 and restarts the track from the
	   * start.
	   */
	  public void stopMusic(){
		  int _id = SoundList.SND_Night_Cave_96.ordinal();			
		  if(sounds[_id]!=null)sounds[_id].pause();
	  }

	  public void returnMusic(){
		  if(curMusic>0){
			    int _id=SoundList.SND_Night_Cave_96.ordinal();
				// playSound calls createSound again, but that second call does nothing because the
				// player now exists.
				createSound(_id);
				playSound(_id);
		  }
	  }       	  

	  private   Leaderboard l1 ;
		/**
		 * Only l == 0 submits, to l1; any other value of l is ignored. The submit callbacks are
		 * empty, so the outcome is not acted on.
		 */
		private void saveScoresToLeaderBoard(int score,int l){
			if(l==0){
	    	 Score scr = new Score(score);
				 scr.submitTo(l1,new Score.SubmitToCB() {
				     @Override
				     public void onSuccess(boolean newHighScore) {
				   	}
				     @Override
				     public void onFailure(String exceptionMessage) {
				     }
				 });
			}
	 	}   	  
	/**
	 * Maps an AchivList ordinal to its fixed string and unlocks that achievement.
	 */
	private void unlockAchievement(int _id){
		String str=null;
		  if(_id == AchivList.ACH_First_blood.ordinal())str="1672552";
		  if(_id == AchivList.ACH_Private_Soldier.ordinal())str="1672572";
		  if(_id == AchivList.ACH_Sergeant.ordinal())str="1672562";
		  if(_id == AchivList.ACH_Major.ordinal())str="1672582";
		  if(_id == AchivList.ACH_Colonel.ordinal())str="1672592";
		  if(_id == AchivList.ACH_General.ordinal())str="1672602";
		  if(_id == AchivList.ACH_HeadShot.ordinal())str="1672612";
		  if(_id == AchivList.ACH_Archer.ordinal())str="1672622";
		  if(_id == AchivList.ACH_Sniper.ordinal())str="1672632";
		  if(_id == AchivList.ACH_Bringer_of_War.ordinal())str="1672642";
		  if(_id == AchivList.ACH_Robin_Hood.ordinal())str="1672652";
		  if(_id == AchivList.ACH_Yeah_Baby.ordinal())str="1672662";
		  if(_id == AchivList.ACH_Lets_rock.ordinal())str="1672672";
		  if(_id == AchivList.ACH_Bomber_man.ordinal())str="1672682";
		  if(_id == AchivList.ACH_Demolition_man.ordinal())str="1672692";
		  if(_id == AchivList.ACH_Pyromaniac.ordinal())str="1672702";
		  if(_id == AchivList.ACH_Lucky_man.ordinal())str="1672712";
		  if(_id == AchivList.ACH_World_Shaker.ordinal())str="1672722";
		  if(_id == AchivList.ACH_Lightning_master.ordinal())str="1672732";
		  if(_id == AchivList.ACH_Master_of_dragons.ordinal())str="1672742";
		  if(_id == AchivList.ACH_Healer.ordinal())str="1672752";
		  if(_id == AchivList.ACH_Dogs_hunter.ordinal())str="1672762";
		  if(_id == AchivList.ACH_Dragon_hunter.ordinal())str="1672772";
		  if(_id == AchivList.ACH_Sorcerer_killer.ordinal())str="1672782";
		  if(_id == AchivList.ACH_Air_alarm.ordinal())str="1672792";
		    	Achievement ach=new Achievement(str);
		    	ach.unlock(new Achievement.UnlockCB() {
		    	    @Override
		    	    public void onSuccess(boolean newUnlock) {
		    	    }
		    	    @Override
		    	    public void onFailure(String exceptionMessage) {
		    	    }
		    	});
	}
	static int send_score_id=0;
	static int Ad_hide_id_action=0;	
	public void onDrawFrame(GL10 gl) {
		int id;
		// Touches are sent to the engine in arrival order by repeatedly taking and removing the
		// head of the list.
		while (MoobGLSurface.touch_list.size() > 0)
		  {
			nativeTouch(MoobGLSurface.touch_list.get(0).act,
					        MoobGLSurface.touch_list.get(0).x,
					        MoobGLSurface.touch_list.get(0).y,
					        MoobGLSurface.touch_list.get(0).id);
			MoobGLSurface.touch_list.remove(0);
		  }
		
		// poll the requests queued by the native side
		id=nativeScoreL1();
		if(id>0){
		  Log.i(TAG, "score_l1_id = " + id);
		  saveScoresToLeaderBoard(id,0);
		}		
				
		// Achievement requests are drained until the engine returns 0, so any number can be
		// unlocked in one frame.
		boolean cycle = true;
		while(cycle==true){
			id=nativeAchivments();
			if(id>0){
			  Log.i(TAG, "achivments_id = " + id);
			  unlockAchievement(id);
			}
			if(id==0)cycle = false;
		}
		
		// At most one stop request is taken per frame, and it runs before the play requests below.
		id=nativeStopSound();
		if(id>0){
		  Log.i(TAG, "stop_sound_id = " + id);
		  stopSound(id);
		}
		
		cycle = true;
		while(cycle==true){
			// Play requests are drained like achievements, so several effects can start in the
			// same frame.
			id=nativePlaySound();
			if(id>0){
			  Log.i(TAG, "play_sound_id = " + id);
			  playSound(id);
			}
			if(id==0)cycle = false;
		}		

		id=nativePlaySoundLoop();		
		if(id>0){
		  Log.i(TAG, "play_sound_loop_id = " + id);
		  playSound(id);
		  // Looping is set after start, on the player that playSound has just created or rewound.
		  sounds[id].setLooping(true);
		}		

		id=nativeAdHide();
		if(id>0){
		  Log.i(TAG, "Ad_hide_id = " + id);
				  // The id is copied to a static field because the Runnable runs later on the UI
				  // thread; the value 1 shows the banner and any other positive value hides it.
				  Ad_hide_id_action=id;
					  ((DemoActivity)context).runOnUiThread(new Runnable() {
			                public void run() {
			      		         if(Ad_hide_id_action==1){			
			      				   DemoActivity.adview_banner.setVisibility(View.VISIBLE);			
			      		         }else{
			      		           DemoActivity.adview_banner.setVisibility(View.GONE);
			      		         } 	
			                }
					  });
		}		
		
		// Void calls are drained until the engine returns 0 or less; ids that match no branch
		// below are taken from the queue and ignored.
		cycle = true;
		while(cycle==true){
			id=nativeVoidCall();
			if(id>0){
				Log.i(TAG, "void_call_id = " + id);
			  // This call is made directly on the GL thread, while GetScores and InitJava post
			  // their work to the UI thread.
			  if(id==VoidCallList.VCL_OpenDialogName.ordinal())((DemoActivity)context).OpenDialogName();

				if(id==VoidCallList.VCL_GetScores.ordinal()){
					  ((DemoActivity)context).runOnUiThread(new Runnable() {
			                public void run() {	
								AllService.GetScores(context);
						   }
				      });
				}
			  if(id==VoidCallList.VCL_OpenOF.ordinal()){
				  Dashboard.open();
			  }	
			  if(id==VoidCallList.VCL_OpenLeaderboards.ordinal()){
				  Dashboard.openLeaderboards();
			  }
			  if(id==VoidCallList.VCL_OpenAchievements.ordinal()){
				  Dashboard.openAchievements();
			  }
			  if(id==VoidCallList.VCL_InitJava.ordinal()){
				  InitJava();
			  }			  
			}
			if(id<=0)cycle = false;
		}
				
		// The frame is drawn only after every queued request above has been handled.
		nativeRender();
	}

	private static native void nativeInit(String path);
	private static native void nativeInitGL();
	private static native void nativeResize(int w, int h);
	

	private static native void nativeTouch(int act, int x, int y, int id);
	private static native void nativeRender();
		 private static native void nativeFaceBookComplete();
	  
	  private static native int nativePlaySound();
	  private static native int nativePlaySoundLoop();
	  private static native int nativeStopSound();
	  private static native int nativeHeyzap();
	  
	  private static native int nativeAchivments();
	  private static native int nativeScoreL1();
	  private static native int nativeScoreL2();
	  private static native int nativeScoreL3();
	  private static native int nativeDaily();
	  
	  private static native int nativeVoidCall();
	  
	      private static native int nativeBuyFeatureCoins();
		  private static native int nativeAdHide();
		  private static native int nativeOpenFaceBook();
		  private static native int nativeSendScore();
		  private static native int nativeGameFeed();
		  private static native int nativeOpenTwitter();
		  private static native int nativeTellaFriend();
		  private static native int nativeOpenLeaderboard();
		  private static native int  nativeVideo();

	 	  /**
	 	   * Request ids from the engine are compared with these ordinals, so inserting or
	 	   * reordering constants changes which request each number means; the constant at ordinal
	 	   * 0 stands for "no request".
	 	   */
	 	  enum VoidCallList{
		     VCL_none,
			  VCL_OpenDialogName,
	          VCL_GetScores,
	          VCL_OpenOF,
	          VCL_OpenLeaderboards,
	          VCL_OpenAchievements,
	          VCL_OpenMoreApps,
	          VCL_Heyzap,
	          VCL_Buy,
	          VCL_ShowAds,
	          VCL_HideAds,
	          VCL_InitJava,
		  }		
		  /**
		   * Ordinals match the ids returned by nativeAchivments, and ordinal 0 is never unlocked
		   * because the poll loop stops on 0.
		   */
		  enum AchivList{
		     ACH_none,
		     ACH_First_blood,
		     ACH_Private_Soldier,
		     ACH_Sergeant,
		     ACH_Major,
		     ACH_Colonel,
		     ACH_General,
		     ACH_HeadShot,
		     ACH_Archer,
		     ACH_Sniper,
		     ACH_Bringer_of_War,
		     ACH_Robin_Hood,
		     ACH_Yeah_Baby,
		     ACH_Lets_rock,
		     ACH_Bomber_man,
		     ACH_Demolition_man,
		     ACH_Pyromaniac,
		     ACH_Lucky_man,
		     ACH_World_Shaker,
		     ACH_Lightning_master,
		     ACH_Master_of_dragons,
		     ACH_Healer,
		     ACH_Dogs_hunter,
		     ACH_Dragon_hunter,
		     ACH_Sorcerer_killer,
		     ACH_Air_alarm,
		  }	
		  
		  /**
		   * Indexed by SoundList ordinal; the 25 constants use ordinals 0 to 24, within the 30
		   * slots allocated in the constructor.
		   */
		  static MediaPlayer sounds[];
		 
		  /**
		   * Ordinals double as the sound ids the engine sends and as indexes into sounds.
		   */
		  enum SoundList{
		     SND_none,
		     SND_Night_Cave_96,
		     SND_Whimsy_Groove_96,
		     SND_arrow_hit,
		     SND_arrow_missed,
		     SND_bird_die,
		     SND_bomb_explode,
		     SND_dog1,
		     SND_dog_attack_1,
		     SND_dog_die,
		     SND_dragon_fire,
		     SND_earthquake,
		     SND_enemy_archer_die,
		     SND_enemy_axe_die,
		     SND_enemy_boss_die,
		     SND_enemy_boss_hit,
		     SND_enemy_shoot,
		     SND_enemy_sword_hit,
		     SND_lighting_strike,
		     SND_player_die,
		     SND_player_shoot,
		     
		     SND_dragon_die,
		     SND_dragon_fireball,
		     SND_granade_explosion,
		     SND_granade_throw,
		  }
		  
		  /**
		   * OpenFeint initialisation is posted to the UI thread rather than run on the GL thread
		   * that handles the VCL_InitJava request.
		   */
		  public void InitJava(){
			  ((Activity)context).runOnUiThread(new Runnable() {
	                public void run() {
	                	AllService.initOpenFeint(context);
	                }
			  });
		  }
}
