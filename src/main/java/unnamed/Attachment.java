package unnamed;

/**
 * Something handed to an editor to insert.
 */
public abstract class Attachment {
}
