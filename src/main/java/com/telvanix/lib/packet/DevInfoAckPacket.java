package com.telvanix.lib.packet;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

public final class DevInfoAckPacket extends Packet {
    private int flagA;
    private int flagB;
    private int returnCode;

    public DevInfoAckPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        this.flagA = 0;
        this.flagB = 0;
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
                this.flagA = flagValue & 1;
                this.flagB = flagValue & 2;
                return;
            default:
                throw new ProtocolException("Invalid protocol while DeviceInfo.");
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }

    public final int getFlagA() {
        return this.flagA;
    }

    public final int getFlagB() {
        return this.flagB;
    }
}
