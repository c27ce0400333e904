package com.telvanix.lib.pushinfo;

import com.telvanix.lib.protocol.Packet;

public final class PushInfoRequest extends Packet {
    public PushInfoRequest() {
        setType((short) 1);
    }

    @Override
    public final byte[] buildHeader() {
        header = new byte[2];
        header[0] = super.buildHeader()[0];
        header[1] = (byte) 1;
        appendRemainingLength();
        return header;
    }
}
