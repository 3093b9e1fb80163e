/*
 * A notification text set tied to a beacon's major and minor numbers, with one message for each
 * proximity: immediate, near and far. It is filled through the nested Builder, whose build()
 * passes itself to the constructor. NotificationCenter reads one of the three texts according to
 * the range state and uses getUniqueKey() to throttle repeated pushes.
 */
package me.draridor.chopsticks.model;

public class NotificationMessage extends BeaconObject {
    String messageImmediate;
    String messageNear;
    String messageFar;

    public NotificationMessage(Builder builder) {
        // The major and minor values go to the BeaconObject constructor and are then also assigned
        // to the inherited fields directly.
        super(builder.getMajor(),
                builder.getMinor());
        this.major = builder.getMajor();
        this.minor = builder.getMinor();
        this.messageImmediate = builder.getMessageImmediate();
        this.messageNear = builder.getMessageNear();
        this.messageFar = builder.getMessageFar();
    }

    public String getMessageImmediate() {
        return messageImmediate;
    }

    public String getMessageNear() {
        return messageNear;
    }

    public String getMessageFar() {
        return messageFar;
    }

    /**
     * Setters return the builder for chaining; a value never set stays 0 for the numbers or null
     * for the texts.
     */
    public static class Builder {
        private int major;
        private int minor;
        private String messageImmediate;
        private String messageNear;
        private String messageFar;

        public Builder setMajor(int major) {
            this.major = major;

            return this;
        }

        public Builder setMinor(int minor) {
            this.minor = minor;

            return this;
        }

        public Builder setMessageImmediate(String messageImmediate) {
            this.messageImmediate = messageImmediate;

            return this;
        }

        public Builder setMessageNear(String messageNear) {
            this.messageNear = messageNear;

            return this;
        }

        public Builder setMessageFar(String messageFar) {
            this.messageFar = messageFar;

            return this;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public String getMessageImmediate() {
            return messageImmediate;
        }

        public String getMessageNear() {
            return messageNear;
        }

        public String getMessageFar() {
            return messageFar;
        }

        public NotificationMessage build() {
            return new NotificationMessage(this);
        }
    }

    /**
     * Returns whatever hashCode() yields for this object; NotificationCenter turns it into a
     * string key, so two messages share one postponement window whenever their hash codes match.
     */
    public int getUniqueKey() {
        return hashCode();
    }
}
