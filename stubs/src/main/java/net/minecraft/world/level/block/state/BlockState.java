// Stand-in for Minecraft's BlockState: an interned (block, property values) pair; the physical
// answers (air, collision, fluid, destroy speed, tags) come from the block's properties.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VanillaBlockTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<?, ?> definition;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.definition = definition;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(owner);
        return id != null && VanillaBlockTags.has(tag.location(), id);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    /** Vanilla's legacy "solid": a block with a collision box that is not forced off. */
    public boolean isSolid() {
        // Minecraft works out legacy solidity from the size of the collision shape and the
        // force-solid flags; this stub uses only the collision, air and liquid flags, so a thin
        // block that has collision counts as solid here.
        BlockBehaviour.Properties p = owner.properties();
        return p.hasCollision && !p.forceSolidOff && !p.isAir && !p.liquid;
    }

    public boolean blocksMotion() {
        // Minecraft also rules out cobwebs and bamboo saplings here, but this stub returns
        // isSolid() for every block.
        return isSolid();
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // This stub always gives a full cube or nothing, ignoring level and position, while
        // Minecraft returns each block's own collision shape for that state and place.
        return owner.properties().hasCollision && !isAir() ? Shapes.block() : Shapes.empty();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        BlockBehaviour.Properties p = owner.properties();
        // Minecraft tests the shape's real face in the given direction, but this stub ignores
        // level, position and direction and decides from flags alone, with an exception for leaves
        // and glass.
        return p.hasCollision && !p.isAir && (p.canOcclude || owner instanceof LeavesBlock || owner == Blocks.GLASS);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.intern(changed);
    }

    public <T extends Comparable<T>> BlockState trySetValue(Property<T> property, T value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) {
                    text.append(',');
                }
                first = false;
                text.append(e.getKey().getName()).append('=').append(e.getValue());
            }
            text.append(']');
        }
        return text.toString();
    }
}
