/*
 * Moves a maid to a nearby block where it can stand. tryTeleport picks a horizontal unit
 * direction, toward the owner when the owner is close. pickSafe samples a distance from the
 * configured range along that direction and scans a few heights, where isSafe requires solid
 * ground below and two non-solid blocks above. Random directions are the fallback, and the maid
 * stays put if every attempt fails.
 */
package com.example.losermaster.item;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 传送辅助：在女仆附近找一处安全落点。
 *
 * <p>落点要求脚下方块实心、脚部与头部方块都不实心；找不到就不传送。
 */
public final class TeleportHelper {

    private TeleportHelper() {
    }

    /**
     * 在女仆周围找一个安全落点并传送过去；找不到就不传。
     * 方向：主人在同一世界且 64 格内时优先朝主人方向；否则（或该方向找不到落点时）
     * 改用随机方向，最多尝试 12 次。距离在配置范围内随机。
     */
    public static void tryTeleport(EntityMaid maid) {
        try {
            // Runs only on a server level; elsewhere it returns without moving the maid.
            if (!(maid.level() instanceof ServerLevel level)) return;
            LivingEntity owner = maid.getOwner();
            double baseX = maid.getX();
            double baseY = maid.getY();
            double baseZ = maid.getZ();

            double dirX = 0, dirZ = 0;
            boolean hasDir = false;
            if (owner != null && owner.level() == level && dist(owner, maid) < 64) {
                double dx = owner.getX() - baseX;
                double dz = owner.getZ() - baseZ;
                double len = Math.sqrt(dx * dx + dz * dz);
                // Normalising to unit length makes the sampled distance count in blocks. An owner
                // within 0.01 blocks horizontally, such as one directly above, leaves no usable
                // direction.
                if (len > 1e-2) {
                    dirX = dx / len;
                    dirZ = dz / len;
                    hasDir = true;
                }
            }

            double[] spot = null;
            if (hasDir) {
                spot = pickSafe(level, baseX, baseY, baseZ, dirX, dirZ);
            }
            if (spot == null) {
                // 没有主人方向或该方向找不到落点：改用随机方向
                for (int i = 0; i < 12 && spot == null; i++) {
                    double a = level.getRandom().nextDouble() * Math.PI * 2.0;
                    spot = pickSafe(level, baseX, baseY, baseZ, Math.cos(a), Math.sin(a));
                }
            }
            if (spot == null) {
                LoserMaster.log("春风祝颂：未找到安全落点，本次不传送。");
                return;
            }
            // An empty relative-movement set makes the coordinates absolute, and the maid keeps
            // its current yaw and pitch.
            maid.teleportTo(level, spot[0], spot[1], spot[2],
                    Collections.emptySet(), maid.getYRot(), maid.getXRot());
            LoserMaster.log(String.format("春风祝颂：已传送至 (%.1f, %.1f, %.1f)",
                    spot[0], spot[1], spot[2]));
        } catch (Throwable t) {
            LoserMaster.logError("传送失败（已忽略）", t);
        }
    }

    /** 沿给定方向随机取一个格距，在目标 X/Z 列上找站得住的高度；返回 null 表示没找到 */
    private static double[] pickSafe(ServerLevel level, double baseX, double baseY, double baseZ, double dirX, double dirZ) {
        int min = LoserMasterConfig.teleportMin;
        int max = LoserMasterConfig.teleportMax;
        // nextInt 的上界是排他的，+1 才含 max（另保护 max<min 倒配）
        int dist = min + level.getRandom().nextInt(Math.max(1, max - min + 1));
        int x = (int) Math.floor(baseX + dirX * dist);
        int z = (int) Math.floor(baseZ + dirZ * dist);
        // 从原高度上方 2 格到下方 3 格逐层检查
        for (int dy = 2; dy >= -3; dy--) {
            int y = (int) Math.floor(baseY) + dy;
            if (isSafe(level, new BlockPos(x, y, z))) {
                return new double[]{x + 0.5, y, z + 0.5};
            }
        }
        return null;
    }

    /** 站得住：脚下实心，脚部和头部两格都不实心 */
    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        try {
            BlockPos below = new BlockPos(feet.getX(), feet.getY() - 1, feet.getZ());
            BlockPos head = new BlockPos(feet.getX(), feet.getY() + 1, feet.getZ());
            return isSolidBlock(level, below) && !isSolidBlock(level, feet) && !isSolidBlock(level, head);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isSolidBlock(ServerLevel level, BlockPos pos) {
        try {
            BlockState state = level.getBlockState(pos);
            return !state.isAir() && state.isSolid();
        } catch (Throwable t) {
            // An unreadable block counts as solid, so it can never serve as the space for the feet
            // or head.
            return true;
        }
    }

    private static double dist(Entity a, Entity b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
