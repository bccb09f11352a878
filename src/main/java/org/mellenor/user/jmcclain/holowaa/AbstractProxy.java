package org.mellenor.user.jmcclain.holowaa;

import java.io.Serializable;

import net.jini.id.Uuid;

/**
 * Base of the proxies handed to clients: the server they forward to and the server's Uuid.
 */
abstract class AbstractProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    final HolowaaServer server;
    final Uuid uuid;

    AbstractProxy(HolowaaServer server, Uuid uuid) {
        this.server = server;
        this.uuid = uuid;
    }
}
