package cylero.models.Messages;

import java.io.Serializable;

/**
 * Stand-in for the host program's message base class. Serializable, since the stand-in transport
 * (ConnectionManager) sends Java-serialized messages.
 */
public abstract class Message implements Serializable {
}
