// Stand-in for the maid mod (host mod): a maid's favorability (0 to 384) and the cooldowns of its sources.
package com.github.tartaricacid.touhoulittlemaid.entity.favorability;

import java.util.HashMap;
import java.util.Map;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

public class FavorabilityManager {

    private static final int MAX = 384;

    private final EntityMaid maid;
    /** Source name → its running cooldown. */
    private final Map<String, Time> counter = new HashMap<>();

    public FavorabilityManager(EntityMaid maid) {
        this.maid = maid;
    }

    public void add(int points) {
        maid.setFavorability(Math.max(0, Math.min(MAX, maid.getFavorability() + points)));
    }

    public void max() {
        maid.setFavorability(MAX);
    }

    /** A source fires: it gives its points unless it is still cooling down, and starts its cooldown. */
    public void apply(String source, int points, int cooldownTicks) {
        if (counter.containsKey(source)) return;
        add(points);
        counter.put(source, new Time(cooldownTicks));
    }

    public void tick() {
        counter.values().removeIf(t -> --t.tickCount <= 0);
    }

    public static class Time {
        private int tickCount;

        public Time(int tickCount) {
            this.tickCount = tickCount;
        }

        public int getTickCount() {
            return tickCount;
        }
    }
}
