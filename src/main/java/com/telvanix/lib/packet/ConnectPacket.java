package com.telvanix.lib.packet;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConnectPacket extends Packet {
    private String deviceId;
    private int netType;
    private short port;
    private int protocolLevel;
    private String userId;

    public ConnectPacket() {
        setType((short) 1);
    }

    public final void setConnectParams(int netType, short port, String deviceId, String userId) {
        this.protocolLevel = AppSettings.testMode ? 1 : 0;
        this.netType = netType;
        this.port = port;
        this.deviceId = deviceId;
        this.userId = userId;
        byte[] deviceIdBuf = this.deviceId.getBytes();
        byte headerByte = (byte) ((this.protocolLevel << 4) & 240);
        byte b = (byte) (this.netType & 15);
        byte[] userIdBuf = this.userId.getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate((((deviceIdBuf.length + 7) + 1) + 1) + userIdBuf.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) (b | headerByte));
        byteBuffer.putShort(this.port);
        if (AppSettings.testMode) {
            byteBuffer.put(VersionInfo.versionSeedA);
            byteBuffer.put(VersionInfo.versionSeedB);
            byteBuffer.put(VersionInfo.versionSeedC);
        } else {
            byteBuffer.put(VersionInfo.versionMajor);
            byteBuffer.put(VersionInfo.versionMinor);
            byteBuffer.put(VersionInfo.versionPatch);
        }
        byteBuffer.put((byte) deviceIdBuf.length);
        byteBuffer.put(deviceIdBuf);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) userIdBuf.length);
        byteBuffer.put(userIdBuf);
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildPayload() {
        header = new byte[2];
        header[0] = super.buildPayload()[0];
        header[1] = (byte) 4;
        appendRemainingLength();
        return header;
    }

    public final short getPort() {
        return this.port;
    }
}
