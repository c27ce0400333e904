package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;
import com.telvanix.lib.util.AppLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ControlPacket extends Packet {
    private int commandType;
    private String connectRule;
    private int connectRuleVersion;
    private int deviceInfoType;
    private String keepAliveRule;
    private int keepAliveRuleVersion;
    private int locationSetting;
    private int ruleMask;
    private int[] clientVersion;

    public ControlPacket(byte[] buf, int pos) throws ProtocolException {
        super(buf);
        this.clientVersion = new int[3];
        this.ruleMask = 0;
        this.locationSetting = 0;
        this.deviceInfoType = 0;
        setType((short) 11);
        AppLog.protocol("ControlPacket: command type = " + buf[pos]);
        switch (buf[pos]) {
            case (byte) 1:
            case (byte) 2:
            case (byte) 3:
                parseBody(buf, pos);
                return;
            default:
                throw new ProtocolException("Invalid protocol while Control.");
        }
    }

    private void parseBody(byte[] buf, int pos) throws ProtocolException {
        byte[] bytePayload = new byte[(buf.length - pos)];
        System.arraycopy(buf, pos, bytePayload, 0, bytePayload.length);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytePayload.length);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put(bytePayload);
        ((Buffer) byteBuffer).position(0);
        this.commandType = byteBuffer.get();
        switch (this.commandType) {
            case (byte) 1:
                byte ruleMask = byteBuffer.get();
                AppLog.protocol("ControlPacket: ADAPTIVE_RULE, rule mask = " + ruleMask);
                if (ruleMask == (byte) 0) {
                    throw new ProtocolException("Invalid protocol while Control.");
                }
                this.ruleMask = ruleMask;
                if ((this.ruleMask & 1) != 0) {
                    for (pos = 0; pos < this.clientVersion.length; pos++) {
                        this.clientVersion[pos] = byteBuffer.get() & 0xff;
                    }
                }
                if ((this.ruleMask & 2) != 0) {
                    this.connectRuleVersion = byteBuffer.get() & 0xff;
                    byte[] charArray = new byte[(byteBuffer.get() & 0xff)];
                    byteBuffer.get(charArray);
                    this.connectRule = new String(charArray);
                    AppLog.protocol("ControlPacket: ADAPTIVE_RULE, connect rule = " + this.connectRule);
                    if (!this.connectRule.startsWith("C")) {
                        throw new ProtocolException("Invalid protocol while Control.");
                    }
                    this.connectRule = this.connectRule.substring(1);
                }
                if ((this.ruleMask & 4) != 0) {
                    this.keepAliveRuleVersion = byteBuffer.get() & 0xff;
                    byte[] charArray = new byte[(byteBuffer.get() & 0xff)];
                    byteBuffer.get(charArray);
                    this.keepAliveRule = new String(charArray);
                    AppLog.protocol("ControlPacket: keepalive rule = " + this.keepAliveRule);
                    if (!this.keepAliveRule.startsWith("K")) {
                        throw new ProtocolException("Invalid protocol while Control.");
                    }
                    this.keepAliveRule = this.keepAliveRule.substring(1);
                    break;
                }
                break;
            case (byte) 2:
                pos = byteBuffer.get() & 0xff;
                AppLog.protocol("ControlPacket: CLIENT, total count = " + pos);
                if (pos != 1) {
                    throw new ProtocolException("Invalid protocol while Control.");
                }
                pos = byteBuffer.get() & 0xff;
                AppLog.protocol("ControlPacket: CLIENT, setting type = " + pos);
                if (pos != 1) {
                    throw new ProtocolException("Invalid protocol while Control.");
                }
                byte[] charArray = new byte[(byteBuffer.get() & 0xff)];
                byteBuffer.get(charArray);
                this.locationSetting = charArray[0] & 0xff;
                AppLog.protocol("ControlPacket: CLIENT, ping location = " + this.locationSetting);
                break;
            case (byte) 3:
                byte deviceInfoType = byteBuffer.get();
                AppLog.protocol("ControlPacket: DEVICE_INFO, device info = " + deviceInfoType);
                if (deviceInfoType != (byte) 1) {
                    throw new ProtocolException("Invalid protocol while Control.");
                }
                this.deviceInfoType = deviceInfoType;
                break;
        }
        if (byteBuffer.remaining() > 0) {
            throw new ProtocolException("Invalid protocol while Control.");
        }
    }

    public final int getCommandType() {
        return this.commandType;
    }

    public final int[] getClientVersion() {
        return this.clientVersion;
    }

    public final int getRuleMask() {
        return this.ruleMask;
    }

    public final int getConnectRuleVersion() {
        return this.connectRuleVersion;
    }

    public final int getKeepAliveRuleVersion() {
        return this.keepAliveRuleVersion;
    }

    public final String getConnectRule() {
        return this.connectRule;
    }

    public final String getKeepAliveRule() {
        return this.keepAliveRule;
    }

    public final int getLocationSetting() {
        return this.locationSetting;
    }

    public final int getDeviceInfoType() {
        return this.deviceInfoType;
    }
}
