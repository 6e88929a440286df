/*
 * Sends the user's own profile to the server in one little-endian request built from a
 * ContactItem, then watches for the reply. A 0x07da response with subcode 0x0c3f followed by byte
 * 0x0a counts as a success; the same subcode with any other byte counts as a failure. isReady
 * turns true after one success, and isExpired fires after 5 seconds or after any failure.
 */
package unnamed;

import java.io.DataInputStream;

/**
 *  Updates the user's own info on the server.
 *
 */
public final class SaveInfoRequest extends Task
{
    private ContactItem         info;
    /**
     * A single failure is enough for isExpired to report the request expired.
     */
    private int                 failureCount;
    private long                lastRequestTime;
    private int                 successCount;

    public SaveInfoRequest( ContactItem info )
    {
        this.info = info;
    }

    public final void start()
    {
        StringUtils2       request = new StringUtils2();

        // Subcommand 0x0c3a comes first, then one string TLV per profile field in the order below.
        request.writeShortLE( 0x0c3a );

        request.writeStringTlvLE( 0x0154, info.nickname );
        request.writeStringTlvLE( 0x0140, info.firstName );
        request.writeStringTlvLE( 0x014a, info.lastName );
        request.writeStringTlvLE( 0x0190, info.city );
        request.writeStringTlvLE( 0x019a, info.state );
        request.writeStringTlvLE( 0x0213, info.website );
        request.writeStringTlvLE( 0x01ae, info.organization );
        request.writeStringTlvLE( 0x01b8, info.role );
        request.writeStringTlvLE( 0x01c2, info.keywords );

        // The birthday is read as day.month.year. With exactly three numeric parts it becomes TLV
        // 0x023a of length 6 holding year, month and day as shorts; otherwise the TLV is left out.
        if ( info.birthday != null )
        {
            String[]    splittedDate = StringUtils2.split(
                                           info.birthday, '.');
            try
            {
                if ( splittedDate.length == 3 )
                {
                    int birthYear = Integer.parseInt( splittedDate [2 ] );
                    int birthMonth = Integer.parseInt( splittedDate [1 ] );
                    int birthDay = Integer.parseInt( splittedDate [0 ] );

                    request.writeShortLE( 0x023a );
                    request.writeShortLE( 0x06 );
                    request.writeShortLE( birthYear );
                    request.writeShortLE( birthMonth );
                    request.writeShortLE( birthDay );
                }
            }
            catch ( Exception ignore )
            {
            }
        }

        // Gender is TLV 0x017c with length 1 and a single byte.
        request.writeShortLE( 0x017c );
        request.writeShortLE( 0x01 );
        request.writeByte( info.genderCode );

        request.writeEmail( info.email );

        send( new RequestPacket( super.client.getContactStore().screenName, 0x07d0,
                                 new byte[ 0 ], request.toByteArray() ) );
        // Starts the 5000 ms window that isExpired checks.
        lastRequestTime = System.currentTimeMillis();
    }

    public final boolean handle( Packet packet )
    {
        boolean handled = false;

        if ( packet instanceof ResponsePacket )
        {
            ResponsePacket  inPacket = (ResponsePacket)packet;

            if ( inPacket.getCode() != 0x07da )
            {
                return false;
            }
            //  Unpack the reply to the update.
            DataInputStream         dis =
                StringUtils2.toStream( inPacket.getPayload() );
            int                     responseCode;

            try
            {
                // Any other subcode, or a read error, leaves both counters unchanged and returns
                // false.
                responseCode = StringUtils2.readVarint( dis );
                switch ( responseCode )
                {
                    case 0x0c3f:
                        if ( dis.readByte() == 0x0a )
                        {
                            handled = true;
                            successCount++;
                        }
                        else
                        {
                            failureCount++;
                        }
                        break;
                    default:
                }
            }
            catch ( Exception ignore )
            {
            }
        }
        return handled;
    }

    public final boolean isReady()
    {
        if ( successCount > 0 )
        {
            return true;
        }
        return false;
    }

    public final boolean isExpired()
    {
        if ( lastRequestTime + 5000L >= System.currentTimeMillis()
             && failureCount <= 0 )
        {
            return false;
        }
        return true;
    }
}
