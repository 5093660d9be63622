/*
 * Wraps a ByteBuffer in a PoolableObject, so a packet buffer can be taken from an ObjectPool and
 * given back to it.
 */
package com.pelvaro.vpn.pool;

import java.nio.ByteBuffer;

public class PooledByteBuffer extends PoolableObject {
  final private ByteBuffer buf;
  
  public PooledByteBuffer(ByteBuffer buf){
      this.buf = buf;
  }

  public ByteBuffer getBuf() {
    return buf;
  }
  
}
