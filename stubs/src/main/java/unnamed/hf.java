// Stand-in for media3 DrmSessionEventListener (R8 name hf); EventRelay overrides none of its methods.
package unnamed;

public interface hf {
}
