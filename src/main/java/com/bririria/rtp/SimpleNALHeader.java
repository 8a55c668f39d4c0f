/*
 * Decodes one NAL unit header byte into the top bit F, the next two bits NRI and the low five-bit
 * Type.
 */
package com.bririria.rtp;

public class SimpleNALHeader {
    public int F,NRI,Type;

    public SimpleNALHeader(byte nalu_header) {
        F = 0;
        NRI = 0;
        Type = 0;
        /*Decode Header*/
        F = (nalu_header & 0x0FF & 0x80) >> 7;
        NRI = (nalu_header & 0x0FF & 0x60) >> 5;
        Type = nalu_header & 0x1F;
    }
}
