/*
 * Plays one video full-screen behind the transparent Cordova web view and lets JavaScript play,
 * pause, resume, stop and watch its progress. execute sends each action to a method that posts its
 * work to the UI thread and answers the callback from there, so replies arrive after execute has
 * returned. The field videoView is the shared state: Start sets it, Stop clears it, and the other
 * actions refuse to run while it is null. A watcher gets the position every 100 ms until Stop
 * cancels the timer. The activity's pause and resume restore the position and the paused state.
 */
package com.evrivio.videobackground;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoBackground extends CordovaPlugin {
   private static final String TAG = "BACKGROUND_VIDEO";

   private static final String ACTION_START = "play";
   private static final String ACTION_STOP = "stop";
   private static final String ACTION_PAUSE = "pause";
   private static final String ACTION_RESUME = "resume";
   private static final String ACTION_WATCH = "watch";

   /**
    * Callback of the single progress watcher; non-null blocks a second watch. Only Stop clears it,
    * so after playback completes a new watch is still refused until Stop.
    */
   CallbackContext progressCallbackContext = null;
   private static final String FILE_EXTENSION = ".mp4";
   /**
    * Drives the 100 ms progress ticks; Stop and a new watch cancel it.
    */
   private Timer timer = null;
   /**
    * Playback position in milliseconds, saved in onPause and sought back to in onResume.
    */
   private int pauseRestorePos;
   /**
    * Set by an explicit pause so that onResume does not restart a video the page paused itself.
    */
   private boolean isPlayPaused = false;

   /**
    * Non-null from a successful Start until Stop; Start refuses a second video while it is set.
    */
   private VideoView videoView = null;

   @Override
   public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
   }

   /**
    * Executes the request and returns PluginResult.
    * 
    * @param action            The action to execute.
    * @param args              JSONArry of arguments for the plugin.
    * @param callbackContext   The callback id used when calling back
    * 
    *                          into JavaScript.
    * 
    * @return True if the action was valid, false if not.
    * @throws JSONException
    */
   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
      // An exception also counts as handled, so the caller gets only the exception's error and not
      // a second INVALID ACTION error.
      boolean handled = false;
      try {
         Log.d(TAG, "ACTION: " + action);

         if (ACTION_START.equals(action)) {
            Start(args, callbackContext);
            handled = true;
         } else if (ACTION_STOP.equals(action)) {
            Stop(callbackContext);
            handled = true;
         } else if (ACTION_WATCH.equals(action)) {
            watch(callbackContext);
            handled = true;
         } else if (ACTION_PAUSE.equals(action)) {
            Pause(callbackContext);
            handled = true;
         } else if (ACTION_RESUME.equals(action)) {
            Resume(callbackContext);
            handled = true;
         }

      } catch (Exception e) {
         Log.e(TAG, "ERROR: " + e.getMessage(), e);
         callbackContext.error(TAG + ": " + e.getMessage());
         handled = true;
      }

      if (!handled) {
         callbackContext.error(TAG + ": INVALID ACTION");
      }

      return handled;

   }

   private void Start(JSONArray args, CallbackContext callbackContext) throws JSONException {
      String url = args.getString(0);
      final boolean loop = args.getBoolean(1);
      BuglyLog.i(TAG, "[PLAY]" + url);
      if (url.startsWith("file:///android_asset/")) {
         url = url.replaceFirst("file:///android_asset/",
               "android.resource://" + cordova.getActivity().getApplication().getPackageName() + "/");
         url = url.replace(FILE_EXTENSION, "");
      }

      final Uri uri = Uri.parse(url);
      // Videos whose URL has "/lobby/" may be screenshotted; all others get a secure window
      // surface below.
      final boolean inLobby = url.contains("/lobby/");
      cordova.getActivity().runOnUiThread(new Runnable() {

         @Override
         public void run() {
            try {
               if (videoView != null) {
                  callbackContext.error("cannot play:already has a video playing");
               } else {
                  videoView = new VideoView(cordova.getActivity());
                  if (!inLobby && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                     videoView.setSecure(true);// prevent screenshot
                  }
                  videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                     @Override
                     public boolean onError(MediaPlayer mp, int what, int extra) {
                        BuglyLog.e(TAG, "[onError]" + uri.toString() + " what:" + Integer.toString(what) + " extra:"
                              + Integer.toString(extra));
                        CrashReport.postCatchedException(
                              new Exception("[VideoView]:onError plz check error log for detail"));
                        // Returning false leaves the error unhandled, so VideoView's own error
                        // handling still runs and ends in the completion listener that watch
                        // installs.
                        return false;
                     }
                  });
                  videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                     @Override
                     public void onPrepared(MediaPlayer mp) {
                        // Looping is set here because the MediaPlayer only exists once the video
                        // is prepared.
                        mp.setLooping(loop);
                     }
                  });

                  videoView.setVideoURI(uri);
                  // get the layout params
                  final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                  layoutParams.gravity = Gravity.CENTER;
                  final View view = webView.getView();
                  // The web view is made transparent so the video added behind it shows through.
                  view.setBackgroundColor(Color.TRANSPARENT);
                  // add a new LayoutParms so we can center the video
                  cordova.getActivity().addContentView(videoView, layoutParams);

                  // VideoView defers the actual start until preparation finishes, so calling it
                  // right after adding the view is enough.
                  videoView.start();
                  isPlayPaused = false;

                  // The video view was added last, so the web view is raised back above it to keep
                  // the page visible and receiving input.
                  view.bringToFront();
                  view.requestFocus();
                  callbackContext.success();
               }
            } catch (Exception e) {
               BuglyLog.e(TAG, "videoView error to start:" + e.getMessage());
               CrashReport.postCatchedException(e);
               // Clearing the view lets a later play try again instead of failing with "already
               // has a video playing".
               videoView = null;
               e.printStackTrace();
               callbackContext.error(e.getMessage());
            }

         }

      });
   }

   /**
    * Marks the pause as requested by the page, which keeps onResume from restarting playback.
    */
   private void Pause(CallbackContext callbackContext) {
      cordova.getActivity().runOnUiThread(new Runnable() {

         @Override
         public void run() {
            if (videoView == null) {
               callbackContext.error("no video playing");
            } else {

               videoView.pause();
               isPlayPaused = true;
               callbackContext.success();
            }
         }
      });
   }

   private void Resume(CallbackContext callbackContext) {
      cordova.getActivity().runOnUiThread(new Runnable() {

         @Override
         public void run() {
            if (videoView == null) {
               callbackContext.error("no video playing");
            } else {
               videoView.start();
               isPlayPaused = false;
               callbackContext.success();
            }
         }
      });
   }

   /**
    * callbackContext is null when called from onDestroy or onReset. The timer is cancelled before
    * the view goes away, and the watcher is cleared so a new watch is accepted after the next
    * play.
    */
   private void Stop(CallbackContext callbackContext) {
      cordova.getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (videoView != null) {
               if (timer != null) {
                  timer.cancel();
               }
               timer = null;
               videoView.stopPlayback();
               ((ViewGroup) videoView.getParent()).removeView(videoView);
               videoView = null;
               progressCallbackContext = null;
               if (callbackContext != null) {
                  callbackContext.success();
               }
            } else {
               if (callbackContext != null) {
                  callbackContext.error("already stopped");
               }
            }
         }

      });
   }

   /**
    * Streams the current position in seconds to one JavaScript callback, e.g. 2500 ms is sent as
    * 2.5. Each result keeps the callback open; completion closes the stream with the error
    * "stopped".
    */
   private void watch(CallbackContext callbackContext) {
      cordova.getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            if (videoView == null) {
               callbackContext.error("there are no video current playing");
            } else if (progressCallbackContext != null) {
               callbackContext.error("already has watcher");
            } else {
               if (timer != null) {
                  timer.cancel();
                  timer = null;
               }
               progressCallbackContext = callbackContext;
               videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer mp) {
                     if (timer != null) {
                        timer.cancel();
                     }
                     callbackContext.error("stopped");
                  }
               });

               timer = new Timer();
               // The first tick runs 100 ms after scheduling and then every 100 ms on the timer
               // thread, which posts the reading to the UI thread.
               timer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                     cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           // Stop may have removed the view between the tick being posted and this
                           // runnable running.
                           if (videoView != null) {
                              float pos = videoView.getCurrentPosition() / 1000.0f;
                              PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, pos);
                              pluginResult.setKeepCallback(true);
                              progressCallbackContext.sendPluginResult(pluginResult);
                           }
                        }
                     });
                  }
               }, 100, 100);
            }
         }
      });
   }

   @Override
   public void onPause(boolean multitasking) {
      if (videoView != null) {
         // The position is saved before the activity pauses, because playback may have moved on by
         // the time it resumes.
         pauseRestorePos = videoView.getCurrentPosition();
      }
      super.onPause(multitasking);
   }

   @Override
   public void onResume(boolean multitasking) {
      super.onResume(multitasking);

      if (videoView != null) {
         videoView.seekTo(pauseRestorePos);
         // Only a video that was not paused by the page is restarted.
         if (!isPlayPaused) {
            videoView.start();
         }

      }

   }

   @Override
   public void onDestroy() {
      // Ends the progress timer and the playback with the activity.
      Stop(null);
      super.onDestroy();
   }

   @Override
   public void onReset() {
      // Cordova calls this when the web view navigates or reloads, so the video and its watcher do
      // not outlive the page.
      Stop(null);
   }
}
