package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;

/**
 * PINGREQ: header flag 1 when the cell location is on (else 0), then keep-alive (seconds), cell id
 * and LAC as 2-byte big-endian shorts; written in a plain 0x5F frame.
 */
public final class PingRequestPacket extends Packet {
    private boolean locationOn;

    public PingRequestPacket() {
        setType((short) 7);
    }

    public final void setPayload(short keepAlive, short cellId, short lac, boolean locationOn) {
        this.locationOn = locationOn;
        super.setBody(ByteBuffer.allocate(6).putShort(keepAlive).putShort(cellId).putShort(lac).array());
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[2];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) (this.locationOn ? 1 : 0);
        appendRemainingLength();
        return header;
    }
}
