package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;

/**
 * MSGFEEDBACK: header byte the feedback status, then the message id with a one-byte length.
 */
public final class MsgFeedbackPacket extends Packet {
    private int status;

    public MsgFeedbackPacket() {
        setType((short) 19);
    }

    public final void setPayload(int status, String msgId) {
        this.status = status;
        byte[] msgIdBuf = msgId.getBytes();
        super.setBody(ByteBuffer.allocate(msgIdBuf.length + 1).put((byte) msgIdBuf.length).put(msgIdBuf).array());
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[2];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) this.status;
        appendRemainingLength();
        return header;
    }
}
