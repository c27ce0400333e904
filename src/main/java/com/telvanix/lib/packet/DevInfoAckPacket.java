package com.telvanix.lib.packet;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

public final class DevInfoAckPacket extends Packet {
    private int versionSet;
    private int deviceSet;
    private int returnCode;

    public DevInfoAckPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        this.versionSet = 0;
        this.deviceSet = 0;
        setType((short) 10);
        if (buf[pos - 1] != (byte) 2) {
            throw new ProtocolException("Invalid protocol while DeviceInfo.");
        }
        AppLog.protocol("DevInfoAckPacket: return code = " + PingLocSensor.describeError(buf[pos]));
        switch (buf[pos]) {
            case (byte) -100:
            case (byte) -50:
            case (byte) 0:
                byte flagValue = buf[pos + 1];
                if ((flagValue & 3) == 0 || (flagValue & 252) != 0) {
                    throw new ProtocolException("Invalid protocol while DeviceInfo.");
                }
                this.returnCode = buf[pos];
                this.versionSet = flagValue & 1;
                this.deviceSet = flagValue & 2;
                return;
            default:
                throw new ProtocolException("Invalid protocol while DeviceInfo.");
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }

    public final int getVersionSet() {
        return this.versionSet;
    }

    public final int getDeviceSet() {
        return this.deviceSet;
    }
}
