package unnamed;

/** A function of two arguments (the Kotlin Function2 the code passes around). */
public interface Task {
    Object invoke(Object first, Object second);
}
