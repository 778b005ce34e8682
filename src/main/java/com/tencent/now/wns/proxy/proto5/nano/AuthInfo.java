/*
 * Holds two strings and an int32 and converts them to and from the protobuf wire format through
 * the nano runtime. clear sets the zero defaults, and writeTo and computeSerializedSize emit or
 * measure only the fields that differ from those defaults. mergeFrom reads tags until the input
 * ends, and both parseFrom methods merge into a freshly cleared instance.
 */
package com.tencent.now.wns.proxy.proto5.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class AuthInfo extends MessageNano {
  private static volatile AuthInfo[] _emptyArray;
  public String originalId;
  public String originalKey;
  public int originalIdType;
  
  /**
   * Lazily creates one shared zero-length array with double-checked locking on the runtime's
   * shared lock; the volatile field makes the published array visible to other threads, and
   * ForwardReq.clear uses it as the default for its repeated field.
   */
  public static AuthInfo[] emptyArray() {
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new AuthInfo[0];
        }
      }
    }
    return _emptyArray;
  }
  
  public AuthInfo() {
    clear();
  }
  
  public AuthInfo clear() {
    originalId = "";
    originalKey = "";
    originalIdType = 0;
    // -1 marks the cached serialized size as stale, so the next size query recomputes it from the
    // current field values.
    cachedSize = -1;
    return this;
  }
  
  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // Default values are skipped, so a cleared instance writes nothing; computeSerializedSize must
    // apply the same tests, or the length prefix written for this message when it is nested will
    // not match its bytes.
    if (!originalId.equals("")) {
      output.writeString(1, originalId);
    }
    if (!originalKey.equals("")) {
      output.writeString(2, originalKey);
    }
    if (originalIdType != 0) {
      output.writeInt32(3, originalIdType);
    }
    super.writeTo(output);
  }
  
  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (!originalId.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(1, originalId);
    }
    if (!originalKey.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(2, originalKey);
    }
    if (originalIdType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(3, originalIdType);
    }
    return size;
  }
  
  @Override
  public AuthInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      // Each tag is the field number shifted left three bits plus the wire type: 10 = (1 << 3) | 2
      // and 18 = (2 << 3) | 2 for the length-delimited strings, 24 = (3 << 3) | 0 for the varint
      // int32.
      int tag = input.readTag();
      switch (tag) {
      default: 
        if (!WireFormatNano.parseUnknownField(input, tag)) {
          return this;
        }
        break;
      case 0: 
        return this;
      case 10: 
        originalId = input.readString();
        break;
      case 18: 
        originalKey = input.readString();
        break;
      case 24: 
        originalIdType = input.readInt32();
      }
    }
  }
  
  public static AuthInfo parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new AuthInfo(), data);
  }
  
  public static AuthInfo parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new AuthInfo().mergeFrom(input);
  }
}
