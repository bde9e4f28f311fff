package app.encoding;

/**
 * The Outcome that Outcome.of builds: a code (may be null), the data and a status.
 */
final class OutcomeImpl extends Outcome {
    private final Integer code;
    private final Object data;
    private final Status status;

    OutcomeImpl(Integer code, Object data, Status status) {
        this.code = code;
        this.data = data;
        this.status = status;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
