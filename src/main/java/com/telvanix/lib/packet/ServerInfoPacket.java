package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ServerInfoPacket extends Packet {
    private String[] hosts;
    private int[] ports;
    private int serverCount;

    public ServerInfoPacket() {
        setType((short) 13);
    }

    public final void setServers(int serverCount, int[] ports, String[] hosts) {
        this.serverCount = serverCount;
        this.ports = ports;
        this.hosts = hosts;
        byte[][] byteHostList = new byte[this.serverCount][];
        int sumLen = 1;
        for (int i = 0; i < this.serverCount; i++) {
            byteHostList[i] = this.hosts[i].getBytes();
            sumLen += byteHostList[i].length + 2;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(sumLen);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) this.serverCount);
        for (int i = 0; i < this.serverCount; i++) {
            byteBuffer.put((byte) this.ports[i]);
            byteBuffer.put((byte) byteHostList[i].length);
            byteBuffer.put(byteHostList[i]);
        }
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildPayload() {
        header = super.buildPayload();
        appendRemainingLength();
        return header;
    }
}
