/*
 * Carries a response of int32 codes, strings and a byte payload and converts it to and from the
 * protobuf wire format through the nano runtime. clear installs defaults, which writeTo and
 * computeSerializedSize treat as absent, so only set fields are encoded or counted. mergeFrom
 * reads tags until the input ends, and the parseFrom methods merge into a new cleared instance.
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

public final class ForwardRsp extends MessageNano {
  private static volatile ForwardRsp[] _emptyArray;
  public int proxyCode;
  public String errMsg;
  public byte[] busiBuf;
  public int report;
  public int streamType;
  public int busiErrorCode;
  public String busiErrorMsg;
  
  public static ForwardRsp[] emptyArray() {
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new ForwardRsp[0];
        }
      }
    }
    return _emptyArray;
  }
  
  public ForwardRsp() {
    clear();
  }
  
  /**
   * Resets every field and marks the cached size stale; calling it before reusing an instance
   * keeps old values, such as an earlier busiBuf, from surviving a merge of input that omits those
   * fields.
   */
  public ForwardRsp clear() {
    proxyCode = 0;
    errMsg = "";
    busiBuf = WireFormatNano.EMPTY_BYTES;
    report = 0;
    streamType = 0;
    busiErrorCode = 0;
    busiErrorMsg = "";
    cachedSize = -1;
    return this;
  }
  
  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    // Zero ints and empty strings or byte arrays are not written, so a response whose fields are
    // all at their defaults serializes to zero bytes; computeSerializedSize below must keep the
    // same tests.
    if (proxyCode != 0) {
      output.writeInt32(1, proxyCode);
    }
    if (!errMsg.equals("")) {
      output.writeString(2, errMsg);
    }
    if (!Arrays.equals(busiBuf, WireFormatNano.EMPTY_BYTES)) {
      output.writeBytes(3, busiBuf);
    }
    if (report != 0) {
      output.writeInt32(4, report);
    }
    if (streamType != 0) {
      output.writeInt32(5, streamType);
    }
    if (busiErrorCode != 0) {
      output.writeInt32(6, busiErrorCode);
    }
    if (!busiErrorMsg.equals("")) {
      output.writeString(7, busiErrorMsg);
    }
    super.writeTo(output);
  }
  
  @Override
  protected int computeSerializedSize() {
    int size = super.computeSerializedSize();
    if (proxyCode != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(1, proxyCode);
    }
    if (!errMsg.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(2, errMsg);
    }
    if (!Arrays.equals(busiBuf, WireFormatNano.EMPTY_BYTES)) {
      size += CodedOutputByteBufferNano.computeBytesSize(3, busiBuf);
    }
    if (report != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(4, report);
    }
    if (streamType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(5, streamType);
    }
    if (busiErrorCode != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(6, busiErrorCode);
    }
    if (!busiErrorMsg.equals("")) {
      size += CodedOutputByteBufferNano.computeStringSize(7, busiErrorMsg);
    }
    return size;
  }
  
  @Override
  public ForwardRsp mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      // Tags combine field number and wire type, for example 8 = (1 << 3) | 0 for proxyCode and 26
      // = (3 << 3) | 2 for busiBuf. The default branch is listed first but only handles tags no
      // case matches, and case 58 closes the switch, so it needs no break.
      int tag = input.readTag();
      switch (tag) {
      default: 
        if (!WireFormatNano.parseUnknownField(input, tag)) {
          return this;
        }
        break;
      case 0: 
        return this;
      case 8: 
        proxyCode = input.readInt32();
        break;
      case 18: 
        errMsg = input.readString();
        break;
      case 26: 
        busiBuf = input.readBytes();
        break;
      case 32: 
        report = input.readInt32();
        break;
      case 40: 
        streamType = input.readInt32();
        break;
      case 48: 
        busiErrorCode = input.readInt32();
        break;
      case 58: 
        busiErrorMsg = input.readString();
      }
    }
  }
  
  public static ForwardRsp parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
    return MessageNano.mergeFrom(new ForwardRsp(), data);
  }
  
  /**
   * Stops at the end of input or at an end-group tag, so it can read a message embedded in a
   * larger stream, unlike the byte-array overload, which parses a whole buffer.
   */
  public static ForwardRsp parseFrom(CodedInputByteBufferNano input) throws IOException {
    return new ForwardRsp().mergeFrom(input);
  }
}
