/*
 * Decides whether a chat message is filtered, returning true to filter it. filterMessage first
 * applies the keyword list from setting 29 and otherwise defers to the single shared instance.
 * That instance keeps two Vectors across calls: whitelist holds keys that may pass once, and
 * warned holds keys already sent the warning prompt. A private message from a sender not let
 * through is answered with the setting-25 reply when it matches a setting-26 pattern, or else with
 * the setting-24 prompt.
 */
package unnamed;

import java.util.Vector;

public final class SpamFilter {

    private static SpamFilter   INSTANCE    = new SpamFilter();

    /**
     * An entry lets exactly one later message from that sender pass, then is removed.
     */
    private Vector              whitelist   = new Vector();
    private Vector              warned      = new Vector();

    private SpamFilter() {
    }

    private static void acknowledge(Client client, ChatMessage message) {
        if (message instanceof SystemMessage &&
            3 == ((SystemMessage)message).type)
        {
            client.showMessage(message.getSender());
        }
    }

    public static boolean filterMessage(Client client, ChatMessage message) {
        String text = message.getText();
        // An empty keyword list turns keyword filtering off; with keywords set, any text over 5000
        // characters is filtered without searching.
        String keywordList = Settings.getString(29);
        boolean filtered = 0 != keywordList.length();

        if (filtered) {
            if (5000 < text.length()) {
                filtered = true;
            } else {
                // Keywords are space-separated, and both sides pass through Format.normalize
                // before the substring test, so a single keyword found anywhere filters the
                // message.
                String[] keywords =
                    Bytes2.split(
                            Format.normalize(keywordList),
                            ' ');
                text = Format.normalize(text);
                filtered = false;

                for (int i = 0; i < keywords.length; i++) {
                    if (-1 != text.indexOf(keywords[i])) {
                        filtered = true;
                        break;
                    }
                }
            }
        }
        if (filtered) {
            acknowledge(client, message);
            return true;
        } else {
            return INSTANCE.filter(client, message);
        }
    }

    private boolean filter(Client client, ChatMessage message) {
        // With setting 158 off, everything the keyword check let through passes.
        if (!Settings.getBoolean(158)) {
            return false;
        }
        boolean acknowledged    = false;
        String  sender          = message.getSender();

        if (whitelist.contains(sender)) {
            whitelist.removeElement(sender);
            acknowledged = true;
        }
        if (acknowledged) {
            return false;
        }
        acknowledge(client, message);
        // Messages that are not a PrivateMessage and not whitelisted end up filtered by the final
        // return.
        if (message instanceof PrivateMessage) {
            String text = message.getText();
            if (text.length() < 256) {
                Notifier.show(
                    client,
                    sender,
                    "H5",
                    text);
            }
            // Own messages stop here, with setting 159 deciding the outcome.
            if (message.isOwn()) {
                return Settings.getBoolean(159);
            }
            Contact sparker = client.getContact(sender);
            String[] pattern = Bytes2.split(
                    Settings.getString(26),
                    '\n');
            // A match whitelists the sender's contact key for one next message, clears any warning
            // and sends the setting-25 reply when possible, yet this message itself is still
            // filtered.
            for (int i = 0; i < pattern.length; i++) {
                if (Format.contains(text, pattern[i])) {
                    whitelist.addElement(sparker.getKey());
                    warned.removeElement(sparker.getKey());
                    if (sparker.canSend()) {
                        sparker.send(
                                Settings.getString(25),
                                false);
                    }
                    return true;
                }
            }
            // Warnings alternate: a warned sender is unmarked without a reply, so the next
            // unmatched message brings the prompt again. The prompt is sent only when it is not
            // blank and the contact can receive it.
            if (warned.contains(sparker.getKey())) {
                warned.removeElement(sparker.getKey());
            } else {
                String prompt = Settings.getString(24);
                if (sparker.canSend() && !Format.isBlank(prompt)) {
                    sparker.send(
                            "I don\u2019t like spam!\n" +
                            prompt,
                            false);
                    warned.addElement(sparker.getKey());
                }
            }
        }
        return true;
    }
}
