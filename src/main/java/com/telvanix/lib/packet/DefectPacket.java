package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DefectPacket extends Packet {
    private String[] messages;
    private int[] codes;
    private int count;

    public DefectPacket() {
        setType((short) 13);
    }

    public final void setDefects(int count, int[] codes, String[] messages) {
        this.count = count;
        this.codes = codes;
        this.messages = messages;
        byte[][] messageBytes = new byte[this.count][];
        int sumLen = 1;
        for (int i = 0; i < this.count; i++) {
            messageBytes[i] = this.messages[i].getBytes();
            sumLen += messageBytes[i].length + 2;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(sumLen);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) this.count);
        for (int i = 0; i < this.count; i++) {
            byteBuffer.put((byte) this.codes[i]);
            byteBuffer.put((byte) messageBytes[i].length);
            byteBuffer.put(messageBytes[i]);
        }
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildHeader() {
        header = super.buildHeader();
        appendRemainingLength();
        return header;
    }
}
