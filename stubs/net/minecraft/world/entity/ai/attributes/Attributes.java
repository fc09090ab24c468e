// Stand-in for Minecraft 1.21.1's Attributes: the vanilla attributes the project names.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /**
     * These are unregistered holders without names or defaults, unlike vanilla's registered ones.
     */
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute());
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute());
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute());
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute());
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute());
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute());

    private Attributes() {}
}
