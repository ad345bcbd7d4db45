package com.brimevia.services.backend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the NTP server (time.google.com) on this machine: answers NTP requests on
 * 127.0.0.1 with this machine's time. The runs map time.google.com to it with
 * -Djdk.net.hosts.file=stubs/hosts.
 */
public class NtpServer implements AutoCloseable {

    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long EPOCH_OFFSET = 2_208_988_800L;

    private final DatagramSocket socket;

    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "ntp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long received = System.currentTimeMillis();
                byte[] reply = new byte[48];
                reply[0] = (byte) (3 << 3 | 4); // no leap warning, version 3, server
                reply[1] = 1; // stratum: a primary reference
                System.arraycopy(request, 40, reply, 24, 8); // originate: the client's transmit time
                timestamp(reply, 32, received);
                timestamp(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Seconds since 1900 and the fraction of a second, big-endian, 32 bits each. */
    private static void timestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x1_0000_0000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
