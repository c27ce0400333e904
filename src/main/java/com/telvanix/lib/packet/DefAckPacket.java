package com.telvanix.lib.packet;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

public final class DefAckPacket extends Packet {
    private int returnCode;

    public DefAckPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        setType((short) 14);
        if (buf[pos - 1] != (byte) 1) {
            throw new ProtocolException("Invalid protocol while Defect.");
        }
        byte retCode = buf[pos];
        AppLog.protocol("DefAckPacket: return code = " + PingLocSensor.describeError(retCode));
        switch (retCode) {
            case (byte) -100:
            case (byte) -50:
            case (byte) 0:
                this.returnCode = retCode;
                return;
            default:
                throw new ProtocolException("Invalid protocol while Defect.");
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }
}
