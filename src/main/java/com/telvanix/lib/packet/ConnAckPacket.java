package com.telvanix.lib.packet;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

public final class ConnAckPacket extends Packet {
    private int returnCode;
    private int timeRange;

    public ConnAckPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        setType((short) 2);
        if (buf[pos - 1] != (byte) 2 || buf[pos + 1] == (byte) 0) {
            throw new ProtocolException("Invalid protocol while Connack.");
        }
        AppLog.protocol("ConnAckPacket: return code = " + PingLocSensor.describeError(buf[pos]));
        switch (buf[pos]) {
            case (byte) -100:
            case (byte) -51:
            case (byte) -50:
            case (byte) 0:
                this.returnCode = buf[pos];
                this.timeRange = buf[pos + 1] & 0xff;
                return;
            default:
                throw new ProtocolException("Invalid protocol while Connack.");
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }

    public final int getTimeRange() {
        return this.timeRange;
    }
}
