/*
 * Starts the app and drives engine functions by name through EngineCalls.call, then checks the
 * Android side through Robolectric shadows: the last text handed to TextToSpeech, the
 * AudioManager's focus requests and stream volume, the SoundPool's played paths, and the default
 * TTS engine setting. Each test idles the main looper after startup so that work posted there has
 * run before any config is set. The Volume config keys are written before each step they affect.
 * The field helper reads Odyssey's private members by reflection.
 */
package com.dorderix.otnav;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.dorderix.otnav.EngineCalls.call;
import static com.dorderix.otnav.EngineCalls.setConfig;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /** Job 11: the engine's prompt is spoken with audio focus, its sound is played, the volume is read and set. */
    @Test
    public void promptsSoundsAndVolumeReachAndroid() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // With both flags off, neither speaking nor a sound changes the stream volume, which is
        // what the check after Speak relies on.
        setConfig("User", "Volume", "IsMaxVolumeEnabled", "FALSE");
        setConfig("User", "Volume", "IsVolumeEnabledOnMute", "FALSE");
        call(odyssey, "SetVolume", 4);
        assertEquals(4, call(odyssey, "GetVolume"));
        AudioManager audio = (AudioManager) field(odyssey, "audioManager");
        // The engine's maximum is checked against the music stream, so prompts and sounds are
        // expected on STREAM_MUSIC.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), call(odyssey, "GetMaxVolume"));
        call(odyssey, "Speak", "Turn left");
        assertEquals("Turn left", shadowOf(odyssey.textToSpeech).getLastSpokenText());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // Speaking with both flags off leaves the volume at the 4 set above.
        assertEquals(4, call(odyssey, "GetVolume"));
        call(odyssey, "PlaySound", "/sdcard/Navi/beep.wav");
        SoundPool sounds = (SoundPool) field(odyssey, "appSoundPool");
        // Marks the load as complete, as the platform would, so playback that waits for the load
        // can take place.
        shadowOf(sounds).notifyPathLoaded("/sdcard/Navi/beep.wav", true);
        assertTrue(shadowOf(sounds).wasPathPlayed("/sdcard/Navi/beep.wav"));
        ComponentName engine = new ComponentName("com.google.android.tts", "com.google.android.tts.TtsService");
        shadowOf(odyssey.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter ttsService = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        ttsService.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(odyssey.getPackageManager()).addIntentFilterForService(engine, ttsService);
        // The package manager must know a service with the TTS action and default category before
        // the secure setting names its package as the default synthesizer.
        Settings.Secure.putString(odyssey.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, engine.getPackageName());
        assertEquals("com.google.android.tts", call(odyssey, "GetDefaultTTSEngine"));
    }

    /** The Volume config: a muted stream goes to half for a prompt or sound; IsMaxVolumeEnabled speaks at full volume, then restores it. */
    @Test
    public void volumeConfigRules() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        shadowOf(Looper.getMainLooper()).idle();
        int max = (int) call(odyssey, "GetMaxVolume");
        setConfig("User", "Volume", "IsMaxVolumeEnabled", "FALSE");
        setConfig("User", "Volume", "IsVolumeEnabledOnMute", "FALSE");
        // Muted stream with IsVolumeEnabledOnMute off: neither the sound nor the prompt lifts it
        // from 0.
        call(odyssey, "SetVolume", 0);
        call(odyssey, "PlaySound", "/sdcard/Navi/beep.wav");
        call(odyssey, "Speak", "Turn left");
        assertEquals(0, call(odyssey, "GetVolume"));
        setConfig("User", "Volume", "IsVolumeEnabledOnMute", "TRUE");
        call(odyssey, "PlaySound", "/sdcard/Navi/beep.wav");
        // Integer division: if the maximum were 15, a muted stream would go to 7.
        assertEquals(max / 2, call(odyssey, "GetVolume"));
        call(odyssey, "SetVolume", 0);
        call(odyssey, "Speak", "Turn right");
        assertEquals(max / 2, call(odyssey, "GetVolume"));
        // "1" is accepted as a true value, just like "TRUE".
        setConfig("User", "Volume", "IsMaxVolumeEnabled", "1");
        call(odyssey, "SetVolume", 3);
        call(odyssey, "Speak", "Exit now");
        assertEquals(max, call(odyssey, "GetVolume"));
        AudioManager audio = (AudioManager) field(odyssey, "audioManager");
        // The volume is put back and focus abandoned only after speech ends, off the test thread,
        // so this polls for up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && ((int) call(odyssey, "GetVolume") != 3 || shadowOf(audio).getLastAbandonedAudioFocusRequest() == null); i++) {
            Thread.sleep(50);
        }
        assertEquals(3, call(odyssey, "GetVolume"));
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    /**
     * Looks the name up on Odyssey itself, so only fields declared in that class are found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = Odyssey.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
