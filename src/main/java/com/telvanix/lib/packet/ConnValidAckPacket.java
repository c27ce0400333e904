package com.telvanix.lib.packet;

import com.telvanix.lib.comm.PingLocSensor;
import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

public final class ConnValidAckPacket extends Packet {
    private int returnCode;

    public ConnValidAckPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        setType((short) 18);
        if (buf[pos - 1] != (byte) 1) {
            throw new ProtocolException("Invalid protocol while ConnValidAck.");
        }
        byte retCode = buf[pos];
        AppLog.protocol("ConnValidAckPacket: return code = " + PingLocSensor.describeError(retCode));
        switch (retCode) {
            case (byte) -100:
            case (byte) -66:
            case (byte) -65:
            case (byte) -63:
            case (byte) -62:
            case (byte) -58:
            case (byte) -57:
            case (byte) -56:
            case (byte) -55:
            case (byte) -50:
            case (byte) -1:
            case (byte) 0:
                this.returnCode = retCode;
                return;
            default:
                throw new ProtocolException("Invalid protocol while ConnValidAck.");
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }
}
