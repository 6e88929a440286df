/*
 * Stand-in for an XMPP transport, for runs and tests on this machine; no part of the program. It
 * joins prosody as the component gw.xmpp.test (stubs/prosody.cfg.lua) and does what a transport
 * does for its users: logging in and out answers with the gateway's presence, and contacts added
 * through it (ids "name@gw.xmpp.test") accept the subscription and show online, also when probed.
 *
 *     java stubs/Gateway.java [host:port]
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public final class Gateway {
    static final String NAME = "gw.xmpp.test";
    static OutputStream out;

    static void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    static void presence(String from, String to, String type) throws Exception {
        send("<presence from='" + from + "' to='" + to + "'" + (null == type ? "" : " type='" + type + "'") + "/>");
    }

    public static void main(String[] args) throws Exception {
        String[] address = (args.length > 0 ? args[0] : "localhost:5347").split(":");
        Socket socket = new Socket(address[0], Integer.parseInt(address[1]));
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                + NAME + "'>");
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        XMLStreamReader xml = factory.createXMLStreamReader(in, "UTF-8");
        while (xml.next() != XMLStreamConstants.START_ELEMENT) {
        }
        String id = xml.getAttributeValue(null, "id");
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest((id + "gateway").getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        send("<handshake>" + hash + "</handshake>");
        int depth = 1;
        while (xml.hasNext()) {
            int event = xml.next();
            // Only presence is answered, and every subscription is accepted at once. Iq and
            // message stanzas get no reply, whereas XMPP requires an answer to each iq get or set,
            // and a real transport passes subscriptions on to the contact on its own network.
            if (XMLStreamConstants.START_ELEMENT == event) {
                ++depth;
                if (2 == depth && "handshake".equals(xml.getLocalName())) {
                    System.out.println("gateway stand-in listening as " + NAME);
                } else if (2 == depth && "presence".equals(xml.getLocalName())) {
                    String from = xml.getAttributeValue(null, "from");
                    String to = xml.getAttributeValue(null, "to");
                    String type = xml.getAttributeValue(null, "type");
                    String user = from.split("/")[0];
                    if ("subscribe".equals(type)) {
                        presence(to, user, "subscribed");
                        if (-1 != to.indexOf('@')) {
                            presence(to, user, null);
                        }
                    } else if ("probe".equals(type) && -1 != to.indexOf('@')) {
                        presence(to, from, null);
                    } else if (null == type || "unavailable".equals(type)) {
                        presence(to, from, type);
                    }
                }
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                --depth;
            }
        }
    }
}
