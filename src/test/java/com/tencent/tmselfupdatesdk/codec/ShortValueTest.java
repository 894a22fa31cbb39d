/*
 * Reads two bytes at offset 1 as an unsigned little-endian value: 0x34 then 0xF2 give 0xF234, and
 * toBytes and the byte-array constructor give back an equal value.
 */
package com.tencent.tmselfupdatesdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortValueTest {

    @Test
    public void littleEndianBytesAndBack() {
        ShortValue v = new ShortValue(new byte[] {9, (byte) 0x34, (byte) 0xF2}, 1);
        assertEquals(0xF234, v.getValue());
        assertArrayEquals(new byte[] {(byte) 0x34, (byte) 0xF2}, v.toBytes());
        assertEquals(v, new ShortValue(v.toBytes()));
    }
}
