/*
 * Base for one protocol exchange: start sends through client, handle takes packets, isReady and
 * isExpired report completion or timeout.
 */
package unnamed;

public abstract class Task
{
    public Connection client;
    
    protected final void send( Packet packet )
    {
        client.send( packet );
    }
    
    public abstract void    start();
    public abstract boolean handle( Packet packet ) throws BrowserException;
    public abstract boolean isReady();
    public abstract boolean isExpired();
}
