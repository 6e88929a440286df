/*
 * Fetches a contact's profile into a ContactItem with one request and fills it from the replies
 * that follow. The constructor copies the contact's uin into info.group, and start sends it as a
 * little-endian int in request 0x04b2. handle decodes each 0x07da response by its subcode into one
 * part of the profile and counts each decoded part. isReady turns true after five counted replies,
 * and isExpired fires 10 seconds after start regardless of progress.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *     Basic user information for a normal contact. Requires five
 *  packets:
 *
 *  <ol>
 *  <li>General info</li>
 *  <li>Work info</li>
 *  <li>Misc info</li>
 *  <li>Interests</li>
 *  <li>About paragraph</li>
 *  </ol>
 *
 */
public final class UserInfoRequest extends Task
{
    private int                 answeredCount = 0;
    private long                lastRequestTime;
    private Buddy             buddy;
    private ContactItem             info;

    public UserInfoRequest( ContactItem info, Buddy c )
    {
        buddy = c;
        this.info = info;
        this.info.group = buddy.getUin();
    }

    public final void start()
    {
        StringUtils2       request = new StringUtils2();

        request.writeShortLE( 0x04b2 );
        // info.group must hold a decimal number here, or parseLong throws NumberFormatException.
        request.writeIntLE( Long.parseLong( info.group ) );
        send( new RequestPacket( super.client.getContactStore().screenName,
                                 0x07d0, new byte[ 0 ], request.toByteArray() ) );
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Reads a varint length and then that many bytes; a length of 0 returns an empty string
     * without reading more, and a stream that ends early throws from readFully.
     */
    private static String readString( DataInputStream in ) throws IOException
    {
        String              result = "";
        int                 length = 0;

        if ( ( length = StringUtils2.readVarint( in ) ) == 0 )
        {
            return result;
        }
        byte []             array = new byte[ length ];

        in.readFully( array );
        result = StringUtils.fromBytes( array );
        return result;
    }

    public final boolean handle( Packet packet )
    {
        boolean handled = false;

        if ( packet instanceof ResponsePacket )
        {
            ResponsePacket  pGeneric = (ResponsePacket)packet;

            if ( pGeneric.getCode() != 0x07da )
            {
                return false;
            }

            //  Received remote user information. Unpack the
            //  lengthy information block.
            DataInputStream         dis =
                StringUtils2.toStream( pGeneric.getPayload() );

            try
            {
                int                 responseCode;

                responseCode = StringUtils2.readVarint( dis );
                // One byte follows the subcode and is skipped before the fields.
                dis.readByte();

                switch ( responseCode )
                {
                    case 0xc8:
                        info.nickname     = readString( dis );
                        info.firstName          = readString( dis );
                        info.lastName           = readString( dis );
                        info.email        = readString( dis );
                        info.city         = readString( dis );
                        info.state        = readString( dis );
                        info.phone        = readString( dis );
                        info.fax          = readString( dis );
                        info.address      = readString( dis );
                        info.mobilePhone    = readString( dis );
                        answeredCount++;
                        handled = true;
                        break;
                    case 0xd2:
                        info.workAddress  = readString( dis );
                        info.workLocation     = readString( dis );
                        info.workState    = readString( dis );
                        info.workZip      = readString( dis );
                        info.workPhone    = readString( dis );

                        // dummy string
                        readString( dis );
                        // dummy integer
                        StringUtils2.readVarint( dis );

                        info.organization   = readString( dis );
                        info.role     = readString( dis );
                        info.keywords     = readString( dis );
                        answeredCount++;
                        handled = true;
                        break;
                    case 0xdc:
                    {
                        info.rating    = StringUtils2.readVarint( dis );
                        info.genderCode       = dis.readByte();

                        info.website     = readString( dis );

                        int birthDateYear = StringUtils2.readVarint( dis );
                        int birthDateMonth = dis.readByte();
                        int birthDateDay = dis.readByte();

                        // A year of 0 stores null. Otherwise day, a month padded to two digits and
                        // year are joined with dots; for example, day 7 and month 3 give "7.03."
                        // followed by the year.
                        info.birthday = birthDateYear != 0 ? birthDateDay + "."
                            + ( ( birthDateMonth < 10 ) ? "0" : "" )
                            + birthDateMonth + "." + birthDateYear : null;
                        answeredCount++;
                        handled = true;
                        break;
                    }
                    case 0xe6:
                        info.notes        = readString( dis );
                        answeredCount++;
                        handled = true;
                        break;
                    case 0xf0:
                    {
                        StringBuffer buff = new StringBuffer();
                        // The count is one byte. Each interest skips a varint and keeps its
                        // trimmed text, and non-empty texts are joined with ", "; for example,
                        // "a", " " and "b" give "a, b".
                        int interestCount = dis.readByte();

                        for ( int i = 0; i < interestCount; i++ )
                        {
                            StringUtils2.readVarint( dis );

                            String tmp = readString( dis ).trim();

                            if ( tmp.length() != 0 )
                            {
                                if ( buff.length() != 0 )
                                {
                                    buff.append( ", " );
                                }
                                buff.append( tmp );
                            }
                        }
                        info.interests = buff.toString();
                        answeredCount++;
                        handled = true;
                        break;
                    }
                    default:
                }
            }
            catch ( Exception e )
            {
                // A decode error is only logged; fields read before the error stay set and the
                // counter is not advanced.
                Logger.error( "Request Info " + "action " + e.getMessage()
                            + " (" + e.getClass().toString() + ")" );
            }

            //  Make the received information available to
            //  everyone in need thereof.
            info.showProfile();
            // Both calls run for every 0x07da response, including one with an unknown subcode or a
            // decode error, so partial data is published too.
            info.addToGroup();
        }
        return handled;
    }

    public final boolean isReady()
    {
        // Five counted replies make the request ready; the counter does not check which kinds
        // arrived.
        if ( answeredCount >= 5 )
        {
            return true;
        }
        return false;
    }

    public final boolean isExpired()
    {
        // Expires once more than 10000 ms have passed since start was called.
        if ( lastRequestTime + 10000L < System.currentTimeMillis() )
        {
            return true;
        }
        return false;
    }
}
