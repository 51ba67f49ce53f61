package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The list and collection helpers (Kotlin's kotlin.collections functions) under one name. Results
 * are new lists; the inputs are never changed, except by addAll.
 */
public final class Lists {
    private Lists() {
    }

    // ---- building lists

    /** A list of the one element. */
    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    /** A fixed-size list over the array (null elements allowed). */
    public static <T> List<T> listOf(T[] elements) {
        return elements.length > 0 ? Arrays.asList(elements) : Collections.<T>emptyList();
    }

    /** The non-null elements of the array, in order. */
    public static <T> List<T> listOfNotNull(T[] elements) {
        ArrayList<T> list = new ArrayList<>();
        for (T element : elements) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }

    /** A list view over the array. */
    public static <T> List<T> asList(T[] elements) {
        return Arrays.asList(elements);
    }

    /** A new list with the elements in iteration order. */
    public static <T> ArrayList<T> toList(Iterable<? extends T> items) {
        ArrayList<T> list = items instanceof Collection ? new ArrayList<>(((Collection<? extends T>) items).size()) : new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    /** The elements in iteration order with repeats dropped (first one kept). */
    public static <T> ArrayList<T> distinct(Iterable<? extends T> items) {
        return new ArrayList<>(toSet(items));
    }

    /** A set in iteration order. */
    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        if (items instanceof Collection) {
            Collection<? extends T> collection = (Collection<? extends T>) items;
            if (collection.isEmpty()) {
                return Collections.emptySet();
            }
            if (collection.size() == 1) {
                return Collections.<T>singleton(collection.iterator().next());
            }
            return new LinkedHashSet<T>(collection);
        }
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    /** A new list: the elements of a, then those of b. */
    public static <T> ArrayList<T> plus(Collection<? extends T> a, Iterable<? extends T> b) {
        ArrayList<T> list = new ArrayList<>(a.size() + (b instanceof Collection ? ((Collection<?>) b).size() : 10));
        list.addAll(a);
        for (T item : b) {
            list.add(item);
        }
        return list;
    }

    /** A new list: the elements of a, then element. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList plus(Collection a, Object element) {
        ArrayList list = new ArrayList(a.size() + 1);
        list.addAll(a);
        list.add(element);
        return list;
    }

    /** The same as plus(list, element). */
    @SuppressWarnings("rawtypes")
    public static ArrayList append(Collection a, Object element) {
        return plus(a, element);
    }

    /** Adds every element of items to target; true when target changed. */
    public static <T> boolean addAll(Collection<T> target, Iterable<? extends T> items) {
        if (items instanceof Collection) {
            return target.addAll((Collection<? extends T>) items);
        }
        boolean changed = false;
        for (T item : items) {
            changed |= target.add(item);
        }
        return changed;
    }

    /** The elements sorted by comparator (stable). */
    public static <T> List<T> sortedWith(Iterable<? extends T> items, java.util.Comparator<? super T> comparator) {
        ArrayList<T> list = toList(items);
        Collections.sort(list, comparator);
        return list;
    }

    // ---- reading

    /** The first element; NoSuchElementException when the list is empty. */
    public static <T> T first(List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    /** The element at index, or null when index is out of range. */
    public static <T> T getOrNull(int index, List<T> list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** The first n elements (all when there are fewer). */
    public static <T> List<T> take(Iterable<? extends T> items, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        ArrayList<T> list = new ArrayList<>();
        if (n == 0) {
            return list;
        }
        for (T item : items) {
            list.add(item);
            if (list.size() == n) {
                break;
            }
        }
        return list;
    }

    /** The first n elements of the array (all when there are fewer). */
    public static <T> List<T> take(int n, T[] elements) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return new ArrayList<>(Arrays.asList(elements).subList(0, Math.min(n, elements.length)));
    }

    /** The last n elements (all when there are fewer). */
    public static <T> List<T> takeLast(int n, List<T> list) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        int size = list.size();
        return new ArrayList<>(list.subList(size - Math.min(n, size), size));
    }

    /** The size of a Collection, or 10 as a capacity guess for any other Iterable. */
    public static int sizeOf(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }

    /** The same as sizeOf. */
    public static int sizeOrDefault(Iterable<?> items) {
        return sizeOf(items);
    }

    /** Thrown for an index that went past Int.MAX_VALUE while counting elements. */
    public static void throwOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    // ---- joining

    /**
     * Joins the elements: each goes through transform (or String.valueOf), separated by sep.
     * defaults is the Kotlin default-argument mask of joinToString: bit 1 takes ", " for sep and
     * bit 32 drops transform; prefix, postfix, limit and truncated are always the defaults.
     */
    public static String joinToString(Iterable<?> items, CharSequence sep, Action transform, int defaults) {
        if ((defaults & 1) != 0) {
            sep = ", ";
        }
        if ((defaults & 32) != 0) {
            transform = null;
        }
        StringBuilder out = new StringBuilder();
        joinTo(items, out, sep, "", "", "...", transform);
        return out.toString();
    }

    /** The same as joinToString. */
    public static String join(Iterable<?> items, CharSequence sep, Action transform, int defaults) {
        return joinToString(items, sep, transform, defaults);
    }

    /** The same as joinToString. */
    public static String joinLimited(Iterable<?> items, CharSequence sep, Action transform, int defaults) {
        return joinToString(items, sep, transform, defaults);
    }

    /**
     * Appends prefix, the elements separated by sep (each through transform, or as text), and
     * postfix to out. There is no limit, so truncated is never used.
     */
    public static <A extends Appendable> A joinTo(Iterable<?> items, A out, CharSequence sep, CharSequence prefix,
                                                  CharSequence postfix, CharSequence truncated, Action transform) {
        try {
            out.append(prefix);
            int count = 0;
            for (Object item : items) {
                if (++count > 1) {
                    out.append(sep);
                }
                appendElement(out, item, transform);
            }
            out.append(postfix);
            return out;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void appendElement(Appendable out, Object item, Action transform) throws java.io.IOException {
        if (transform != null) {
            out.append((CharSequence) transform.invoke(item));
        } else if (item == null || item instanceof CharSequence) {
            out.append((CharSequence) item);
        } else if (item instanceof Character) {
            out.append((Character) item);
        } else {
            out.append(item.toString());
        }
    }
}
