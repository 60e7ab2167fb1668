package com.milaren.vbis.client.proto;

import com.milaren.core.proto.Proto;
import com.milaren.core.proto.reader.ProtoReader;
import com.milaren.reader.Tag;

/**
 * Reads the &lt;server&gt; section of the model's &lt;system&gt; into a {@link ServerData}; loaded by name by
 * ProtoReaderSystem. Attributes: scheme (default http), host, port and timeout in seconds (default 30).
 */
public class ProtoReaderSystemServer extends ProtoReader {

    @Override
    public Proto parseTag(Tag serverTag) {
        String id = serverTag.getParameter("id", "server");
        String scheme = serverTag.getParameter("scheme", "http");
        String host = serverTag.getParameter("host", true);
        int port = Integer.parseInt(serverTag.getParameter("port", true));
        long timeout = Long.parseLong(serverTag.getParameter("timeout", "30"));
        return new ServerData(id, scheme, host, port, timeout);
    }
}
