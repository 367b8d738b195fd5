// Stand-in for the IVS engine's factory: a Robolectric shadow of Player.Factory, whose real create()
// builds a MediaPlayer that loads a native library made for Android devices.
package com.amazonaws.ivs.player;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The context is ignored here, while the real create() builds a MediaPlayer with it.
 */
@Implements(Player.Factory.class)
public class ShadowPlayerFactory {
    private static StandInPlayer latest;

    @Implementation
    protected static Player create(Context context) {
        latest = new StandInPlayer();
        return latest;
    }

    /** The engine that the latest create() returned, for a run or a test to drive. */
    public static StandInPlayer getLatest() {
        return latest;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }
}
