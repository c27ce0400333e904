package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

/**
 * PINGRES: type 8 with a zero remaining length, sent in a plain 0x5F frame.
 */
public final class PingResponsePacket extends Packet {
    public PingResponsePacket(byte[] buf, int pos) {
        super(buf);
        setType((short) 8);
    }
}
