// Stand-in for a media3 ListenerSet.Event lambda (video size changed, MultiTaskRunnable kind 23); ctor only.
package unnamed;

public class EventAction {
    public EventAction(Event event) {
    }
}
