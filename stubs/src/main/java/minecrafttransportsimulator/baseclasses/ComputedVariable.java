// Stand-in for MTS' ComputedVariable: a named vehicle variable with its current value and whether it is active.
package minecrafttransportsimulator.baseclasses;

public class ComputedVariable {
    public final String variableKey;
    public double currentValue;
    public boolean isActive = true;

    public ComputedVariable(String variableKey, double currentValue) {
        this.variableKey = variableKey;
        this.currentValue = currentValue;
    }
}
