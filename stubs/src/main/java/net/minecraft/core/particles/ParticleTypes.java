// Stand-in for Minecraft (host game): the particle types the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {

    public static final SimpleParticleType HEART = new SimpleParticleType();

    private ParticleTypes() {}
}
