/*
 * Checks that MediaControl registers itself as the shared instance and sends play or pause media
 * keys only when the music-active state shows the key would change playback.
 */
package com.quavorio.jbl.pro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.List;
import java.util.stream.Collectors;

public class MediaControlTest extends NativeSide {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

    @Test
    public void playAndPauseSendKeyPressesOnlyWhenTheyChangeSomething() {
        MediaControl media = new MediaControl(activity);
        assertSame(media, MediaControl.getMediaControl());
        // Nothing is playing, so pause sends nothing and play sends a PLAY key down and up.
        media.pause();
        media.play();
        audio.setIsMusicActive(true);
        assertTrue(media.isMediaPlaying());
        // Once music is active, play sends nothing and pause sends a PAUSE key pair.
        media.play();
        media.pause();
        assertEquals(List.of(KeyEvent.ACTION_DOWN + " " + KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.ACTION_UP + " " + KeyEvent.KEYCODE_MEDIA_PLAY,
                        KeyEvent.ACTION_DOWN + " " + KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_UP + " " + KeyEvent.KEYCODE_MEDIA_PAUSE),
                audio.getDispatchedMediaKeyEvents().stream().map(key -> key.getAction() + " " + key.getKeyCode()).collect(Collectors.toList()));
    }
}
