/*
 * Wraps a protobuf ByteStringStore builder behind a private constructor, so instances come from
 * create; append passes each ByteString to the builder and build returns the built message.
 */
package unnamed

import com.google.protobuf.ByteString

class ByteStringStoreDsl private constructor(private val _builder: ByteStringStoreOuterClass.ByteStringStore.Builder) {
    companion object {
        public fun create(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): ByteStringStoreDsl {
            return ByteStringStoreDsl(builder)
        }
    }

    public fun build(): ByteStringStoreOuterClass.ByteStringStore {
        return _builder.build()
    }

    public fun append(value: ByteString) {
        _builder.append(value)
    }

}
