/*
 * Orders outgoing handshake output for an SSL engine in a FIFO of ByteBuffers ready to copy out,
 * mixed with HandshakeStatus.FINISHED markers, all guarded by this object's monitor. feedHandshake
 * writes a record through the HandshakeMachine and appends a FINISHED marker when
 * isFinishedMessage reports true. processRecord hands out one queued buffer per call into the
 * window's destination, or has the machine write straight into the window when nothing is queued.
 * close refuses new work while queued data can still be drained, and isDrained reports when the
 * queue is closed and empty.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class HandshakeQueue
{
  private LinkedList queue;
  private boolean closed;
  private static final Debug debug;
  private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
  
  static {
    debug = Debug.getInstance(decodeString(decodeChars("")));
  }
  
  HandshakeQueue() {
    closed = false;
    queue = new LinkedList();
  }
  
  /**
   * Expects a ByteBuffer at the head and enough room for it in buffer. Returns FINISHED if a
   * marker comes directly next, and consumes that marker; returns NEED_WRAP if other entries
   * remain, and null once the queue is empty.
   */
  private SSLEngineResult.HandshakeStatus moveQueuedInto(ByteBuffer buffer) {
    Object next = queue.removeFirst();
    assert next instanceof ByteBuffer;
    ByteBuffer buf = (ByteBuffer)next;
    assert buffer.remaining() >= buf.remaining();
    buffer.put(buf);
    if (hasQueued()) {
      if (queue.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED) {
        queue.removeFirst();
        return SSLEngineResult.HandshakeStatus.FINISHED;
      }
      return SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }
    return null;
  }
  
  synchronized void feedHandshake(HandshakeMachine hsMach, SslMac mac, CipherWrapper cipher) throws IOException
  {
    if (closed) {
      throw new IOException(strings[4]);
    }
    hsMach.writeRecord(mac, cipher);
    if (hsMach.isFinishedMessage()) {
      queue.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
    }
  }
  
  private void dumpBuffer(BufferWindow bufWin, boolean dequeued)
  {
    try {
      HexDumpEncoder dumper = new HexDumpEncoder();
      
      // Working on a duplicate leaves the destination's own position and limit untouched; the dump
      // covers the bytes added since setup, so position 120 with 40 consumed dumps bytes 80
      // through 119.
      ByteBuffer buf = bufWin.destination.duplicate();
      int endPos = buf.position();
      int startPos = endPos - bufWin.getConsumed();
      buf.position(startPos);
      buf.limit(endPos);
      
      System.out.println(strings[2] + (dequeued ? "" : strings[0]) + strings[1] + buf.remaining());
      

      dumper.encodeBuffer(buf, System.out);
    }
    catch (IOException e) {}
  }
  
  synchronized SSLEngineResult.HandshakeStatus processRecord(HandshakeMachine hsMach, BufferWindow bufWin, SslMac mac, CipherWrapper cipher)
    throws IOException
  {
    // Queued data is served before the closed check, so buffers added before close are still
    // delivered afterwards.
    if (hasQueued()) {
      SSLEngineResult.HandshakeStatus st = moveQueuedInto(bufWin.destination);
      if ((debug != null) && (Debug.isOn(strings[5])))
      {
        dumpBuffer(bufWin, true);
      }
      return st;
    }
    if (closed) {
      throw new IOException(strings[6]);
    }
    

    hsMach.writeToBuffer(bufWin, mac, cipher);
    if ((debug != null) && (Debug.isOn(strings[5])))
    {
      dumpBuffer(bufWin, false);
    }
    


    return null;
  }
  
  /**
   * Unlike enqueueChecked, this appends without taking the monitor and without checking closed.
   */
  void enqueue(ByteBuffer buf) {
    queue.addLast(buf);
  }
  
  synchronized void enqueueChecked(ByteBuffer buf) throws IOException {
    if (closed) {
      throw new IOException(strings[3]);
    }
    queue.addLast(buf);
  }
  
  private boolean hasQueued() {
    return queue.size() != 0;
  }
  
  synchronized boolean hasPendingData() {
    return hasQueued();
  }
  
  synchronized boolean isDrained() {
    return (closed) && (!hasQueued());
  }
  
  synchronized void close() {
    closed = true;
  }
  
  // Strings of two or more chars pass unchanged; a single char gets an extra XOR
  private static char[] decodeChars(String input) {
    char[] data = input.toCharArray();
    int length;
    do {
      length = data.length;
      if (length != 1) {
        return data;
      }
    } while (length == 0);
    data[0] ^= 0x64;
    return data;
  }
  
  // XOR-decodes an encoded string constant with a five-value key cycle
  private static String decodeString(char[] data) {
    int length = data.length;
    int i = 0;
    while (i < length) {
      int magic;
      switch (i % 5)
      {
      case 0: 
        magic = 73; break; case 1: 
        magic = 57; break; case 2: 
        magic = 47; break; case 3: 
        magic = 42; break; default: 
        magic = 100;
      }
      data[i] = ((char)(data[i] ^ magic));
      i++;
    }
    return new String(data).intern();
  }
}
