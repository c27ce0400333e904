package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;

/**
 * PINGREQ: header flag 1 when the cell location is on (else 0), then keep-alive (seconds), cell id
 * and LAC as 2-byte big-endian shorts; written in a plain 0x5F frame.
 */
public final class ConfigPacket extends Packet {
    private boolean locationOn;

    public ConfigPacket() {
        setType((short) 7);
    }

    public final void encodeLimits(short keepAlive, short cellId, short lac, boolean locationOn) {
        this.locationOn = locationOn;
        super.setBody(ByteBuffer.allocate(6).putShort(keepAlive).putShort(cellId).putShort(lac).array());
    }

    @Override
    public final byte[] buildPayload() {
        header = new byte[2];
        header[0] = super.buildPayload()[0];
        header[1] = (byte) (this.locationOn ? 1 : 0);
        appendRemainingLength();
        return header;
    }
}
