// Stand-in for media3 ExtractorOutput; a parameter type in PlayerListener only.
package unnamed;

public final class GroupSet {
}
