// Stand-in for a media3 renderer value; type only.
package unnamed;

public class Renderer {
}
