package unnamed;

/** A function of one argument (the Kotlin Function1 the code passes around). */
public interface Action {
    Object invoke(Object value);
}
