package com.telvanix.lib.packet;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConnectPacket extends Packet {
    private String deviceId;
    private int netType;
    private short keepAlive;
    private int protocolLevel;
    private String model;

    public ConnectPacket() {
        setType((short) 1);
    }

    public final void setConnectParams(int netType, short keepAlive, String deviceId, String model) {
        this.protocolLevel = AppSettings.testMode ? 1 : 0;
        this.netType = netType;
        this.keepAlive = keepAlive;
        this.deviceId = deviceId;
        this.model = model;
        byte[] deviceIdBuf = this.deviceId.getBytes();
        byte levelBits = (byte) ((this.protocolLevel << 4) & 240);
        byte netTypeBits = (byte) (this.netType & 15);
        byte[] modelBuf = this.model.getBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate((((deviceIdBuf.length + 7) + 1) + 1) + modelBuf.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put((byte) (netTypeBits | levelBits));
        byteBuffer.putShort(this.keepAlive);
        if (AppSettings.testMode) {
            byteBuffer.put(VersionInfo.marketVersionMajor);
            byteBuffer.put(VersionInfo.marketVersionMinor);
            byteBuffer.put(VersionInfo.marketVersionPatch);
        } else {
            byteBuffer.put(VersionInfo.versionMajor);
            byteBuffer.put(VersionInfo.versionMinor);
            byteBuffer.put(VersionInfo.versionPatch);
        }
        byteBuffer.put((byte) deviceIdBuf.length);
        byteBuffer.put(deviceIdBuf);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) modelBuf.length);
        byteBuffer.put(modelBuf);
        super.setBody(byteBuffer.array());
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[2];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) 4;
        appendRemainingLength();
        return header;
    }

    public final short getKeepAlive() {
        return this.keepAlive;
    }
}
