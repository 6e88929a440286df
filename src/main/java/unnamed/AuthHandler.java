/*
 * Runs one user search for a RenameTask form. start packs the form's fields into a tagged binary
 * body and sends it. handle then parses each ResponsePacket reply into a ContactItem and hands it
 * back to the form. The int state ties the calls together: start sets 1, the reply header
 * moves it to 4 or 5, a parsed reply in state 5 ends at 6, onStep(2) ends at 7, and a malformed
 * reply sets -1. isReady and isExpired read that state and lastActivity, so no reply is
 * accepted until start has run.
 */
package unnamed;

public final class AuthHandler
extends Task
{

    private int     state;
    private RenameTask   form;
    /**
     * Set at construction and refreshed on every handle call, whether or not the packet
     * was used; isExpired measures its 60-second idle limit from this value.
     */
    private long        lastActivity    = System.currentTimeMillis();

    public final boolean isSupported() {
        return true;
    }

    public AuthHandler(RenameTask form) {
        this.form = form;
    }

    /**
     * Each optional field is written only when present, so the body length varies; the final
     * tagged number taken from field 8 is always written.
     */
    public final void start()
    {
        StringUtils2 body = new StringUtils2();
        body.writeShort(24325);

        // A field 0 that parses to the default 0 skips the whole block below.
        int uin = StringUtils2.parseInt(form.field(0), 0);

        if (0 != uin) {
            body.writeShort(13825);
            body.writeByte(4);
            body.writeNumber((long) uin);
        }
        if (null != form.field(1)) {
            body.writeField(21505, form.field(1));
        }
        if (null != form.field(2)) {
            body.writeField(16385, form.field(2));
        }
        if (null != form.field(3)) {
            body.writeField(18945, form.field(3));
        }
        if (null != form.field(4)) {
            body.writeField(24065, form.field(4));
        }
        if (null != form.field(5)) {
            body.writeField(36865, form.field(5));
        }
        if (null != form.field(6)) {
            body.writeField(9730, form.field(6));
        }

        // Written only when field 9 splits into exactly two parts and at least one is non-empty;
        // the first part is parsed with fallback 0 and the second with fallback 99.
        String[] bd = StringUtils2.split(form.field(9), '-');

        if (2 == bd.length &&
            (bd[0].length() > 0 || bd[1].length() > 0))
        {
            body.writeShort(26625);
            body.writeByte(4);
            body.writeFlagged(StringUtils2.parseInt(bd[0], 0), false);
            body.writeFlagged(StringUtils2.parseInt(bd[1], 99), false);
        }

        int gender = StringUtils2.parseInt(form.field(7), 0);

        if (0 != gender) {
            body.writeShort(31745);
            body.writeByte(1);
            body.writeNumber(gender);
        }

        body.writeShort(12290);
        body.writeByte(1);
        // Only the exact string "1" writes 1; null or any other value writes 0.
        body.writeNumber("1".equals(form.field(8)) ? 1 : 0);

        send(new RequestPacket(client.getContactStore().screenName, 0x07d0, new byte[0], body.toByteArray()));

        // Set after sending so that handle starts accepting replies.
        state = 1;
    }

    /**
     * Ignores the packet unless a login is pending (state 1 or 4) and it is a ResponsePacket; it
     * always returns false and always refreshes lastActivity.
     */
    public final boolean handle(Packet packet)
    {
        if ((state == 1 || state == 4) &&
            packet instanceof ResponsePacket)
        {
            ResponsePacket response = (ResponsePacket)packet;
            ContactItem result = new ContactItem(client.getContactStore());

            int offset = 0;
            byte[]  responseBody = response.getPayload();

            // A header matching neither value leaves state unchanged, so a later reply can still
            // be parsed.
            if (StringUtils2.readShort(responseBody, 0) == 0xa401) {
                state = 4;
            } else if (StringUtils2.readShort(responseBody, 0) == 0xae01) {
                state = 5;
            }
            offset += 2;
            // The byte at offset 2 is the success marker; offset then moves from 2 to 5, so the
            // session integer sits at bytes 5 to 8 and the strings start at 9.
            if (StringUtils2.readByte(responseBody, 2) == 0x0a) {
                offset += 3;

                result.group = String.valueOf(
                    StringUtils2.readInt(
                        responseBody,
                        offset,
                        false));

                offset += 4;

                String[] data = new String[4];

                // Each string is a 2-byte length followed by that many bytes; for example, a
                // 3-byte nick whose length is at offset 9 occupies 11 to 13, and the next length
                // starts at 14.
                for (int i = 0; i < 4; i++) {
                    int length =
                        StringUtils2.readUnsigned(
                            responseBody,
                            offset,
                            false);
                    offset += 2;
                    data[i] = StringUtils.fromByteRange(
                                responseBody,
                                offset,
                                length);
                    offset += length;
                }

                result.nickname     = data[0];
                result.firstName    = data[1];
                result.lastName     = data[2];
                result.email    = data[3];

                // A zero byte means active.
                result.hasNickname   =
                    0 == StringUtils2.readByte(responseBody, offset);
                offset++;
                result.sortKey = Integer.
                    toString(StringUtils2.readUnsigned(
                        responseBody,
                        offset,
                        false));
                offset += 2;

                result.genderCode = (byte)
                    StringUtils2.readByte(
                        responseBody,
                        offset);

                offset++;
                result.rating = StringUtils2.readUnsigned(
                    responseBody,
                    offset,
                    false);
                form.onResult(result);
                // Only a state-5 reply finishes the exchange; after a state-4 reply the form stays
                // open, and onStep(3) can still send the status packet.
                if (state == 5) {
                    state = 6;
                    form.close();
                }
            } else {
                state = -1;
            }
        }
        lastActivity = System.currentTimeMillis();
        return false;
    }

    /**
     * Step 1 closes the form; step 2 resets it and marks completion through state 7; step 3 sends
     * a status packet in state 4 and otherwise closes the form; any other step is ignored.
     */
    public final void onStep(int step) {
        switch (step) {
            case 1:
                form.close();
                return;
            case 2:
                form.reset();
                state = 7;
                return;
            case 3:
                break;
            default:
                return;
        }
        if (4 == state) {
            send(new SnacPacket(159, 0));
        } else {
            form.close();
        }
    }

    public final boolean isReady() {
        return state == 6 || state == 7;
    }

    /**
     * True after a malformed reply, or once 60000 ms pass without a handle call since the
     * last one or since construction.
     */
    public final boolean isExpired() {
        if (state == -1 ||
            lastActivity + 60000L < System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }
}
