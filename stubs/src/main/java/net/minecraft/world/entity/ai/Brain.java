// Stand-in for Minecraft (host game): a mob's brain, holding its active activity.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {

    private Activity active = Activity.WORK;

    public void setActiveActivityIfPossible(Activity activity) {
        setActiveActivity(activity);
    }

    private void setActiveActivity(Activity activity) {
        this.active = activity;
    }

    public boolean isActive(Activity activity) {
        return active == activity;
    }
}
