package com.telvanix.lib.packet;

import com.telvanix.lib.db.DeviceInfo;
import com.telvanix.lib.protocol.Packet;

import java.io.ByteArrayOutputStream;

/**
 * DEVICEINFO: header byte the request flags. Flag 1: connect rule version and keep-alive rule
 * version, one byte each. Flag 2: the device's field flags and status bytes, then each field whose
 * bit is set (flags bits 0-7, then status bits 0-4 in CtrlAckPacket's field order) with a 2-byte
 * big-endian length.
 */
public final class DeviceInfoPacket extends Packet {
    private int flags;

    public DeviceInfoPacket() {
        setType((short) 9);
    }

    public final void buildPacket(int flags, int connectVersion, int keepAliveVersion, DeviceInfo device) {
        this.flags = flags;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ((flags & 1) != 0) {
            out.write(connectVersion);
            out.write(keepAliveVersion);
        }
        if ((flags & 2) != 0) {
            int fields = (device.getFlags() & 0xff) | ((device.getStatus() & 31) << 8);
            out.write(fields);
            out.write(fields >> 8);
            String[] values = { device.getModel(), device.getPhoneNumber(), device.getOsVersion(), device.getManufacturer(),
                    device.getNetOperator(), device.getSwVersion(), device.getSimOperator(), device.getWifiMac(),
                    device.getNetworkSupport(), device.getApn(), device.getLcdSize(), device.getBattery(), device.getMemory() };
            for (int i = 0; i < values.length; i++) {
                if ((fields & (1 << i)) != 0) {
                    byte[] value = values[i].getBytes();
                    out.write(value.length >> 8);
                    out.write(value.length);
                    out.write(value, 0, value.length);
                }
            }
        }
        super.setBody(out.toByteArray());
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[2];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) this.flags;
        appendRemainingLength();
        return header;
    }
}
