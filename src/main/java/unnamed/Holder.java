package unnamed;

/** A function of no arguments (the Kotlin Function0 the code passes around). */
public interface Holder {
    Object invoke();
}
