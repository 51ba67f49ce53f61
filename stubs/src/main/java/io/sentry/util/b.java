// Stand-in for merged Sentry FileUtils/IntegrationUtils statics (R8 name io.sentry.util.b).
package io.sentry.util;

import java.io.File;

public class b {
    /** addIntegrationToSdkVersion */
    public static void a(String name) {
        throw new UnsupportedOperationException("stand-in");
    }

    /** deleteRecursively */
    public static boolean g(File file) {
        throw new UnsupportedOperationException("stand-in");
    }
}
