package unnamed;

/*
 * Stand-in for OkHttp's RequestBody.Companion: the Kotlin call with default arguments leaves a static
 * read of it in BoxController (read into an unused local). Nothing reads the value.
 */
public final class RequestBodies {
    public static final int mode = 0;

    private RequestBodies() {
    }
}
