package com.telvanix.lib.packet;

import com.telvanix.lib.protocol.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * PUBLISH: message type, message id, app id, sender, title (strings UTF-8 with a one-byte length),
 * category, format (one byte each), lifespan (4-byte big-endian), icon url (2-byte length), and
 * the rest of the packet is the message.
 */
public final class PublishPacket extends Packet {
    private int messageType;
    private String msgId;
    private String appId;
    private String sender;
    private String title;
    private int category;
    private int format;
    private int lifespan;
    private String iconUrl;

    public PublishPacket(byte[] buf, int pos) {
        super(buf);
        setType((short) 3);
        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
        ((Buffer) byteBuffer).position(pos);
        this.messageType = byteBuffer.get();
        this.msgId = getString(byteBuffer, byteBuffer.get() & 0xff);
        this.appId = getString(byteBuffer, byteBuffer.get() & 0xff);
        this.sender = getString(byteBuffer, byteBuffer.get() & 0xff);
        this.title = getString(byteBuffer, byteBuffer.get() & 0xff);
        this.category = byteBuffer.get();
        this.format = byteBuffer.get();
        this.lifespan = byteBuffer.getInt();
        this.iconUrl = getString(byteBuffer, byteBuffer.getShort() & 0xffff);
        byte[] message = new byte[byteBuffer.remaining()];
        byteBuffer.get(message);
        super.setBody(message);
    }

    private static String getString(ByteBuffer byteBuffer, int len) {
        byte[] charArray = new byte[len];
        byteBuffer.get(charArray);
        return new String(charArray, StandardCharsets.UTF_8);
    }

    public final int getMessageType() {
        return this.messageType;
    }

    public final String getMsgId() {
        return this.msgId;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getSender() {
        return this.sender;
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getCategory() {
        return this.category;
    }

    public final int getFormat() {
        return this.format;
    }

    public final String getIconUrl() {
        return this.iconUrl;
    }

    public final int getLifespan() {
        return this.lifespan;
    }
}
