package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConnValidPacket extends Packet {
    public ConnValidPacket() {
        setType((short) 17);
    }

    public final void setPackageName(String packageName) {
        byte[] packageNameBytes = packageName.getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate(packageNameBytes.length + 1);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) packageNameBytes.length);
        byteBuffer.put(packageNameBytes);
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildHeader() {
        header = super.buildHeader();
        appendRemainingLength();
        return header;
    }
}
