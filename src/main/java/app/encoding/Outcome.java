/*
 * Result with a code, data and a status; of() wraps plain data with a null code and DEFAULT
 * status.
 */
package app.encoding;

public abstract class Outcome {

    public static Outcome of(Object obj) {
        return new OutcomeImpl(null, obj, Status.DEFAULT);
    }

    public abstract Integer getCode();

    public abstract Object getData();

    public abstract Status getStatus();
}
