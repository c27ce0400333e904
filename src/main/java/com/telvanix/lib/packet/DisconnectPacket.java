package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

/**
 * DISCONNECT: type 15, remaining length 1, the reason code (signed byte), sent in a plain 0x5D frame.
 */
public final class DisconnectPacket extends Packet {
    private int reason;

    public DisconnectPacket(byte[] buf, int pos) {
        super(buf);
        setType((short) 15);
        this.reason = buf[pos];
    }

    public final int getReason() {
        return this.reason;
    }
}
