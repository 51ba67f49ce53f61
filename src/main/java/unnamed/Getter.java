/*
 * Supplies an Object on demand through get, which takes no argument.
 */
package unnamed;

public interface Getter {
    Object get();
}
