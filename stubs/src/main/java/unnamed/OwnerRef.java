// Stand-in for OkHttp okhttp3.internal.concurrent.TaskQueue: the queue a task (ContentItem) is in.
package unnamed;

public final class OwnerRef {
    public final String name;

    public OwnerRef(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
