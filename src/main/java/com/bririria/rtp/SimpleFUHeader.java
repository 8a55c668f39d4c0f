/*
 * Splits one fragmentation-unit header byte into its top three single-bit flags and its low
 * five-bit Type.
 */
package com.bririria.rtp;

public class SimpleFUHeader {
    public int S,E,R,Type;

    public SimpleFUHeader(byte fu_header) {
        S = (fu_header & 0x0FF & 0x80) >> 7;
        E = (fu_header & 0x0FF & 0x40) >> 6;
        R = (fu_header & 0x0FF & 0x20) >> 5;
        Type = fu_header & 0x0FF & 0x1F;
    }
}
