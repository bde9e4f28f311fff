/*
 * Holds one cloud message's metadata as an immutable value. Every field is final and set once by
 * the package-private constructor, so instances come only from Builder.build(). Builder starts
 * each field at an empty string, zero or the enum's zero-numbered constant, and callers chain
 * setters on it. build() then copies the current field values into a new CloudMessage. The three
 * nested enums carry explicit numbers through NumberedEnum.getNumber() rather than relying on
 * ordinal order. Priority, expire time and delivery time have no Builder setter, so every built
 * message carries the zero that Builder() assigns to them.
 */
package app.message;

import app.encoding.NumberedEnum;

public final class CloudMessage {
    /**
     * Built once in the static initializer from an untouched Builder, so it holds every default
     * set in Builder(): empty strings, zero numbers and the zero-numbered enum constants.
     */
    private static final CloudMessage DEFAULT;
    private final long sentTime_;
    private final String from_;
    private final String to_;
    private final MessageType messageType_;
    private final PlatformType platform_;
    private final String collapseKey_;
    private final String messageId_;
    private final int priority_;
    private final int ttl_;
    private final String category_;
    private final long expireTime_;
    private final EventType eventType_;
    private final String dataPayload_;
    private final long deliveryTime_;
    private final String notificationTitle_;

    /**
     * Stores its arguments as given, with no null or range check, so a null string passed to a
     * Builder setter comes back unchanged from the matching getter.
     */
    CloudMessage(long sentTime, String from, String to, MessageType messageType, PlatformType platform, String collapseKey, String messageId, int priority, int ttl, String category, long expireTime, EventType eventType, String dataPayload, long deliveryTime, String notificationTitle) {
        this.sentTime_ = sentTime;
        this.from_ = from;
        this.to_ = to;
        this.messageType_ = messageType;
        this.platform_ = platform;
        this.collapseKey_ = collapseKey;
        this.messageId_ = messageId;
        this.priority_ = priority;
        this.ttl_ = ttl;
        this.category_ = category;
        this.expireTime_ = expireTime;
        this.eventType_ = eventType;
        this.dataPayload_ = dataPayload;
        this.deliveryTime_ = deliveryTime;
        this.notificationTitle_ = notificationTitle;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getFrom() {
        return this.from_;
    }

    public String getMessageId() {
        return this.messageId_;
    }

    public MessageType getMessageType() {
        return this.messageType_;
    }

    public String getCollapseKey() {
        return this.collapseKey_;
    }

    public int getPriority() {
        return this.priority_;
    }

    public long getExpireTime() {
        return this.expireTime_;
    }

    public PlatformType getPlatform() {
        return this.platform_;
    }

    public String getNotificationTitle() {
        return this.notificationTitle_;
    }

    public long getSentTime() {
        return this.sentTime_;
    }

    public EventType getEventType() {
        return this.eventType_;
    }

    public String getDataPayload() {
        return this.dataPayload_;
    }

    public String getTo() {
        return this.to_;
    }

    public long getDeliveryTime() {
        return this.deliveryTime_;
    }

    public String getCategory() {
        return this.category_;
    }

    public int getTtl() {
        return this.ttl_;
    }

    /**
     * Each number is fixed in the constant's constructor call, so reordering or inserting
     * constants leaves getNumber() unchanged. Number 0 marks the unknown case in each enum, and
     * Builder() uses that constant as its default.
     */
    public enum EventType implements NumberedEnum {
        UNKNOWN_EVENT(0),
        MESSAGE_DELIVERED(1),
        MESSAGE_OPEN(2);

        private final int value_;

        EventType(int value) {
            this.value_ = value;
        }

        @Override
        public int getNumber() {
            return this.value_;
        }
    }

    public enum PlatformType implements NumberedEnum {
        UNKNOWN_OS(0),
        ANDROID(1),
        IOS(2),
        WEB(3);

        private final int value_;

        PlatformType(int value) {
            this.value_ = value;
        }

        @Override
        public int getNumber() {
            return this.value_;
        }
    }

    /**
     * UNKNOWN (0) is what messageType holds when setMessageType is never called.
     */
    public enum MessageType implements NumberedEnum {
        UNKNOWN(0),
        DATA_MESSAGE(1),
        TOPIC(2),
        DISPLAY_NOTIFICATION(3);

        private final int value_;

        MessageType(int value) {
            this.value_ = value;
        }

        @Override
        public int getNumber() {
            return this.value_;
        }
    }

    static {
        DEFAULT = new Builder().build();
    }

    /**
     * Mutable and not synchronized. One Builder can be reused: build() copies the values, and
     * later setter calls do not affect messages already built.
     */
    public static final class Builder {
        private long sentTime_;
        private String from_;
        private String to_;
        private MessageType messageType_;
        private PlatformType platform_;
        private String collapseKey_;
        private String messageId_;
        private int priority_;
        private int ttl_;
        private String category_;
        private long expireTime_;
        private EventType eventType_;
        private String dataPayload_;
        private long deliveryTime_;
        private String notificationTitle_;

        /**
         * Package-private, so code outside app.message gets a Builder only through
         * CloudMessage.newBuilder().
         */
        Builder() {
            this.sentTime_ = 0;
            this.from_ = "";
            this.to_ = "";
            this.messageType_ = MessageType.UNKNOWN;
            this.platform_ = PlatformType.UNKNOWN_OS;
            this.collapseKey_ = "";
            this.messageId_ = "";
            this.priority_ = 0;
            this.ttl_ = 0;
            this.category_ = "";
            this.expireTime_ = 0;
            this.eventType_ = EventType.UNKNOWN_EVENT;
            this.dataPayload_ = "";
            this.deliveryTime_ = 0;
            this.notificationTitle_ = "";
        }

        public Builder setMessageId(String messageId) {
            this.messageId_ = messageId;
            return this;
        }

        public Builder setFrom(String from) {
            this.from_ = from;
            return this;
        }

        public Builder setMessageType(MessageType messageType) {
            this.messageType_ = messageType;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle_ = notificationTitle;
            return this;
        }

        public Builder setCollapseKey(String collapseKey) {
            this.collapseKey_ = collapseKey;
            return this;
        }

        public Builder setSentTime(long sentTime) {
            this.sentTime_ = sentTime;
            return this;
        }

        public Builder setDataPayload(String dataPayload) {
            this.dataPayload_ = dataPayload;
            return this;
        }

        public Builder setPlatform(PlatformType platformType) {
            this.platform_ = platformType;
            return this;
        }

        public Builder setEventType(EventType eventType) {
            this.eventType_ = eventType;
            return this;
        }

        public Builder setTo(String to) {
            this.to_ = to;
            return this;
        }

        public Builder setCategory(String category) {
            this.category_ = category;
            return this;
        }

        /**
         * Accepts any int, including negative values, and applies no unit conversion.
         */
        public Builder setTtl(int ttl) {
            this.ttl_ = ttl;
            return this;
        }

        /**
         * Passes the fields in the constructor's positional order. Several neighbouring parameters
         * share a type, such as from and to, so a swapped pair would still compile; a new field
         * has to be added to both argument lists in the same position.
         */
        public CloudMessage build() {
            return new CloudMessage(
                sentTime_, from_, to_, messageType_, platform_,
                collapseKey_, messageId_, priority_, ttl_, category_,
                expireTime_, eventType_, dataPayload_, deliveryTime_, notificationTitle_
            );
        }
    }
}
