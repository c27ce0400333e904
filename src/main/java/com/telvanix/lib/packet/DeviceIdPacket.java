package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DeviceIdPacket extends Packet {
    public DeviceIdPacket() {
        setType((short) 17);
    }

    public final void setDeviceId(String deviceId) {
        byte[] deviceIdByte = deviceId.getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate(deviceIdByte.length + 1);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) deviceIdByte.length);
        byteBuffer.put(deviceIdByte);
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildPayload() {
        header = super.buildPayload();
        appendRemainingLength();
        return header;
    }
}
