package coldfusion.runtime;

/**
 * A boolean value of the runtime.
 */
public class CFBoolean {
    public final boolean value;

    public CFBoolean(boolean value) {
        this.value = value;
    }
}
