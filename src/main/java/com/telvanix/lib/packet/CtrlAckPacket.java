package com.telvanix.lib.packet;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CtrlAckPacket extends Packet {
    private int type;
    private int subType;

    public CtrlAckPacket() {
        setType((short) 12);
    }

    public final void setPayload(int type, int subType, int netType, int options, short[] timeInfo, DeviceInfo deviceInfo) {
        this.type = type;
        this.subType = subType;
        switch (this.type) {
            case 3:
                byte[] model = deviceInfo.getModel().getBytes();
                byte[] phoneNumber = deviceInfo.getPhoneNumber().getBytes();
                byte[] osVersion = deviceInfo.getOsVersion().getBytes();
                byte[] manufacture = deviceInfo.getManufacturer().getBytes();
                byte[] tel = deviceInfo.getNetOperator().getBytes();
                byte[] version = deviceInfo.getSwVersion().getBytes();
                byte[] operator = deviceInfo.getSimOperator().getBytes();
                byte[] macAddress = deviceInfo.getWifiMac().getBytes();
                byte[] roamingState = deviceInfo.getNetworkSupport().getBytes();
                byte[] apn = deviceInfo.getApn().getBytes();
                byte[] rotate = deviceInfo.getLcdSize().getBytes();
                byte[] battery = deviceInfo.getBattery().getBytes();
                byte[] memory = deviceInfo.getMemory().getBytes();
                int len = model.length + 37 + phoneNumber.length + osVersion.length + manufacture.length + tel.length
                        + version.length + operator.length + macAddress.length + roamingState.length + apn.length
                        + rotate.length + battery.length + memory.length;
                AppLog.protocol("CtrlAckPacket::setPayload() len > " + len);
                ByteBuffer byteBuffer = ByteBuffer.allocate(len);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                if (AppSettings.testMode) {
                    byteBuffer.put(VersionInfo.versionSeedA);
                    byteBuffer.put(VersionInfo.versionSeedB);
                    byteBuffer.put(VersionInfo.versionSeedC);
                } else {
                    byteBuffer.put(VersionInfo.versionMajor);
                    byteBuffer.put(VersionInfo.versionMinor);
                    byteBuffer.put(VersionInfo.versionPatch);
                }
                byteBuffer.put((byte) netType);
                byteBuffer.put((byte) options);
                byteBuffer.putShort(timeInfo[0]);
                byteBuffer.putShort(timeInfo[1]);
                byteBuffer.put((byte) -1);
                byteBuffer.put((byte) 31);
                byteBuffer.putShort((short) model.length);
                byteBuffer.put(model);
                byteBuffer.putShort((short) phoneNumber.length);
                byteBuffer.put(phoneNumber);
                byteBuffer.putShort((short) osVersion.length);
                byteBuffer.put(osVersion);
                byteBuffer.putShort((short) manufacture.length);
                byteBuffer.put(manufacture);
                byteBuffer.putShort((short) tel.length);
                byteBuffer.put(tel);
                byteBuffer.putShort((short) version.length);
                byteBuffer.put(version);
                byteBuffer.putShort((short) operator.length);
                byteBuffer.put(operator);
                byteBuffer.putShort((short) macAddress.length);
                byteBuffer.put(macAddress);
                byteBuffer.putShort((short) roamingState.length);
                byteBuffer.put(roamingState);
                byteBuffer.putShort((short) apn.length);
                byteBuffer.put(apn);
                byteBuffer.putShort((short) rotate.length);
                byteBuffer.put(rotate);
                byteBuffer.putShort((short) battery.length);
                byteBuffer.put(battery);
                byteBuffer.putShort((short) memory.length);
                byteBuffer.put(memory);
                super.setBody(byteBuffer.array());
                return;
            default:
                return;
        }
    }

    @Override
    public final byte[] buildPayload() {
        header = new byte[3];
        header[0] = super.buildPayload()[0];
        header[1] = (byte) this.type;
        header[2] = (byte) this.subType;
        appendRemainingLength();
        return header;
    }
}
