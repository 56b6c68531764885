/*
 * Holds one immutable ByteString built up by concatenation. The builder starts from the empty byte
 * string, append adds each value at the end, and build wraps the bytes collected so far.
 */
package unnamed;

import com.google.protobuf.ByteString;

/**
 * The ByteStringStore message that {@link ByteStringStoreDsl} builds: one byte string, to which
 * the builder appends.
 */
public final class ByteStringStoreOuterClass {
    private ByteStringStoreOuterClass() {
    }

    public static final class ByteStringStore {
        private final ByteString data;

        private ByteStringStore(ByteString data) {
            this.data = data;
        }

        public ByteString getData() {
            return data;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Starts empty, so build with no append gives a zero-length value, not null.
             */
            private ByteString data = ByteString.EMPTY;

            private Builder() {
            }

            public Builder append(ByteString value) {
                // concat returns a new ByteString that the builder keeps; appending A then B
                // yields the bytes of A followed by those of B.
                data = data.concat(value);
                return this;
            }

            public ByteStringStore build() {
                return new ByteStringStore(data);
            }
        }
    }
}
