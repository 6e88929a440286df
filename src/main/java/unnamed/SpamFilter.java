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

    private static void acknowledge(ContactStore client, ChatMessage message) {
        if (message instanceof Notification &&
            3 == ((Notification)message).getType())
        {
            client.showMessage(message.getName());
        }
    }

    public static boolean filterMessage(ContactStore client, ChatMessage message) {
        String text = message.getDisplayText();
        // An empty keyword list turns keyword filtering off; with keywords set, any text over 5000
        // characters is filtered without searching.
        String keywordList = Settings.getString(29);
        boolean filtered = 0 != keywordList.length();

        if (filtered) {
            if (5000 < text.length()) {
                filtered = true;
            } else {
                // Keywords are space-separated, and both sides pass through StringUtils.normalize
                // before the substring test, so a single keyword found anywhere filters the
                // message.
                String[] keywords =
                    StringUtils2.split(
                            StringUtils.normalize(keywordList),
                            ' ');
                text = StringUtils.normalize(text);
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

    private boolean filter(ContactStore client, ChatMessage message) {
        // With setting 158 off, everything the keyword check let through passes.
        if (!Settings.isEnabled(158)) {
            return false;
        }
        boolean acknowledged    = false;
        String  sender          = message.getName();

        if (whitelist.contains(sender)) {
            whitelist.removeElement(sender);
            acknowledged = true;
        }
        if (acknowledged) {
            return false;
        }
        acknowledge(client, message);
        // Messages that are not a TextMessage and not whitelisted end up filtered by the final
        // return.
        if (message instanceof TextMessage) {
            String text = message.getDisplayText();
            if (text.length() < 256) {
                client.announce(
                    sender,
                    "H5",
                    text);
            }
            // Own messages stop here, with setting 159 deciding the outcome.
            if (!message.hasLabel()) {
                return Settings.isEnabled(159);
            }
            Contact contact = client.getOrCreate(sender);
            String[] pattern = StringUtils2.split(
                    Settings.getString(26),
                    '\n');
            // A match whitelists the sender's contact key for one next message, clears any warning
            // and sends the setting-25 reply when possible, yet this message itself is still
            // filtered.
            for (int i = 0; i < pattern.length; i++) {
                if (StringUtils.contains(text, pattern[i])) {
                    whitelist.addElement(contact.getId());
                    warned.removeElement(contact.getId());
                    if (client.isConnected()) {
                        client.sendMessage(contact,
                                Settings.getString(25),
                                false);
                    }
                    return true;
                }
            }
            // Warnings alternate: a warned sender is unmarked without a reply, so the next
            // unmatched message brings the prompt again. The prompt is sent only when it is not
            // blank and the contact can receive it.
            if (warned.contains(contact.getId())) {
                warned.removeElement(contact.getId());
            } else {
                String prompt = Settings.getString(24);
                if (client.isConnected() && !StringUtils.isBlank(prompt)) {
                    client.sendMessage(contact,
                            "I don\u2019t like spam!\n" +
                            prompt,
                            false);
                    warned.addElement(contact.getId());
                }
            }
        }
        return true;
    }
}
