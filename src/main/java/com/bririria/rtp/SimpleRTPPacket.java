/*
 * Parses a raw packet buffer's fixed 12-byte RTP header into public int fields and copies the
 * bytes after it into payload. Multi-byte fields are read big-endian, with the first byte shifted
 * highest. getNALHeader and getFUHeader then return the first and second payload bytes, in the
 * single-byte form that the SimpleNALHeader and SimpleFUHeader constructors take.
 */
package com.bririria.rtp;

public class SimpleRTPPacket {
    static int HEADER_SIZE = 12;

    public int Version = 0;
    public int Padding = 0;
    public int Extension = 0;
    public int CC = 0;
    public int Marker = 0;
    public int PayloadType = 0;
    public int SequenceNumber = 0;
    public int TimeStamp = 0;
    public int Ssrc = 0;

    public byte[] payload;
    public int payload_size;

    public SimpleRTPPacket(byte[] packet, int packet_size){
        // Below 12 bytes every field stays 0, payload stays null and payload_size stays 0.
        if(packet_size >= HEADER_SIZE){
            Version = (packet[0] & 0x0FF & 0xC0) >> 6;		// 0xC0 = 1100 0000
            Padding = (packet[0] & 0x0FF & 0x20) >> 5;		// 0x20 = 0010 0000
            Extension = (packet[0] & 0x0FF & 0x10) >> 4;	// 0x10 = 0001 0000
            CC = packet[0] & 0x0FF & 0x0F;					// 0x0F = 0000 1111

            Marker = (packet[1] & 0x0FF & 0x80) >> 7;		// 0x80 = 1000 0000
            PayloadType = packet[1] & 0x0FF & 0x7F;			// 0x7F = 0111 1111

            SequenceNumber = 0;
            SequenceNumber = (packet[2] & 0x0FF) << 8;
            SequenceNumber |= (packet[3] & 0x0FF);

            TimeStamp = 0;
            // TimeStamp and Ssrc are stored in a signed int, so a first byte of 0x80 or more gives
            // a negative value.
            TimeStamp = (packet[4] & 0x0FF) << 24;
            TimeStamp |= (packet[5] & 0x0FF) << 16;
            TimeStamp |= (packet[6] & 0x0FF) << 8;
            TimeStamp |= packet[7] & 0x0FF;

            Ssrc = 0;
            Ssrc = (packet[8] & 0x0FF) << 24;
            Ssrc |= (packet[9] & 0x0FF) << 16;
            Ssrc |= (packet[10] & 0x0FF) << 8;
            Ssrc |= packet[11] & 0x0FF;

            // packet_size, not packet.length, bounds the copy, so a larger reused buffer works;
            // for example, packet_size 1400 gives a 1388-byte payload.
            payload_size = packet_size - HEADER_SIZE;
            payload = new byte[payload_size];
            for (int i=HEADER_SIZE; i<packet_size; i++){
                payload[i-HEADER_SIZE] = packet[i];
            }
        } else {
            return;
        }
    }

    public byte getNALHeader () {
        return payload[0];
    }

    /**
     * Needs a payload of at least two bytes.
     */
    public byte getFUHeader () {
        return payload[1];
    }
}
