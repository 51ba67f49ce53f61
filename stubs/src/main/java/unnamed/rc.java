// Stand-in for a media3 NetworkTypeObserver listener (R8 name rc): only its bandwidth meter.
package unnamed;

public class rc {
    public sc a;
}
