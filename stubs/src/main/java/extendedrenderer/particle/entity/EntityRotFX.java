// Stand-in for Weather2's EntityRotFX: a placeholder until the client half is built.
package extendedrenderer.particle.entity;

public class EntityRotFX {
}
