/*
 * Base of the bound function references (ValueSource): what is called, on which receiver.
 * It stands for Kotlin's FunctionReferenceImpl; the subclass does the call by kind.
 */
package unnamed;

public abstract class BaseTask {

    /** Number of arguments the referenced function takes (0 for Holder, 1 for Action use). */
    public final int arity;
    /** The bound receiver the function is called on. */
    public final Object receiver;
    public final Class owner;
    public final String name;
    /** JVM signature of the referenced function, e.g. "webTooBig()Z". */
    public final String signature;

    protected BaseTask(int arity, Object receiver, Class owner, String name, String signature) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "function " + name + " (Kotlin reflection is not available)";
    }
}
