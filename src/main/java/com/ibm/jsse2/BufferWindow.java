/*
 * Tracks a slice of source ByteBuffers (chosen by offset and length) and one destination buffer,
 * recording each buffer's starting position and limit so bytes can be moved in either direction
 * and then measured or rolled back. setup validates the arguments and takes that snapshot. copyOut
 * moves bytes from the slice into the destination, and copyIn spreads one buffer across the slice.
 * getConsumed and getWritten measure position changes against the snapshot. resetPositions and
 * resetLimits restore it, and copyOut's narrowed slice limits stay in place until resetLimits
 * runs.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class BufferWindow {
    ByteBuffer destination;
    ByteBuffer[] sources;
    private int offset;
    private int length;
    private int startPosition;
    private int endLimit;
    private int[] startPositions;
    private int[] endLimits;
    private int totalRemaining;
    /**
     * Chooses which side setup requires to be writable: true requires a writable destination,
     * which copyOut writes to, and false requires writable slice buffers, which copyIn writes to.
     */
    private boolean readOnly;
    private static String[] strings;
    
    static {
        strings = new String[] { decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()) };
    }
    
    /**
     * The direction flag is assigned before setup because setup reads it to pick the read-only
     * check.
     */
    BufferWindow(ByteBuffer[] sources, int offset, int length, ByteBuffer destination) {
        totalRemaining = 0;
        
        readOnly = true;
        setup(destination, sources, offset, length);
    }
    
    BufferWindow(ByteBuffer destination, ByteBuffer[] sources, int offset, int length) {
        totalRemaining = 0;
        
        readOnly = false;
        setup(destination, sources, offset, length);
    }
    
    private void setup(ByteBuffer destination, ByteBuffer[] sources, int offset, int length) {
        if ((destination == null) || (sources == null)) {
            throw new IllegalArgumentException(strings[1]);
        }
        // The test is written as offset > sources.length - length so that offset + length cannot
        // overflow; for example, 4 sources with offset 3 and length 2 gives 3 > 2, and it throws.
        if ((offset < 0) || (length < 0) || (offset > sources.length - length)) {
            throw new IndexOutOfBoundsException();
        }
        if ((readOnly) && (destination.isReadOnly())) {
            throw new ReadOnlyBufferException();
        }
        
        startPosition = destination.position();
        endLimit = destination.limit();
        
        // Both arrays span the whole sources array so they can be indexed by absolute position;
        // entries outside the slice stay zero and no method here reads them.
        startPositions = new int[sources.length];
        endLimits = new int[sources.length];
        
        for (int i = offset; i < offset + length; i++) {
            if (sources[i] == null) {
                throw new IllegalArgumentException(strings[0] + i + strings[2]);
            }
            if ((!readOnly) && (sources[i].isReadOnly())) {
                throw new ReadOnlyBufferException();
            }
            // totalRemaining is summed only here and is never updated by later copies, so
            // getRemaining reports what the slice held at construction.
            totalRemaining += sources[i].remaining();
            startPositions[i] = sources[i].position();
            endLimits[i] = sources[i].limit();
        }
        this.destination = destination;
        this.sources = sources;
        this.offset = offset;
        this.length = length;
    }
    
    /**
     * Copies up to dataLength bytes in slice order by clamping each source's limit to position +
     * chunk before the bulk put. For example, sources with 5 and 10 bytes remaining and dataLength
     * 8 copy all 5 bytes, then limit the second source to 3.
     */
    void copyOut(int dataLength) {
        for (int index = offset; 
                (index < offset + length) && (dataLength > 0); index++) {
            int copyLength = Math.min(sources[index].remaining(), dataLength);
            sources[index].limit(sources[index].position() + copyLength);
            
            destination.put(sources[index]);
            dataLength -= copyLength;
        }
    }
    
    /**
     * Moves all of source's remaining bytes into the slice buffers in order, stepping source's
     * limit forward one chunk at a time so each put stops at the current buffer's free space; the
     * assertion expects the slice to have room for everything.
     */
    void copyIn(ByteBuffer source)
    {
        int dataLength = source.remaining();
        for (int index = offset; 
                (index < offset + length) && (dataLength > 0); index++) {
            int copyLength = Math.min(sources[index].remaining(), dataLength);
            source.limit(source.position() + copyLength);
            
            sources[index].put(source);
            dataLength -= copyLength;
        }
        


        assert source.remaining() == 0;
    }
    
    int getRemaining() {
        return totalRemaining;
    }
    
    /**
     * Gives the number of bytes by which the destination position has advanced since setup.
     */
    int getConsumed() {
        return destination.position() - startPosition;
    }
    
    /**
     * Sums how far every slice buffer's position has moved since setup.
     */
    int getWritten() {
        int posSum = 0;
        for (int index = offset; index < offset + length; index++) {
            posSum += sources[index].position() - startPositions[index];
        }
        return posSum;
    }
    
    /**
     * Rewinds the destination and slice positions to the snapshot, leaving limits as they are.
     */
    void resetPositions() {
        destination.position(startPosition);
        for (int index = offset; index < offset + length; index++) {
            sources[index].position(startPositions[index]);
        }
    }
    
    void resetLimits()
    {
        destination.limit(endLimit);
        for (int index = offset; index < offset + length; index++) {
            sources[index].limit(endLimits[index]);
        }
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
                magic = 105; break; case 1: 
                magic = 118; break; case 2: 
                magic = 58; break; case 3: 
                magic = 126; break; default: 
                magic = 23;
            }
            data[i] = ((char)(data[i] ^ magic));
            i++;
        }
        return new String(data).intern();
    }
}
