// Stand-in for Weather2's PivotingParticle: a placeholder until the client half is built.
package extendedrenderer.particle.entity;

public class PivotingParticle {
}
