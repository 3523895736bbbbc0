// Stand-in for Weather2's ParticleRegistry: a placeholder until the client half is built.
package extendedrenderer.particle;

public class ParticleRegistry {
}
