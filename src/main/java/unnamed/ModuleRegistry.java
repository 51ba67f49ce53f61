/*
 * Process-wide record of names; register appends a name to moduleList only the first time it is
 * added.
 */
package unnamed;

import java.util.HashSet;

public abstract class ModuleRegistry {

  public static final HashSet modules;
  public static String moduleList;

  static {
    modules = new HashSet();
    moduleList = "media3.common";
  }

  public static synchronized void register(String name) {
    if (modules.add(name)) {
      moduleList += ", " + name;
    }
  }
}
