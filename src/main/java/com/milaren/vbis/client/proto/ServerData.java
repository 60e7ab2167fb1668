package com.milaren.vbis.client.proto;

import com.milaren.core.proto.Proto;
import com.milaren.core.proto.SystemData;

/**
 * The VBIS server of the model's &lt;system&gt;&lt;server scheme host port timeout&gt;, as read by
 * {@link ProtoReaderSystemServer}: where the {@link com.milaren.vbis.client.VbisSaveLoadController} connects and
 * how long it waits for an answer (seconds).
 */
public class ServerData extends SystemData.SystemSubData {

    public final String scheme;
    public final String host;
    public final int port;
    public final long timeout;

    public ServerData(String id, String scheme, String host, int port, long timeout) {
        // Registered as sub-data of kind SYSTEM_SERVER under the given id.
        super(Proto.SYSTEM_SERVER, id);
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        // Nothing is checked here: port and timeout (seconds) are kept exactly as read.
        this.timeout = timeout;
    }
}
