// Stand-in for a media3 analytics owner (R8 name hi): only its collector, used by DispatchTask kind 10.
package unnamed;

public class hi {
    public EventRouter A;
}
