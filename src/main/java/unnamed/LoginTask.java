/*
 * Drives a login as a state machine held in loginState. start opens the first connection, and each
 * packet passed to handle advances the state, sends the next requests and reconnects to the
 * address carried in the login reply. Screen names without '@' use the server key and a hashed
 * password (states 1 to 3); other names send their credentials in the handshake. After the second
 * connection, handleSnac parses the contact list into the contact store, sends the closing packets
 * and leaves state 9 for a final flush. Successful calls to handle refresh lastActivityTime, which
 * isExpired uses for a 20 second idle timeout.
 */
package unnamed;

import java.util.Vector;

/**
 *  Main login workflow, takes us from initial setup to the end of the
 *  login sequence. The phases are:
 *
 *     <ol>
 *     <li>Connect to the login server</li>
 *     <li>On the server hello, send the login request; ICQ numbers
 *             first ask for the server key</li>
 *     <li>Hash the password with the server key and send it</li>
 *     <li>Read the server address and cookie, then connect there</li>
 *     <li>Send the cookie</li>
 *     <li>Send my supported families</li>
 *     <li>Wait for the server reply</li>
 *     <li>Send the parameter and contact list requests</li>
 *     <li>Read the contact list</li>
 *     <li>Send the final packets</li>
 *     </ol>
 */
public final class LoginTask extends Task
{
    /**
     * Fixed 26-byte value that state 2 places after the password digest, so the server key, the
     * digest and these bytes are hashed together.
     */
    private static final byte []    clientName =
    {
        65, 79, 76, 32, 73, 110, 115, 116, 97, 110, 116, 32, 77, 101, 115,
        115, 101, 110, 103, 101, 114, 32, 40, 83, 77, 41
    };
    /**
     * Sent unchanged as the payload of the last family 1, command 2 packet that handleSnac sends.
     */
    private static byte [] initPayload =
    {
        0, 34, 0, 1, 1, 16, 23, -14, 0, 1, 0, 4, 1, 16, 23, -14,
        0, 19, 0, 4, 1, 16, 23, -14, 0, 2, 0, 1, 1, 16, 23, -14,
        0, 37, 0, 1, 1, 16, 23, -14, 0, 3, 0, 1, 1, 16, 23, -14,
        0, 21, 0, 1, 1, 16, 23, -14, 0, 4, 0, 1, 1, 16, 23, -14,
        0, 6, 0, 1, 1, 16, 23, -14, 0, 9, 0, 1, 1, 16, 23, -14,
        0, 10, 0, 1, 1, 16, 23, -14, 0, 11, 0, 1, 1, 16, 23, -14
    };
    /**
     * Written in table order, each entry as one short, into the request sent in state 5; the table
     * has 24 entries.
     */
    private static short []         supportedFamilies =
    {
        0x22, 0x01, 0x01, 0x04, 0x13, 0x04, 0x02, 0x01, 0x25, 0x01, 0x03,
        0x01, 0x15, 0x01, 0x04, 0x01, 0x06, 0x01, 0x09, 0x01, 0x0a, 0x01, 0x0b,
        0x01
    };

    /**
     * True while start or handle runs, so isExpired does not time the task out mid-step; volatile
     * makes updates visible to a thread polling isExpired.
     */
    private volatile boolean    busy;
    /**
     * Refreshed at construction, around start and in handle; isExpired treats more than 20000 ms
     * without a refresh as a stall.
     */
    private long                lastActivityTime = 0L;
    /**
     * Taken from the login reply in state 3 and presented to the second server in state 4.
     */
    private byte []             cookie;
    /**
     * Starts as the stored count sent with the list request, is overwritten by the count in each
     * list packet, and is written back through setCounts.
     */
    private int                 groupCount;
    /**
     * Stored list timestamp sent in state 7, then replaced by the timestamp that ends each list
     * packet.
     */
    private int                 listTimestamp;
    /**
     * -1 after a fatal error or a timeout, 0 before connecting, then 1 to 10 through the phases;
     * the switch at the end of handle maps it to a progress value.
     */
    private int                 loginState;
    private String              password;
    private String              screenName;
    /**
     * Starts as the login server and is replaced by the address in the login reply before the
     * reconnect.
     */
    private String              serverAddress;
    /**
     * The invisible, ignore and visible lists collect list items of class 3, 2 and 14; they set
     * per-contact flags and are then saved.
     */
    private Vector              invisibleList = new Vector();
    private Vector              ignoreList = new Vector();
    /**
     * Created in state 7; collects the groups and contacts from list packets until handleSnac
     * saves them.
     */
    private ItemResolver        buddyList;
    private Vector              visibleList = new Vector();
    /**
     * Chooses the login branch in states 1 to 3.
     */
    private boolean             isIcqNumber;

    public LoginTask( PhoneBook book )
    {
        screenName = book.screenName;
        password = book.getPassword();
        serverAddress = "login.icq.com:5190";
        lastActivityTime = System.currentTimeMillis();

        //
        //  Only the first 8 characters of the password are used.
        //
        if ( 8 < password.length() )
        {
            password = password.substring( 0, 8 );
        }
        // A screen name without '@' counts as a number and takes the server key branch.
        isIcqNumber = ( -1 == screenName.indexOf( '@' ) );
    }

    private void setStep( int i )
    {
        client.getContactStore().setProgress( i );
    }

    /**
     * busy is held across connect so isExpired cannot time the task out while connect runs; the
     * state moves to 1 only after connect returns, ready for the server hello.
     */
    public final void start()
    {
        busy = true;
        loginState = 0;
        lastActivityTime = System.currentTimeMillis();
        super.client.connect( serverAddress );
        loginState = 1;
        busy = false;
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Processes one packet for the current state and returns whether it was consumed; with no
     * contact store it does nothing and returns false. States 5, 7 and 9 act on whatever packet
     * arrives next without inspecting it.
     */
    public final boolean handle( Packet packet ) throws BrowserException
    {
        boolean         handled = false;

        if ( null == super.client.getContactStore() )
        {
            return handled;
        }
        busy = true;
        lastActivityTime = System.currentTimeMillis();
        try
        {
            if ( 1 == loginState )
            {
                // Only a hello handshake of type 1 starts the exchange; any other packet leaves
                // the state at 1.
                if ( packet instanceof HandshakePacket
                     && 1 == ( (HandshakePacket)packet ).getType() )
                {
                    if ( isIcqNumber )
                    {
                        //
                        //  Send the handshake.
                        //
                        send( new HandshakePacket() );

                        //
                        //  Request our client key.
                        //
                        StringUtils2   req =
                            new StringUtils2();

                        // The key request holds a short 1, the screen name and an empty TLV 0x4b,
                        // sent as family 0x17 command 6; state 2 expects command 7 in reply.
                        req.writeShort( 1 );
                        req.writeString( screenName );
                        req.writeTlv( 0x4b, new byte[ 0 ] );
                        send ( new SnacPacket( 0x17, 6, -1L, req.toByteArray() ) );
                        loginState = 2;
                    }
                    else
                    {
                        // With an '@' name the credentials travel in the handshake itself and the
                        // key step is skipped.
                        send( new HandshakePacket( screenName, password ) );
                        loginState = 3;
                    }
                    handled = true;
                }
            }
            else if ( 2 == loginState )
            {
                // Packets that are not SNAC are marked handled without changing state; a SNAC of
                // any other family or command raises error 100.
                if ( packet instanceof SnacPacket )
                {
                    SnacPacket pKey = (SnacPacket)packet;

                    if ( 0x17 == pKey.getFamily()
                         && 7 == pKey.getCommand() )
                    {
                        //  Hash the password so it is not sent
                        //  in the open.
                        StringUtils2   info = new StringUtils2();
                        byte []         serverKey;
                        byte []         payload = pKey.getPayload();
                        byte []         compressedPW;
                        byte []         crypted;

                        info.writeTlv( 1, screenName.getBytes() );
                        // The key arrives as a 2-byte length followed by that many bytes; for
                        // example, a length of 10 copies payload bytes 2 through 11.
                        serverKey = new byte[ StringUtils2.readShort( payload, 0 ) ];
                        System.arraycopy( payload, 2, serverKey, 0,
                                          serverKey.length );
                        // The password is hashed on its own first, and that digest, not the
                        // password, enters the second hash.
                        compressedPW = StringUtils.toBytes( password );
                        crypted = new Md5().digest( compressedPW );

                        //
                        //  Write the CRAM key, the hash and the client name.
                        //
                        byte []         hashPayload = new byte[ serverKey.length
                                                            + crypted.length
                                                            + clientName.length ];
                        // The hash input is the key, then the password digest, then the 26 client
                        // name bytes; with a 10-byte key the digest starts at offset 10 and the
                        // name at 10 plus the digest length.
                        int             ofs = 0;

                        System.arraycopy( serverKey, 0, hashPayload, 0,
                                          serverKey.length );
                        ofs += serverKey.length;
                        System.arraycopy( crypted, 0, hashPayload, ofs,
                                          crypted.length );
                        ofs += crypted.length;
                        System.arraycopy( clientName, 0, hashPayload, ofs,
                                          clientName.length );

                        //
                        //  Hash the combined data and send it as the password.
                        //
                        crypted = new Md5().digest( hashPayload );
                        // TLV 1 holds the screen name and TLV 0x25 the final digest; state 3 reads
                        // the reply.
                        info.writeTlv( 0x25, crypted );

                        //
                        //  Information about the client.
                        //
                        HandshakePacket.writeClientInfo( info, true );

                        //
                        //  Send the packet and expect the usual
                        //  server address reply.
                        //
                        send ( new SnacPacket( 0x17, 2, -1L, info.toByteArray() ) );
                        loginState = 3;
                    }
                    else
                    {
                        Logger.error( "connect: family = 0x"
                                      + Integer.toHexString( pKey.getFamily() )
                                      + " command = 0x"
                                      + Integer.toHexString( pKey.getCommand() ) );
                        // Type 100 marks an unexpected reply; whether it ends the login depends on
                        // isFatal in the catch below.
                        throw new BrowserException( 100, 0 );
                    }
                }
                handled = true;
            }
            else if ( 3 == loginState )
            {
                // -1 means no error was reported; any other value is mapped to an error type and
                // thrown below.
                int     iError = -1;

                if ( isIcqNumber )
                {
                    //
                    //  Read the server address, cookie or error from
                    //  the login reply.
                    //
                    if ( packet instanceof SnacPacket )
                    {
                        SnacPacket  pFound = (SnacPacket)packet;

                        if ( 0x17 == pFound.getFamily()
                             && 3 == pFound.getCommand() )
                        {
                            byte []     details = pFound.getPayload();
                            int         ndx = 0;

                            // Walks the reply as TLVs: the tag and length take 4 bytes, so each
                            // step advances by 4 plus the value length.
                            while ( ndx < details.length )
                            {
                                byte []     value =
                                    StringUtils2.readTlvValue( details, ndx );
                                int         tag = StringUtils2.readShort( details, ndx );

                                ndx += ( 4 + value.length );
                                // Tag 1 replaces the screen name with the form stored in the
                                // contact store, 5 gives the next server, 6 the cookie and 8 an
                                // error code; other tags are skipped.
                                switch ( tag )
                                {
                                    case 0x01:
                                        client.getContactStore().setScreenName(
                                            StringUtils.fromBytes( value ) );
                                        screenName = client.getContactStore().screenName;
                                        break;
                                    case 0x05:
                                        serverAddress = StringUtils.fromBytes( value );
                                        break;
                                    case 0x06:
                                        cookie = value;
                                        break;
                                    case 0x08:
                                        iError = StringUtils2.readShort( value, 0 );
                                        break;
                                    default:
                                }
                            }
                        }
                    }
                    else if ( packet instanceof ServerStatusPacket )
                    {
                        handled = true;
                    }
                }
                else if ( packet instanceof ServerStatusPacket )
                {
                    ServerStatusPacket  pStatus =
                        (ServerStatusPacket)packet;

                    // Status 1 carries the screen name, cookie and next server, and status 2 an
                    // error code; any other status changes nothing but the packet is still marked
                    // handled.
                    if ( 1 == pStatus.getStatus() )
                    {
                        client.getContactStore().setScreenName(
                            pStatus.screenName );
                        screenName = client.getContactStore().screenName;

                        byte []     copy;

                        if ( 1 == pStatus.getStatus() )
                        {
                            // The copy keeps the cookie sent in state 4 independent of the status
                            // packet's array.
                            copy = new byte[ pStatus.cookie.length ];
                            System.arraycopy( pStatus.cookie, 0, copy, 0,
                                              pStatus.cookie.length );
                        }
                        else
                        {
                            copy = null;
                        }
                        cookie = copy;
                        serverAddress = 1 == pStatus.getStatus() ?
                                        pStatus.server : null;
                    }
                    else if ( 2 == pStatus.getStatus() )
                    {
                        iError = pStatus.getErrorCode();
                    }
                    handled = true;
                }
                if ( -1 != iError )
                {
                    // For example, error 0x05 becomes type 111, clears the stored session key and
                    // throws BrowserException(111, 5); an unlisted code such as 0x02 keeps type
                    // 100.
                    int iType = 100;

                    switch( iError )
                    {
                        case 0x07:
                        case 0x08:
                            iType = 112;
                            break;
                        case 0x01:
                            iType = 110;
                            break;
                        case 0x04:
                        case 0x05:
                            iType = 111;
                            break;
                        case 0x15:
                        case 0x16:
                            iType = 113;
                            break;
                        case 0x1d:
                        case 0x18:
                            iType = 114;
                            break;
                        default:
                    }
                    if ( 111 == iType )
                    {
                        client.getContactStore().sessionKey = null;
                    }
                    throw new BrowserException( iType, iError );
                }
                // Reconnects only once the packet was handled and both the address and the cookie
                // are known; until then the state stays 3 for further replies.
                if ( handled & ( serverAddress != null ) & ( cookie != null ) )
                {
                    // The hello from the second server is expected in state 4.
                    super.client.connect( serverAddress );
                    loginState = 4;
                }
            }
            else if ( 4 == loginState )
            {
                if ( packet instanceof HandshakePacket
                     && ( (HandshakePacket)packet ).getType() == 1 )
                {
                    Logger.error( "connect say 'hello'" );

                    //  Send cookie.
                    send( new HandshakePacket( cookie ) );
                    // No reply to the cookie is checked; the next packet of any kind triggers
                    // state 5.
                    loginState = 5;
                    handled = true;
                }
            }
            else if ( 5 == loginState )
            {
                StringUtils2  middleRequest = new StringUtils2();
                int         i;

                for ( i = 0; i < supportedFamilies.length; i++ )
                {
                    middleRequest.writeShort( supportedFamilies[ i ] );
                }
                // handled is not set in this state, so handle returns false for the packet that
                // triggered the request.
                send( new SnacPacket( 1, 0x17, 0x17L, middleRequest.toByteArray() ) );
                loginState = 6;
            }
            else if ( 6 == loginState )
            {
                //
                //  Just wait for the host's reply and then rattle
                //  off all our packets.
                //
                if ( packet instanceof SnacPacket )
                {
                    SnacPacket  pReply = (SnacPacket)packet;

                    // Waits for family 1 command 19; any other packet leaves the state at 6 and is
                    // not marked handled.
                    if ( 1 == pReply.getFamily()
                         && 19 == pReply.getCommand() )
                    {
                        send( new SnacPacket( 1, 6 ) );
                        // The state 7 requests go out when the next packet arrives.
                        loginState = 7;
                    }
                }
            }
            else if ( 7 == loginState )
            {
                StringUtils2  info;

                info = new StringUtils2();
                info.writeShort( 1 );
                info.writeShort( 2 );
                info.writeShort( 3 );
                info.writeShort( 4 );
                info.writeShort( 5 );
                send( new SnacPacket( 1, 8, 0x6f4e0000L, info.toByteArray() ) );
                send( new SnacPacket( 1, 14, 0x2bdd0000L ) );

                info = new StringUtils2();
                info.writeShortTlv( 0x0b, 0xff );
                send( new SnacPacket( 0x13, 2, 2L, info.toByteArray() ) );

                //
                //  With a stored list, send its timestamp and size;
                //  otherwise request the whole list.
                //
                listTimestamp = super.client.getContactStore().getListTimestamp();
                groupCount = super.client.getContactStore().getGroupCount();
                // The stored list is used only when all three checks pass. For example, timestamp
                // 5000, 3 groups and at least one contact send command 5 with the timestamp at
                // offset 0 and the count at offset 4. A timestamp of -1, zero groups or no
                // contacts send command 4 for the whole list.
                if ( ( -1 != listTimestamp ) && ( 0 != groupCount )
                     && ( 0 != super.client.getContactStore().contacts.size() ) )
                {
                    byte []         reqPayload;

                    reqPayload = new byte[ 2 + 4 ];

                    StringUtils2.putInt( reqPayload, 0, listTimestamp );

                    StringUtils2.putShort( reqPayload, 4, groupCount );

                    send( new SnacPacket( 0x13, 5, reqPayload ) );
                }
                else
                {
                    send( new SnacPacket( 0x13, 4, 0x7630000L ) );
                }

                //
                //  Collects the contact list entries as they arrive.
                //
                buddyList = new ItemResolver( super.client.getContactStore() );

                //
                //  Reset the counter as our next packet will tell us
                //  exactly what's there on the server.
                //
                client.getContactStore().setCounts( -1, 0 );
                // Until the list reply is processed, the store holds -1 and 0, the same values
                // that make state 7 request the whole list.
                client.getContactStore().commitState();
                loginState = 8;
            }
            else if ( 8 == loginState )
            {
                if ( packet instanceof SnacPacket )
                {
                    // Only family 0x13 packets are consumed here; handleSnac moves the state to 9
                    // once the list is complete.
                    handled = handleSnac( (SnacPacket)packet );
                }
            }
            else if ( 9 == loginState )
            {
                // Runs on the packet after the list: sends request 0x3c with empty data, then
                // flushes the queued packets before state 10.
                send( new RequestPacket( screenName, 0x3c, new byte[] { }, new byte[] { } ) );
                super.client.flushQueue();
                loginState = 10;
                // Housekeeping starts only after the login packets have been flushed.
                Housekeeping.start();
            }
        }
        catch ( BrowserException e )
        {
            // On an error busy is cleared, but lastActivityTime and the progress step are not
            // updated; a fatal error sets -1, so isExpired reports expired whenever isReady is
            // false.
            busy = false;
            if ( e.isFatal() )
            {
                loginState = -1;
            }
            throw e;
        }
        lastActivityTime = System.currentTimeMillis();
        busy = false;

        int         i;

        // Maps the state reached to a progress value: for example, state 3 shows 37, state 10
        // shows 100, and -1 or any unknown state shows 2.
        switch( loginState )
        {
            case 0:
                i = 1;
                break;
            case 1:
                i = 12;
                break;
            case 2:
                i = 25;
                break;
            case 3:
                i = 37;
                break;
            case 4:
                i = 50;
                break;
            case 5:
                i = 62;
                break;
            case 6:
                i = 68;
                break;
            case 7:
                i = 69;
                break;
            case 8:
                i = 75;
                break;
            case 9:
                i = 90;
                break;
            case 10:
                i = 100;
                break;
            default:
                i = 2;
        }
        setStep( i );
        return handled;
    }

    /**
     * Handles family 0x13 packets in state 8 and returns whether one was consumed. Command 0x0f
     * finishes the list with the data collected so far; command 6 carries list items and a
     * trailing timestamp. When either marks the contacts changed, the closing login packets are
     * sent and the state moves to 9.
     */
    private boolean handleSnac( SnacPacket packet ) throws BrowserException
    {
        boolean         buddiesChanged = false;
        boolean         groupChange = false;
        boolean         handled = false;

        if ( 0x13 != packet.getFamily() )
        {
            return handled;
        }
        if ( 0x0f == packet.getCommand() )
        {
            handled = true;
            groupChange = false;
            buddiesChanged = true;

            // The collected groups and entries become the resolved and queued sets, and empty
            // containers take their place before saving.
            buddyList.resolved = buddyList.groups;
            buddyList.queued = buddyList.entries;
            buddyList.groups = new Vector();
            buddyList.entries = new Vector();
            buddyList.entryArray = new Contact[ 0 ];

            super.client.getContactStore().saveContacts(
                this.buddyList.resolved, this.buddyList.drainEntries() );
            // Stores the timestamp and group count held from the request or the last item packet.
            super.client.getContactStore().setCounts( listTimestamp, groupCount );
        }
        else if ( 0x06 == packet.getCommand() )
        {
            // Flags other than 1 mean this packet completes the list; with flags 1 the items are
            // only collected and a further packet is awaited.
            if ( 1 != packet.getFlags() )
            {
                buddiesChanged = groupChange = true;
            }
            byte []         payload = packet.getPayload();
            int             ofs = 0;
            int             index;

            // At least 3 bytes are needed: one skipped byte and the 2-byte item count.
            if ( payload.length < 3 )
            {
                throw new BrowserException( 115, 0 );
            }
            ofs++;
            groupCount = StringUtils2.readShort( payload, ofs );
            ofs += 2;
            // Each item has a 2-byte name length, the name, then buddyType, groupId, classId and
            // sublength as shorts, then sublength bytes of TLVs.
            for ( index = 0; index < groupCount; index++ )
            {
                if ( payload.length < ofs + 2 )
                {
                    throw new BrowserException( 115, 1 );
                }
                int     length = StringUtils2.readShort( payload, ofs );
                ofs += 2;
                // Checks room for the name and the four shorts before reading them; for example, a
                // 5-byte name whose length sits at offset 3 needs a payload of at least 18 bytes.
                if ( payload.length < ofs + length + 2 + 2 + 2 + 2 )
                {
                    throw new BrowserException( 115, 2 );
                }
                String  name = StringUtils.fromByteRange( payload, ofs, length );

                ofs += length;
                int     buddyType = StringUtils2.readShort( payload, ofs + 0 );
                int     groupId = StringUtils2.readShort( payload, ofs + 2 );
                int     classId = StringUtils2.readShort( payload, ofs + 4 );
                int     sublength;

                ofs += 6;
                sublength = StringUtils2.readShort( payload, ofs );
                ofs += 2;
                // The TLV block must fit inside the payload before it is walked.
                if ( payload.length < ofs + sublength )
                {
                    throw new BrowserException( 115, 3 );
                }
                // Class 0 is a contact: TLV 0x0131 overrides the displayed name and TLV 0x0066
                // sets waitingAuth.
                if ( 0 == classId )
                {
                    String          friendly = name;
                    boolean         waitingAuth = false;

                    while ( sublength > 0 )
                    {
                        byte []     value =
                            StringUtils2.readTlvValue( payload, ofs );

                        if ( null == value )
                        {
                            //  Malformed entry; give up on the whole packet.
                            throw new BrowserException( 115, 4 );
                        }
                        else
                        {
                            //  The field information strictly always consists
                            //  of a four-byte field identifier and an arbitrary
                            //  stream of bytes containing field data.

                            int         tag;

                            tag = StringUtils2.readShort( payload, ofs );
                            if ( 0x0131 == tag )
                            {
                                friendly = StringUtils.fromByteRange( value, 0, value.length );
                            }
                            else if ( 0x0066 == tag )
                            {
                                waitingAuth = true;
                            }
                            // Each TLV costs 4 header bytes plus its value; sublength must reach
                            // exactly 0, or the packet is rejected below.
                            sublength -= 4;
                            sublength -= value.length;
                            ofs += ( 4 + value.length );
                        }
                    }
                    if ( sublength != 0 )
                    {
                        throw new BrowserException( 115, 5 );
                    }
                    try
                    {
                        // A stored non-blank alias is kept when the server sent no separate
                        // display name; any exception here drops only this contact and parsing
                        // continues.
                        Buddy   buddy =
                            (Buddy)buddyList.findEntry( name );

                        if ( friendly.equals( name )
                             && !StringUtils.isBlank( buddy.getAlias() ) )
                        {
                            friendly = buddy.getAlias();
                        }
                        buddy.update( groupId, buddyType, friendly, waitingAuth );
                        buddyList.addQueued( buddy );
                    }
                    catch ( Exception ignore )
                    {
                    }
                }
                else if ( 1 == classId )
                {
                    // Class 1 is a group keyed by buddyType, and a key of 0 skips the item. A
                    // known group is renamed; otherwise the group found by name receives the key.
                    ofs += sublength;
                    if ( 0 != buddyType )
                    {
                        ContactGroup group;

                        if ( null == ( group = buddyList.findByKey( buddyType ) ) )
                        {
                            group = buddyList.lookupByName( name );
                            group.setIndex( buddyType );
                        }
                        else
                        {
                            group.title = name;
                        }
                        // The group named "Not In List" gets flags 33, and every other group gets
                        // 15.
                        if ( "Not In List".equals( name ) )
                        {
                            group.flags = 33;
                        }
                        else
                        {
                            group.flags = 15;
                        }
                        buddyList.addResolved( group );
                    }
                }
                else if ( 2 == classId )
                {
                    ofs += sublength;
                    // Classes 2, 3 and 14 add the name with its groupId to the ignore, invisible
                    // and visible lists.
                    ignoreList.addElement( new NamedEntry( name, groupId ) );
                }
                else if ( 3 == classId )
                {
                    ofs += sublength;
                    invisibleList.addElement( new NamedEntry( name, groupId ) );
                }
                else if ( 14 == classId )
                {
                    ofs += sublength;
                    visibleList.addElement( new NamedEntry( name, groupId ) );
                }
                else if ( 4 == classId )
                {
                    // Class 4 is walked like a contact's TLVs; tag 0x00ca records this item's
                    // groupId as the own group id.
                    while ( sublength > 0 )
                    {
                        byte []     value =
                            StringUtils2.readTlvValue( payload, ofs );

                        if ( null == value )
                        {
                            // Same story as above.
                            throw new BrowserException( 115, 110 );
                        }
                        else
                        {
                            //  The field information strictly always consists
                            //  of a four-byte field identifier and an arbitrary
                            //  stream of bytes containing field data.

                            int         tag;

                            tag = StringUtils2.readShort( payload, ofs );
                            if ( 0x00ca == tag )
                            {
                                client.getContactStore().ownGroupId = groupId;
                            }
                            sublength -= 4;
                            sublength -= value.length;
                            ofs += ( 4 + value.length );
                        }
                    }
                    if ( sublength != 0 )
                    {
                        throw new BrowserException( 115, 111 );
                    }
                }
                else
                {
                    // Items of any other class are skipped by their sublength.
                    ofs += sublength;
                }
            }
            // The items must be followed by exactly a 4-byte timestamp; for example, with zero
            // items the payload must be 7 bytes (1 + 2 + 4).
            if ( payload.length != ofs + 4 )
            {
                throw new BrowserException( 115, 6 );
            }
            listTimestamp = (int)StringUtils2.readInt( payload, ofs );
            handled = true;
        }

        // Runs only for a command 6 packet that completes the list. Each drained contact gets
        // flags 64, 16 and 32 set by whether its name is in the visible, ignore or invisible list,
        // and then the lists, contacts and counts are saved.
        if ( groupChange )
        {
            Contact         buddy;
            int             index;
            String          name;
            Vector          local = buddyList.drainEntries();

            lastActivityTime = System.currentTimeMillis();
            for ( index = 0; index < local.size(); index++ )
            {
                buddy = (Buddy)local.elementAt( index );
                name = buddy.getName();
                buddy.setFlag( (byte)64, updateEntry( visibleList, name ) );
                buddy.setFlag( (byte)16, updateEntry( ignoreList, name ) );
                buddy.setFlag( (byte)32, updateEntry( invisibleList, name ) );
            }
            client.getContactStore().saveLists( visibleList, invisibleList, ignoreList );
            client.getContactStore().saveContacts( buddyList.resolved, local );
            client.getContactStore().setCounts( listTimestamp, groupCount );
        }

        //  Contact list is in; send the remaining login packets.
        if ( buddiesChanged )
        {
            Logger.info( "Connect memory usage" );

            byte        flags;

            flags = client.getContactStore().getSelectedGroup();
            send( client.getContactStore().createRequest( flags ) );

            String      nickname;
            String      firstName;
            String      lastName;

            //
            //  Send our name.
            //
            nickname = client.getContactStore().ownInfo.nickname;
            firstName = client.getContactStore().ownInfo.firstName;
            lastName = client.getContactStore().ownInfo.lastName;
            firstName = StringUtils.normalize( firstName );
            lastName = StringUtils.normalize( lastName );
            // The normalized first and last names are joined with one space and trimmed of outer
            // whitespace.
            send( PhoneBook.createInfoPacket( nickname,
                                         ( firstName + ' ' + lastName ).trim() ) );

            //
            //  Set my initial status.
            //
            send( client.getContactStore().createStatusPacket() );

            //
            //  Set my profile.
            //
            send( client.getContactStore().createProfilePacket() );

            // Channels 0x0b by default, or 0x03 when setting 88 is 0.
            long        channels = 0x0000000b;

            if ( 0 == Settings.getInt( 88 ) )
            {
                channels = 0x00000003;
            }
            StringUtils2    info = new StringUtils2();
            info.writeShort( 0 );
            info.writeInt( channels );
            info.writeShort( 0x00001F40 );
            info.writeShort( 0x03E7 );
            info.writeShort( 0x03E7 );
            info.writeShort( 0 );
            info.writeShort( 0 );
            send( new SnacPacket( 4, 2, info.toByteArray() ) );

            send( new SnacPacket( 0x13, 7 ) );

            send( new SnacPacket( 1, 2, initPayload ) );

            // State 9 sends its request when the next packet arrives.
            loginState = 9;
        }
        return handled;
    }

    /**
     * Returns whether the list holds an entry with exactly this name, searching from the end and
     * stopping at the first match; an empty list gives false.
     */
    private static boolean updateEntry( Vector list, String name )
    {
        boolean found = false;

        for ( int index = list.size() - 1; index >= 0; index-- )
        {
            NamedEntry  entry = (NamedEntry)list.elementAt( index );

            if ( name.equals( entry.name ) )
            {
                entry.name = name;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Ready when there is no contact store or the store reports a connection; isExpired checks for
     * a timeout only while this is false.
     */
    public final boolean isReady()
    {
        if ( null == super.client.getContactStore() )
        {
            return true;
        }
        if ( !super.client.getContactStore().isConnected() )
        {
            return false;
        }
        return true;
    }

    /**
     * While not ready, the task expires after a fatal error, or after more than 20000 ms idle
     * while not busy; the timeout also sets -1 and reports error 118. For example, with last
     * activity at 1000, a check at 21001 expires and a check at 21000 does not.
     */
    public final boolean isExpired()
    {
        long            now;
        boolean         expired = false;

        if ( isReady() )
        {
            expired = false;
        }
        else
        {
            if ( -1 == loginState )
            {
                expired = true;
            }
            else
            {
                now = System.currentTimeMillis();
                if ( !busy && lastActivityTime + 20000L < now )
                {
                    loginState = -1;
                    super.client.reportError( new BrowserException( 118, 0 ) );
                }
                if ( -1 == loginState )
                {
                    expired = true;
                }
                else
                {
                    expired = false;
                }
            }
        }
        return expired;
    }

    /**
     * Resets only the progress display to 0; loginState and all other fields keep their values.
     */
    public final void resetState()
    {
        setStep( 0 );
    }
}
