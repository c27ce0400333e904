package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;

/**
 * PUBACK: header bytes the message type and the ack code (signed), then the message id with a
 * one-byte length.
 */
public final class MessageAckPacket extends Packet {
    private int messageType;
    private int ackCode;

    public MessageAckPacket() {
        setType((short) 4);
    }

    public final void setPayload(int messageType, int ackCode, String msgId) {
        this.messageType = messageType;
        this.ackCode = ackCode;
        byte[] msgIdBuf = msgId.getBytes();
        super.setBody(ByteBuffer.allocate(msgIdBuf.length + 1).put((byte) msgIdBuf.length).put(msgIdBuf).array());
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[3];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) this.messageType;
        header[2] = (byte) this.ackCode;
        appendRemainingLength();
        return header;
    }
}
