package unnamed;

/**
 *  Packet sender for when we just need to send a single packet of data on
 *  a channel somewhere and really don't care about replies.
 *
 */
public final class OneShotTask extends Task
{
    private Packet                      packet;

    public OneShotTask( Packet p )
    {
        packet = p;
    }

    /**
     * Sends once. With isReady always true and isExpired always false, no reply is ever awaited.
     */
    public final void start()
    {
        send( packet );
    }

    public final boolean handle( Packet packet )
    {
        //  Do nothing.
        return false;
    }

    public final boolean isReady()
    {
        //  Not interested in the answer.
        return true;
    }

    public final boolean isExpired()
    {
        //  Going to send the request at least.
        return false;
    }
}
