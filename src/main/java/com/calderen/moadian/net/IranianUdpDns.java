/*
 * Resolves a name to IPv4 addresses by sending one hand-built DNS query over UDP to each server in
 * SERVERS in turn and returning the first answer. buildQuery encodes the question once, exchange
 * sends it and waits for a reply carrying the same transaction ID, and parseARecords walks that
 * reply with skipName to collect A records. Timeouts, error codes and replies without A records
 * all become UnknownHostException, so an okhttp Dns chain can move on to its next resolver.
 */
package com.calderen.moadian.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.Dns;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Plain UDP DNS (A record) lookup against a fixed list of resolvers. */
final class IranianUdpDns implements Dns {
    private static final Logger log = LoggerFactory.getLogger(IranianUdpDns.class);
    /**
     * Servers are tried in array order; the first one that answers hides every later one.
     */
    private static final String[] SERVERS = {
            "178.22.122.100",
            "185.51.200.2",
            "10.202.10.10",
            "10.202.10.11",
            "194.225.52.2",
            "194.225.52.3"
    };

    static final IranianUdpDns INSTANCE = new IranianUdpDns();

    private IranianUdpDns() {
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // The query is built once, so every server sees the same transaction ID, and a bad name
        // fails here before any packet is sent.
        byte[] query = buildQuery(hostname);
        UnknownHostException last = null;
        for (String server : SERVERS) {
            try {
                List<InetAddress> result = exchange(server, query, hostname);
                if (!result.isEmpty()) {
                    log.debug("DNS resolved {} via UDP {}", hostname, server);
                    return result;
                }
            } catch (UnknownHostException ex) {
                last = ex;
            } catch (IOException ex) {
                // Timeouts and socket errors become UnknownHostException naming the server, so the
                // loop goes on and only the last failure is rethrown.
                last = new UnknownHostException(hostname + " via " + server + ": " + ex.getMessage());
            }
        }
        if (last != null) {
            throw last;
        }
        throw new UnknownHostException(hostname);
    }

    private static List<InetAddress> exchange(String server, byte[] query, String hostname)
            throws IOException, UnknownHostException {
        // Each server gets a fresh socket, closed by try-with-resources, so a late reply from one
        // server cannot be read while waiting on the next.
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 4-second limit applies to each receive call, so six silent servers cost about 24
            // seconds before the lookup fails.
            socket.setSoTimeout(4_000);
            InetAddress addr = InetAddress.getByName(server);
            // Connected, the socket takes datagrams from this server's port 53 only.
            socket.connect(addr, 53);
            DatagramPacket request = new DatagramPacket(query, query.length, addr, 53);
            socket.send(request);

            // DatagramPacket cuts a longer reply to 512 bytes, and parsing a cut reply can run off
            // the end and fail as UnknownHostException.
            byte[] buf = new byte[512];
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            // A reply that does not carry the query's transaction ID is dropped, and the wait
            // goes on until the timeout.
            do {
                socket.receive(response);
            } while (response.getLength() < 2 || buf[0] != query[0] || buf[1] != query[1]);
            return parseARecords(response.getData(), response.getLength(), hostname);
        }
    }

    private static byte[] buildQuery(String hostname) throws UnknownHostException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64);
            DataOutputStream dos = new DataOutputStream(out);
            // Random 16-bit transaction ID, compared with the first two reply bytes in exchange.
            dos.writeShort(ThreadLocalRandom.current().nextInt(0xFFFF));
            dos.writeShort(0x0100); // recursion desired
            dos.writeShort(1); // QDCOUNT
            dos.writeShort(0); // ANCOUNT
            dos.writeShort(0); // NSCOUNT
            dos.writeShort(0); // ARCOUNT
            // Each label is written as a length byte and then its bytes. For api.example.ir that
            // is 3 api 7 example 2 ir 0, which is 16 bytes, and with the 12-byte header and the
            // 4-byte type and class the query is 32 bytes. Empty labels from doubled or leading
            // dots are skipped.
            for (String label : hostname.split("\\.")) {
                if (label.isEmpty()) {
                    continue;
                }
                byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
                // A DNS label holds at most 63 bytes, because the top two bits of its length byte
                // mark compression pointers.
                if (bytes.length > 63) {
                    throw new UnknownHostException("label too long: " + hostname);
                }
                dos.writeByte(bytes.length);
                dos.write(bytes);
            }
            dos.writeByte(0);
            dos.writeShort(1); // A
            dos.writeShort(1); // IN
            dos.flush();
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UnknownHostException(hostname);
        }
    }

    private static List<InetAddress> parseARecords(byte[] data, int length, String hostname)
            throws UnknownHostException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
            in.readUnsignedShort(); // id, checked by exchange
            int flags = in.readUnsignedShort();
            // The low four flag bits are the response code, and any non-zero value, such as 3 for
            // a name that does not exist, fails this server.
            if ((flags & 0x000F) != 0) {
                throw new UnknownHostException("DNS error for " + hostname);
            }
            int questions = in.readUnsignedShort();
            int answers = in.readUnsignedShort();
            in.readUnsignedShort(); // authority
            in.readUnsignedShort(); // additional

            // The reply echoes each question, so its name, type and class are skipped.
            for (int i = 0; i < questions; i++) {
                skipName(in);
                in.readUnsignedShort();
                in.readUnsignedShort();
            }

            List<InetAddress> result = new ArrayList<>();
            for (int i = 0; i < answers; i++) {
                skipName(in);
                int type = in.readUnsignedShort();
                in.readUnsignedShort(); // class
                in.readInt(); // ttl
                int rdLength = in.readUnsignedShort();
                // Only type-1 answers with 4 bytes of data are kept; CNAME and other records are
                // skipped by their declared length.
                if (type == 1 && rdLength == 4) {
                    byte[] ip = new byte[4];
                    in.readFully(ip);
                    result.add(Inet4Address.getByAddress(hostname, ip));
                } else {
                    in.skipBytes(rdLength);
                }
            }
            if (result.isEmpty()) {
                throw new UnknownHostException(hostname);
            }
            return result;
        } catch (IOException ex) {
            throw new UnknownHostException(hostname);
        }
    }

    /**
     * Moves past one encoded name. A length byte with both top bits set starts a 2-byte pointer,
     * such as C0 0C, which ends the name, and a zero byte also ends it. Any other value is a label
     * length to skip.
     */
    private static void skipName(DataInputStream in) throws IOException {
        while (true) {
            int len = in.readUnsignedByte();
            if ((len & 0xC0) == 0xC0) {
                in.readUnsignedByte();
                return;
            }
            if (len == 0) {
                return;
            }
            in.skipBytes(len);
        }
    }
}
