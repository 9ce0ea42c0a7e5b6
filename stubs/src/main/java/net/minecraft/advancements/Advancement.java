// Stand-in for Minecraft (host game): an advancement's criteria, by name.
package net.minecraft.advancements;

import java.util.Set;

public record Advancement(Set<String> criteria) {
}
