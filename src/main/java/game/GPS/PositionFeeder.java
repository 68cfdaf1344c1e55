/*
 * Feeds a fixed position into the shared GpsStatus once per second until listener is set, then
 * resets the status and calls finish. With useAlternate on, the position swaps between the preset
 * point and a second fixed point every few ticks.
 */
package game.GPS;

import game.DateTime;
import game.TextUtil;

// Simulated receiver: feeds a fixed position (optionally alternating between
// two points) into GpsStatus once per second.
public final class PositionFeeder extends GpsReceiver {

    public static int presetX = 598663;
    public static int presetY = 5236771;
    /**
     * Never set here, so the fixed point is used unless something else sets this flag.
     */
    private boolean useAlternate;

    public PositionFeeder(GpsStatus status) {
        this.state = status;
    }

    public final void run() {
        state.simulated = false;
        state.valid = false;
        state.hasCourse = false;
        state.hasSpeed = true;
        state.hasAltitude = true;
        state.position.set(presetX, presetY);
        state.reset(true);
        // Fixed speed in the same per-hour units that LocationTracker writes.
        state.speed = 19000;
        connected = true;

        int tick = 0;
        boolean flip = false;
        TextUtil.currentTimeInt();

        while (listener == null) {
            synchronized (state) {
                state.setTime(DateTime.nowMillis());
                state.lastUpdate = TextUtil.currentTimeInt();

                // tick is compared before its increment, so a swap happens on every sixth pass
                // once useAlternate is on.
                if (useAlternate && tick++ > 4) {
                    tick = 0;
                    flip = !flip;
                    if (flip) {
                        state.position.set(684675, 5224240);
                    } else {
                        state.position.set(presetX, presetY);
                    }
                }
            }
            TextUtil.sleep(1000);
        }

        state.reset(false);
        finish();
    }
}
