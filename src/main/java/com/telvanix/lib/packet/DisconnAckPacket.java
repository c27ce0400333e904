package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

/**
 * DISCONNACK: type 16 with a zero remaining length, written in a plain 0x5D frame.
 */
public final class DisconnAckPacket extends Packet {
    public DisconnAckPacket() {
        setType((short) 16);
    }

    @Override
    public final byte[] buildHeader() {
        header = super.buildHeader();
        appendRemainingLength();
        return header;
    }
}
