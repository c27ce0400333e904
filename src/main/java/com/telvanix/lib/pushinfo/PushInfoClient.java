package com.telvanix.lib.pushinfo;

import com.telvanix.lib.comm.Connection;
import com.telvanix.lib.protocol.BaseClient;
import com.telvanix.lib.packet.ProtocolException;
import com.telvanix.lib.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PushInfoClient extends BaseClient implements Connection.ConnectionListener {
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private Object readLock;
    private Object writeLock;

    private static String packetTypeName(short typeCode) {
        String undefinedName = new StringBuilder("UNDEFIND ").append(typeCode).toString();
        switch (typeCode) {
            case (short) 1:
                return "PUSHINFOREQ";
            case (short) 2:
                return "PUSHINFORES";
            default:
                return undefinedName;
        }
    }

    private static byte[] readBody(DataInputStream in, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException("DataInputStream.read returned -1");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public PushInfoClient() {
        super(false);
        this.inputStream = null;
        this.outputStream = null;
        this.readLock = new Object();
        this.writeLock = new Object();
    }

    private PushInfoResponse readPacket() throws Exception {
        int multiplier = 1;
        AppLog.protocol("LbHandler::readPacket()");
        synchronized (this.readLock) {
            if (this.inputStream == null) {
                throw new Exception("InputStream is null.");
            }
            byte[] recvBuf = new byte[6];
            int length = this.inputStream.read(recvBuf, 0, 1);
            if (length < 0) {
                throw new EOFException("DataInputStream.read returned -1");
            }
            int index = 1;
            do {
                recvBuf[index] = (byte) this.inputStream.read();
            } while (++index < 6);
            ByteBuffer headerBuffer = ByteBuffer.allocate(6);
            headerBuffer.order(ByteOrder.BIG_ENDIAN);
            headerBuffer.put(recvBuf);
            ((Buffer) headerBuffer).position(0);
            length = headerBuffer.getInt();
            AppLog.protocol("LbHandler::recv encrypt data length : " + length);
            byte id1 = headerBuffer.get();
            byte id2 = headerBuffer.get();
            AppLog.protocol("LbHandler::recv encrypt id1 : " + id1 + ", id2 : " + id2);
            if (id1 != (byte) 44) {
                throw new ProtocolException("Invalid protocol exception");
            }
            if (id2 != (byte) 94) {
                throw new ProtocolException("Invalid protocol exception");
            }
            if (length < 2 || length > Integer.MAX_VALUE - 4) {
                throw new ProtocolException("Invalid protocol exception");
            }
            AppLog.protocol("LbHandler::Read data...");
            byte[] body = readBody(this.inputStream, length - 2);
            AppLog.protocol("LbHandler::Read data completed.");
            length += 4;
            byte[] dataByte;
            try {
                ByteBuffer dataBB = ByteBuffer.allocate(length);
                dataBB.order(ByteOrder.BIG_ENDIAN);
                dataBB.put(headerBuffer.array());
                dataBB.put(body);
                dataByte = decrypt(dataBB.array(), dataBB.array().length);
            } catch (Exception e) {
                AppLog.warn("LbHandler::readPacket() " + e.toString());
                throw new ProtocolException("Invalid protocol exception");
            }
            // the remaining length follows the type byte as a base-128 varint
            int remainLen = 0;
            int pos = 1;
            index = 1;
            while (true) {
                byte current = dataByte[index];
                index++;
                remainLen += (current & 0x7f) * multiplier;
                multiplier <<= 7;
                pos++;
                if ((current & 0x80) == 0) {
                    break;
                }
            }
            int total = dataByte.length;
            AppLog.error("LbHandler::readPacket()" + " total=" + total + ", pos=" + pos + ", remain=" + remainLen + "\n" + " " + "Packet Type >>" + " $$$     " + packetTypeName(dataByte[0]) + "     $$$");
            if (total - pos != remainLen) {
                throw new Exception("invalid remain length.");
            }
            return new PushInfoResponse(dataByte, pos);
        }
    }

    public final PushInfoResponse requestPushInfo(String deviceId, String lbHost, int lbPort) throws Exception {
        AppLog.protocol("LbHandler::requestPushInfo(" + deviceId + ")");
        AppLog.protocol("LbHandler::tcpipConnect()");
        synchronized (this.writeLock) {
            if (!(this.inputStream == null || this.outputStream == null)) {
                disconnect();
            }
            connect(lbHost, lbPort);
            setTimeout(60000);
            this.inputStream = new DataInputStream(getInputStream());
            this.outputStream = new DataOutputStream(getOutputStream());
        }
        PushInfoRequest pushInfoReq = new PushInfoRequest();
        try {
            if (deviceId == null || "".equals(deviceId)) {
                throw new ProtocolException("invalid device id.");
            }
            byte[] deviceIdByte = deviceId.getBytes();
            byte[] deviceIdBuf = new byte[(deviceIdByte.length + 1)];
            deviceIdBuf[0] = (byte) deviceIdByte.length;
            System.arraycopy(deviceIdByte, 0, deviceIdBuf, 1, deviceIdByte.length);
            pushInfoReq.setBody(deviceIdBuf);
        } catch (Exception e) {
            AppLog.warn("LbHandler::requestPushInfo() " + e.toString());
            throw new Exception(e.getMessage());
        }
        AppLog.error("LbHandler::writePacket()" + " \n" + " " + "Packet Type >>" + " $$$     " + packetTypeName(pushInfoReq.getType()) + "     $$$");
        synchronized (this.writeLock) {
            if (this.outputStream == null) {
                throw new Exception("OutputStream is null.");
            }
            byte[] body = pushInfoReq.getBody();
            byte[] hBuf = pushInfoReq.buildHeader();
            byte[] sendBuf = new byte[(hBuf.length + (body != null ? body.length : 0))];
            System.arraycopy(hBuf, 0, sendBuf, 0, hBuf.length);
            if (body != null) {
                System.arraycopy(body, 0, sendBuf, hBuf.length, body.length);
            }
            byte[] encryBuf = encrypt(sendBuf, sendBuf.length);
            AppLog.protocol("LbHandler::stream_out.write()");
            this.outputStream.write(encryBuf);
            AppLog.protocol("LbHandler::stream_out.flush()");
            this.outputStream.flush();
        }
        PushInfoResponse pushInfoRes = readPacket();
        disconnect();
        return pushInfoRes;
    }

    @Override
    public final void onHandshakeExpired() {
        AppLog.debug("LbHandler::onHandShakeExpired()");
        disconnect();
    }

    public final void disconnect() {
        AppLog.protocol("LbHandler::tcpipDisconnect()");
        synchronized (this.writeLock) {
            try {
                shutdownInput();
            } catch (Exception e) {
            }
            try {
                shutdownOutput();
            } catch (Exception e2) {
            }
            try {
                this.outputStream.close();
            } catch (Exception e3) {
            }
            try {
                this.inputStream.close();
            } catch (Exception e4) {
            }
            try {
                closeSocket();
            } catch (Exception e5) {
            }
        }
    }
}
