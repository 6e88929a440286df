/*
 * Finds the XMPP client server for a domain by sending one DNS SRV query over TCP and returning
 * the first answer as host:port. lookup builds the service name and splits it into labels,
 * buildQuery encodes the wire-format query, and sendQuery frames it with a two-byte length,
 * exchanges it over the connection field and hands the reply to parseSrvResponse. Failures while
 * encoding, sending or parsing yield null rather than an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// DNS SRV lookup over TCP
public final class SrvLookup {

    public SocketConnection connection = new SocketConnection();
    private String host;

    public SrvLookup() {
        // Default resolver, replaced when the DNS server setting is non-empty.
        this.host = "8.8.8.8";
        String server = Settings.getString(Settings.DNS_SERVER);
        if (!StringUtils.isEmpty(server)) {
            this.host = server;
        }
    }

    public final String lookup(String domain) {
        // For example.org the name becomes _xmpp-client._tcp.example.org, split at dots into four
        // labels.
        String queryName = "_xmpp-client._tcp." + domain;
        String[] labels = StringUtils2.split(queryName, '.');
        return buildQuery(labels);
    }

    private String buildQuery(String[] labels) {
        String result;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Write header
            bos.write(18);
            bos.write(16);
            bos.write(1);
            bos.write(0);
            bos.write(0);
            bos.write(1);
            bos.write(0);
            bos.write(0);
            bos.write(0);
            bos.write(0);
            bos.write(0);
            bos.write(0);

            // Write domain name labels
            for (int i = 0; i < labels.length; i++) {
                byte[] labelBytes = labels[i].getBytes();
                // Each label goes out as a length byte and then its bytes, so _tcp becomes 4
                // followed by four characters.
                bos.write(labelBytes.length);
                bos.write(labelBytes);
            }

            // A zero-length root label ends the name, then QTYPE 33 (SRV) and QCLASS 1 (IN) follow
            // as big-endian shorts.
            bos.write(0);
            bos.write(0);
            bos.write(33); // SRV type
            bos.write(0);
            bos.write(1);

            byte[] queryData = bos.toByteArray();

            // Send query
            result = sendQuery(queryData);
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

    private String sendQuery(byte[] queryData) {
        String result;
        try {
            String address = new StringBuffer("socket://")
                    .append(host)
                    .append(":53")
                    .toString();
            connection.open(address);

            // Prepend 2-byte length prefix
            byte[] withLength = new byte[2 + queryData.length];
            System.arraycopy(queryData, 0, withLength, 2, queryData.length);
            StringUtils2.putShort(withLength, 0, queryData.length);

            // Send
            connection.writeBytes(withLength, withLength.length);
            connection.flush();

            // Receive 2-byte length
            byte[] lengthBytes = new byte[2];
            connection.readFully(lengthBytes);
            // The reply's own length prefix sizes the body read that follows.
            int responseLength = StringUtils2.readShort(lengthBytes, 0);

            // Receive response body
            byte[] responseBytes = new byte[responseLength];
            connection.readFully(responseBytes);

            // Parse
            result = parseSrvResponse(responseBytes);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    private static String parseSrvResponse(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        short i = 0;
        dis.readShort(); // skip transaction ID
        dis.readShort(); // skip flags
        short questionCount = dis.readShort();
        short answerCount = dis.readShort();
        dis.readShort(); // skip authority count
        dis.readShort(); // skip additional count

        // Skip question section
        int j;
        while (i < questionCount) {
            // Each question name is skipped label by label up to its zero terminator.
            while ((j = dis.readUnsignedByte()) != 0) {
                for (int k = 0; k < j; k++) {
                    dis.readUnsignedByte();
                }
            }
            dis.readShort(); // type
            dis.readShort(); // class
            i++;
        }

        String srvResult = null;

        // Parse the first answer
        if (answerCount > 0) {
            // The answer name is consumed as exactly two bytes.
            dis.readUnsignedShort(); // answer name
            dis.readUnsignedShort(); // type
            dis.readUnsignedShort(); // class
            dis.readInt(); // TTL
            dis.readUnsignedShort(); // resource data length
            // Priority and weight are skipped; only the port is kept.
            dis.readUnsignedShort(); // priority
            dis.readUnsignedShort(); // weight
            int port = dis.readUnsignedShort();

            StringBuffer targetHost = new StringBuffer();
            int labelLen;
            // Labels are joined with a dot after each, so xmpp, example, org builds
            // xmpp.example.org. and the final substring cuts the trailing dot.
            while ((labelLen = dis.readUnsignedByte()) != 0) {
                for (int l = 0; l < labelLen; l++) {
                    targetHost.append((char) dis.readUnsignedByte());
                }
                targetHost.append('.');
            }

            // Port 443 is reported as 5222; other ports pass through.
            if (443 == port) {
                port = 5222;
            }

            srvResult = targetHost.toString().substring(0, targetHost.length() - 1) + ":" + port;
        }

        return srvResult;
    }
}
