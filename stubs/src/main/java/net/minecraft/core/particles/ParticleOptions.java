// Stand-in for Minecraft (host game): what a particle packet carries.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
