// Stand-in for the maid mod (host mod): how a maid sees a mob.
package com.github.tartaricacid.touhoulittlemaid.entity.misc;

public enum MonsterType {
    FRIENDLY, NEUTRAL, HOSTILE
}
