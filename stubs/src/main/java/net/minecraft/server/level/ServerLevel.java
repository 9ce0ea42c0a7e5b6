// Stand-in for Minecraft (host game): a server world that holds its entities and ticks them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, long seed) {
        super(false, seed);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds the entity unless a listener of the join event cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        // A second entity with a UUID already present replaces the first here, while Minecraft
        // refuses it and returns false.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID()) != null) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /** The entities of this class whose boxes meet the given box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        }
        return out;
    }

    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, new AABB(-3e7, -3e7, -3e7, 3e7, 3e7, 3e7));
    }

    @Override
    public Player getPlayerByUUID(UUID uuid) {
        return entities.get(uuid) instanceof Player p ? p : null;
    }

    /** Ticks every entity, then moves the clock on. */
    public void tick() {
        // Unlike Minecraft's ServerLevel.tick, this ticks only entities; game time moves only in
        // advanceTime.
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved()) e.tick();
        }
    }

    public void advanceTime() {
        gameTime++;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
