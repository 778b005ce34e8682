/*
 * Carries a request of sixteen scalar, string and byte fields plus a repeated list of AuthInfo
 * messages, and converts it to and from the protobuf wire format with the nano runtime. clear
 * installs defaults, which writeTo and computeSerializedSize treat as absent, so only set fields
 * reach the wire. mergeFrom loops over tags, overwriting scalars and appending AuthInfo entries,
 * and delegates unknown fields to the runtime. A caller fills the public fields and serializes, or
 * obtains an instance through parseFrom.
 */
package com.tencent.now.wns.proxy.proto5.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

public final class ForwardReq extends MessageNano {
  private static volatile ForwardReq[] _emptyArray;
  public String a2;
  public long uid;
  public int streamType;
  public int targetEnv;
  public long tinyid;
  public String version;
  public int versionCode;
  public int codec;
  public int platform;
  public byte[] busiBuf;
  public String originalId;
  public int originalIdType;
  public String originalKey;
  public int originalKeyType;
  public String token;
  /**
   * Repeated field 15; cleared to the shared empty AuthInfo array, and mergeFrom appends to it
   * rather than replacing it.
   */
  public AuthInfo[] authInfo;
  public byte[] clientId;
  
  public static ForwardReq[] emptyArray() {
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new ForwardReq[0];
        }
      }
    }
    return _emptyArray;
  }
  
  public ForwardReq() {
    clear();
  }
  
  /**
   * Every reference field gets a non-null default here, and the constructor calls this method, so
   * the equals and Arrays.equals tests in writeTo and computeSerializedSize start from non-null
   * values.
   */
  public ForwardReq clear() {
    uid = 0L;
    tinyid = 0L;
    a2 = "";
    platform = 0;
    version = "";
    busiBuf = WireFormatNano.EMPTY_BYTES;
    versionCode = 0;
    streamType = 0;
    originalId = "";
    originalKey = "";
    originalIdType = 0;
    codec = 0;
    token = "";
    targetEnv = 0;
    authInfo = AuthInfo.emptyArray();
    clientId = WireFormatNano.EMPTY_BYTES;
    originalKeyType = 0;
    cachedSize = -1;
    return this;
  }
  
  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // Fields are emitted in ascending field-number order from 1 to 17, which differs from the
    // declaration order above; zero, empty-string and empty-byte-array values are omitted.
    if (uid != 0L) {
      output.writeInt64(1, uid);
    }
    if (tinyid != 0L) {
      output.writeInt64(2, tinyid);
    }
    if (!a2.equals("")) {
      output.writeString(3, a2);
    }
    if (platform != 0) {
      output.writeInt32(4, platform);
    }
    if (!version.equals("")) {
      output.writeString(5, version);
    }
    // Arrays.equals compares contents, so any zero-length array counts as unset, not only the
    // shared EMPTY_BYTES instance.
    if (!Arrays.equals(busiBuf, WireFormatNano.EMPTY_BYTES)) {
      output.writeBytes(6, busiBuf);
    }
    if (versionCode != 0) {
      output.writeInt32(7, versionCode);
    }
    if (streamType != 0) {
      output.writeInt32(8, streamType);
    }
    if (!originalId.equals("")) {
      output.writeString(9, originalId);
    }
    if (!originalKey.equals("")) {
      output.writeString(10, originalKey);
    }
    if (originalIdType != 0) {
      output.writeInt32(11, originalIdType);
    }
    if (codec != 0) {
      output.writeInt32(12, codec);
    }
    if (!token.equals("")) {
      output.writeString(13, token);
    }
    if (targetEnv != 0) {
      output.writeInt32(14, targetEnv);
    }
    // Each non-null element becomes its own field-15 entry, length-prefixed with that element's
    // serialized size; null elements are skipped here and in computeSerializedSize alike, so the
    // two stay consistent.
    if ((authInfo != null) && (authInfo.length > 0)) {
      for (int i = 0; i < authInfo.length; i++) {
        AuthInfo element = authInfo[i];
        if (element != null) {
          output.writeMessage(15, element);
        }
      }
    }
    if (!Arrays.equals(clientId, WireFormatNano.EMPTY_BYTES)) {
      output.writeBytes(16, clientId);
    }
    if (originalKeyType != 0) {
      output.writeInt32(17, originalKeyType);
    }
    super.writeTo(output);
  }
  
  @Override
  protected int computeSerializedSize() {
    // Must test the same fields with the same conditions as writeTo, because the runtime caches
    // this result and relies on it when sizing the encoded message.
    int size = super.computeSerializedSize();
    // int64 values are varint-encoded, so a negative uid or tinyid costs ten bytes plus its tag.
    if (uid != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(1, uid);
    }
    if (tinyid != 0L) {
      size += CodedOutputByteBufferNano.computeInt64Size(2, tinyid);
    }
    if (!a2.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(3, a2);
    }
    if (platform != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(4, platform);
    }
    if (!version.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(5, version);
    }
    if (!Arrays.equals(busiBuf, WireFormatNano.EMPTY_BYTES)) {
      size += CodedOutputByteBufferNano.computeBytesSize(6, busiBuf);
    }
    if (versionCode != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(7, versionCode);
    }
    if (streamType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(8, streamType);
    }
    if (!originalId.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(9, originalId);
    }
    if (!originalKey.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(10, originalKey);
    }
    if (originalIdType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(11, originalIdType);
    }
    if (codec != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(12, codec);
    }
    if (!token.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(13, token);
    }
    if (targetEnv != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(14, targetEnv);
    }
    if ((authInfo != null) && (authInfo.length > 0)) {
      for (int i = 0; i < authInfo.length; i++) {
        AuthInfo element = authInfo[i];
        if (element != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(15, element);
        }
      }
    }
    if (!Arrays.equals(clientId, WireFormatNano.EMPTY_BYTES)) {
      size += CodedOutputByteBufferNano.computeBytesSize(16, clientId);
    }
    if (originalKeyType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(17, originalKeyType);
    }
    return size;
  }
  
  @Override
  public ForwardReq mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      int tag = input.readTag();
      switch (tag) {
      // Tag 0 means the input is exhausted, which ends the merge.
      case 0: 
        return this;
      case 8: 
        uid = input.readInt64();
        break;
      case 16: 
        tinyid = input.readInt64();
        break;
      case 26: 
        a2 = input.readString();
        break;
      case 32: 
        platform = input.readInt32();
        break;
      case 42: 
        version = input.readString();
        break;
      case 50: 
        busiBuf = input.readBytes();
        break;
      case 56: 
        versionCode = input.readInt32();
        break;
      case 64: 
        streamType = input.readInt32();
        break;
      case 74: 
        originalId = input.readString();
        break;
      case 82: 
        originalKey = input.readString();
        break;
      case 88: 
        originalIdType = input.readInt32();
        break;
      case 96: 
        codec = input.readInt32();
        break;
      case 106: 
        token = input.readString();
        break;
      case 112: 
        targetEnv = input.readInt32();
        break;
      case 122: 
        // 122 = (15 << 3) | 2. The runtime counts how many consecutive field-15 entries follow,
        // including the current one, so the array is grown once per run. Example: with 2 existing
        // entries and a run of 3, newArray has 5 slots; slots 0 and 1 are copied, slots 2 and 3
        // are each read and followed by readTag to consume the next field-15 tag, and slot 4 is
        // read without readTag, so the outer loop reads the tag after the run.
        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 122);
        int i = authInfo == null ? 0 : authInfo.length;
        AuthInfo[] newArray = new AuthInfo[i + arrayLength];
        if (i != 0) {
          System.arraycopy(authInfo, 0, newArray, 0, i);
        }
        for (; i < newArray.length - 1; i++) {
          newArray[i] = new AuthInfo();
          input.readMessage(newArray[i]);
          input.readTag();
        }
        newArray[i] = new AuthInfo();
        input.readMessage(newArray[i]);
        authInfo = newArray;
        break;
      // Field numbers above 15 need two-byte tags: 130 = (16 << 3) | 2 and 136 = (17 << 3) | 0.
      case 130: 
        clientId = input.readBytes();
        break;
      case 136: 
        originalKeyType = input.readInt32();
        break;
      // Unrecognised fields are skipped; parseUnknownField returns false on an end-group tag,
      // which also ends the merge.
      default: 
        if (!WireFormatNano.parseUnknownField(input, tag)) {
          return this;
        }
        break;
      }
    }
  }
  
  /**
   * Merges the whole byte array into a freshly cleared instance; a scalar field repeated in the
   * input keeps the last value read.
   */
  public static ForwardReq parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new ForwardReq(), data);
  }
  
  public static ForwardReq parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new ForwardReq().mergeFrom(input);
  }
}
