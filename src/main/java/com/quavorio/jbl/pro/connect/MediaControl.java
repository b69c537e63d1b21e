/*
 * Sends play and pause media key presses through AudioManager, so whichever app holds media
 * playback receives them, and reports whether any music is active. The constructor stores the new
 * object in a static field that getMediaControl returns, so an instance must be built before
 * static access.
 */
package com.quavorio.jbl.pro.connect;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaControl
{
    private final String TAG = "MediaControl";
    public static MediaControl mediaControlInstance = null;
    private AudioManager audioManager;

    public MediaControl(Context context)
    {

        mediaControlInstance = this;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static MediaControl getMediaControl()
    {
        return mediaControlInstance;
    }
    public void play()
    {
        // Sends the key only when nothing is playing. A down event followed by an up event forms
        // one complete press.
        if(audioManager.isMusicActive() == false) {

            Log.d(TAG, "play media");
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
            audioManager.dispatchMediaKeyEvent(upEvent);
        }
    }

    public void pause()
    {
        // Pause is sent only while music is active.
        if(audioManager.isMusicActive()) {

            Log.d(TAG, "pause media");
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
            audioManager.dispatchMediaKeyEvent(downEvent);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
            audioManager.dispatchMediaKeyEvent(upEvent);

        }
    }

    public boolean isMediaPlaying()
    {

        // Reflects music from any app, not only playback this class started.
        return audioManager.isMusicActive();
    }
}
