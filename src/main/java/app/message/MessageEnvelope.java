/*
 * Wraps a single CloudMessage so it can be handed to ProtoEncoderDoNotUse.encode as one object.
 * Builder collects the message, and build() wraps it.
 */
package app.message;

import com.google.firebase.messaging.ProtoEncoderDoNotUse;

public final class MessageEnvelope {
    private static final MessageEnvelope DEFAULT;
    private final CloudMessage message_;

    MessageEnvelope(CloudMessage cloudMessage) {
        this.message_ = cloudMessage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public CloudMessage getMessage() {
        return this.message_;
    }

    /**
     * Serialization is left entirely to ProtoEncoderDoNotUse.encode; this class adds no encoding of its own.
     */
    public byte[] toByteArray() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    static {
        DEFAULT = new Builder().build();
    }

    public static final class Builder {
        /**
         * Stays null unless setMessage is called, so build() alone, as used for DEFAULT, yields an
         * envelope whose getMessage() returns null.
         */
        private CloudMessage message_ = null;

        Builder() {
        }

        public Builder setMessage(CloudMessage cloudMessage) {
            this.message_ = cloudMessage;
            return this;
        }

        public MessageEnvelope build() {
            return new MessageEnvelope(this.message_);
        }
    }
}
