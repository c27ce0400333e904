package com.telvanix.lib.pushinfo;

import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.packet.ProtocolException;
import com.telvanix.lib.util.AppLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PushInfoResponse extends Packet {
    private byte returnCode;
    private int serverCount;
    private int[][] serverInfos;
    private int timeRange;

    public PushInfoResponse(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        if (getType() != (short) 2) {
            throw new ProtocolException("invalid packet type.");
        } else if (buf[pos - 1] == (byte) 0) {
            throw new ProtocolException("invalid remaining Length.");
        } else {
            this.returnCode = buf[pos];
            switch (this.returnCode) {
                case (byte) -100:
                case (byte) -50:
                case (byte) -1:
                    return;
                case (byte) 0:
                    ByteBuffer byteBuffer = ByteBuffer.allocate(buf.length);
                    byteBuffer.order(ByteOrder.BIG_ENDIAN);
                    byteBuffer.put(buf);
                    ((Buffer) byteBuffer).position(pos + 1);
                    this.serverCount = byteBuffer.get() & 0xff;
                    if (this.serverCount <= 0) {
                        throw new ProtocolException("invalid server count.");
                    }
                    AppLog.protocol("PushInfoRes: server count = " + this.serverCount);
                    this.serverInfos = new int[this.serverCount][2];
                    for (int i = 0; i < this.serverCount; i++) {
                        this.serverInfos[i][0] = byteBuffer.getInt();
                        this.serverInfos[i][1] = byteBuffer.getShort();
                        if (this.serverInfos[i][0] == 0 || this.serverInfos[i][1] == 0) {
                            throw new ProtocolException("invalid server info.");
                        }
                    }
                    this.timeRange = byteBuffer.get() & 0xff;
                    if (this.timeRange == 0) {
                        throw new ProtocolException("invalid time range.");
                    } else if (byteBuffer.remaining() > 0) {
                        throw new ProtocolException("server count is not equal.");
                    } else {
                        return;
                    }
                default:
                    throw new ProtocolException("invalid return code.");
            }
        }
    }

    public final int getReturnCode() {
        return this.returnCode;
    }

    public final int getServerCount() {
        return this.serverCount;
    }

    public final int[][] getServerInfos() {
        return this.serverInfos;
    }

    public final int getTimeRange() {
        return this.timeRange;
    }
}
