// Stand-in for MTS' Damage: an amount of damage dealt to an entity, with its (here unused) hit box and sources.
package minecrafttransportsimulator.baseclasses;

public class Damage {
    public final double amount;

    public Damage(double amount, Object box, Object damageSource, Object playerResponsible, Object entityResponsible) {
        this.amount = amount;
    }
}
