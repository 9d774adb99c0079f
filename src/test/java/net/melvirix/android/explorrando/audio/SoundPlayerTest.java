/*
 * Drives SoundPlayer against Robolectric's shadow of the SoundPool that the player holds, reached
 * through reflection. Counting playbacks per resource checks three things: play waits for loading,
 * it plays exactly once afterwards, and it does nothing after release.
 */
package net.melvirix.android.explorrando.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;

import java.lang.reflect.Field;

import net.melvirix.android.explorrando.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** A sound played before it is loaded plays once loading finishes; none plays after release. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void soundNotLoadedYetPlaysOnceLoadedAndNothingPlaysAfterRelease() throws Exception {
        SoundPlayer player = new SoundPlayer(app);
        // The pool is private, so the test reads the mPool field to get its shadow; renaming that
        // field breaks this test.
        Field field = SoundPlayer.class.getDeclaredField("mPool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(player));

        player.loadSound(R.raw.point_sound);
        // Loading is reported before play here, so the sound should play immediately.
        pool.notifyResourceLoaded(R.raw.point_sound, true);
        player.play(R.raw.point_sound, 1);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.point_sound).size());

        // beep was never passed to loadSound. The test expects nothing to play yet, and exactly
        // one playback once its load is reported below.
        player.play(R.raw.beep, 0.5f);
        assertFalse(pool.wasResourcePlayed(R.raw.beep));
        pool.notifyResourceLoaded(R.raw.beep, true);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.beep).size());

        player.release();
        // The count stays at 1, so play after release must neither play nor queue the sound.
        player.play(R.raw.beep, 1);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.beep).size());
    }
}
