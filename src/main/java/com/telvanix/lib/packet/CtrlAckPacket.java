package com.telvanix.lib.packet;

import com.telvanix.lib.conf.AppSettings;
import com.telvanix.lib.conf.VersionInfo;
import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CtrlAckPacket extends Packet {
    private int commandType;
    private int returnCode;

    public CtrlAckPacket() {
        setType((short) 12);
    }

    public final void setPayload(int commandType, int returnCode, int connectRuleVersion, int keepAliveRuleVersion, short[] cellInfo, DeviceInfo deviceInfo) {
        this.commandType = commandType;
        this.returnCode = returnCode;
        switch (this.commandType) {
            case 3:
                byte[] model = deviceInfo.getModel().getBytes();
                byte[] phoneNumber = deviceInfo.getPhoneNumber().getBytes();
                byte[] osVersion = deviceInfo.getOsVersion().getBytes();
                byte[] manufacture = deviceInfo.getManufacturer().getBytes();
                byte[] netOperator = deviceInfo.getNetOperator().getBytes();
                byte[] swVersion = deviceInfo.getSwVersion().getBytes();
                byte[] simOperator = deviceInfo.getSimOperator().getBytes();
                byte[] macAddress = deviceInfo.getWifiMac().getBytes();
                byte[] networkSupport = deviceInfo.getNetworkSupport().getBytes();
                byte[] apn = deviceInfo.getApn().getBytes();
                byte[] lcdSize = deviceInfo.getLcdSize().getBytes();
                byte[] battery = deviceInfo.getBattery().getBytes();
                byte[] memory = deviceInfo.getMemory().getBytes();
                int len = model.length + 37 + phoneNumber.length + osVersion.length + manufacture.length + netOperator.length
                        + swVersion.length + simOperator.length + macAddress.length + networkSupport.length + apn.length
                        + lcdSize.length + battery.length + memory.length;
                AppLog.protocol("CtrlAckPacket::setPayload() len > " + len);
                ByteBuffer byteBuffer = ByteBuffer.allocate(len);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                if (AppSettings.testMode) {
                    byteBuffer.put(VersionInfo.marketVersionMajor);
                    byteBuffer.put(VersionInfo.marketVersionMinor);
                    byteBuffer.put(VersionInfo.marketVersionPatch);
                } else {
                    byteBuffer.put(VersionInfo.versionMajor);
                    byteBuffer.put(VersionInfo.versionMinor);
                    byteBuffer.put(VersionInfo.versionPatch);
                }
                byteBuffer.put((byte) connectRuleVersion);
                byteBuffer.put((byte) keepAliveRuleVersion);
                byteBuffer.putShort(cellInfo[0]);
                byteBuffer.putShort(cellInfo[1]);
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
                byteBuffer.putShort((short) netOperator.length);
                byteBuffer.put(netOperator);
                byteBuffer.putShort((short) swVersion.length);
                byteBuffer.put(swVersion);
                byteBuffer.putShort((short) simOperator.length);
                byteBuffer.put(simOperator);
                byteBuffer.putShort((short) macAddress.length);
                byteBuffer.put(macAddress);
                byteBuffer.putShort((short) networkSupport.length);
                byteBuffer.put(networkSupport);
                byteBuffer.putShort((short) apn.length);
                byteBuffer.put(apn);
                byteBuffer.putShort((short) lcdSize.length);
                byteBuffer.put(lcdSize);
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
    public final byte[] buildHeader() {
        header = new byte[3];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) this.commandType;
        header[2] = (byte) this.returnCode;
        appendRemainingLength();
        return header;
    }
}
