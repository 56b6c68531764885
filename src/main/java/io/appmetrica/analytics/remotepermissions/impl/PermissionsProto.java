/*
 * Serializes the permission names as repeated length-delimited field 1 and parses them back,
 * skipping unknown fields. Both size computation and writing ignore null entries, so the computed
 * size matches the bytes written.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Stored form of {@link Permissions}: field 1, repeated bytes, one UTF-8 permission name each.
 */
public final class PermissionsProto extends MessageNano {
    public byte[][] values;

    public PermissionsProto() {
        clear();
    }

    public PermissionsProto clear() {
        values = WireFormatNano.EMPTY_BYTES_ARRAY;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (values != null) {
            for (byte[] element : values) {
                if (element != null) {
                    output.writeBytes(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (values != null && values.length > 0) {
            int count = 0;
            int dataSize = 0;
            for (byte[] element : values) {
                if (element != null) {
                    count++;
                    dataSize += CodedOutputByteBufferNano.computeBytesSizeNoTag(element);
                }
            }
            // Each non-null entry adds one byte for its tag (field 1 with wire type 2 encodes as
            // 10, a single byte), plus its length prefix and bytes.
            size += dataSize + count;
        }
        return size;
    }

    @Override
    public PermissionsProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means the input is exhausted.
                case 0:
                    return this;
                case 10: {
                    // Counts how many consecutive field-1 entries follow so the array grows only
                    // once. Parsing appends to values already present: for example, 2 stored plus
                    // 3 read gives 5.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = values == null ? 0 : values.length;
                    byte[][] newArray = new byte[i + arrayLength][];
                    if (i != 0) {
                        System.arraycopy(values, 0, newArray, 0, i);
                    }
                    // Reads the tag between entries but not after the last one, so the loop's
                    // readTag sees whatever follows the run.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readBytes();
                        input.readTag();
                    }
                    newArray[i] = input.readBytes();
                    values = newArray;
                    break;
                }
                default:
                    // A false result means an end-group tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
