// Stand-in for Jade (block/entity info overlay mod): the tooltip lines being shown.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {

    void add(Component line);
}
