/*
 * Implements a remote byte-sequence store service that clients write to through remote calls and
 * read back over a separate raw TCP stream. `init` exports the object, wraps the exported stub in
 * client proxies that all carry `serverUuid`, and registers one of them with lookup services
 * through a `JoinManager`. Leases created here are held in `idMap`, which maps both lease cookies
 * and store IDs, and in `leaseByTime`, which keeps them ordered by expiration. `ExpireThread`
 * walks that order to drop expired leases, while `ServerThread` accepts socket connections and
 * starts a `ConnectionThread` for each one to stream bytes. `ReadyState` makes most methods wait
 * until `init` has exported the service and fail once `destroy` has started.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.landlord.FixedLeasePeriodPolicy;
import com.sun.jini.landlord.Landlord;
import com.sun.jini.landlord.LandlordUtil;
import com.sun.jini.landlord.LeaseFactory;
import com.sun.jini.landlord.LeasePeriodPolicy;
import com.sun.jini.landlord.LocalLandlord;
import com.sun.jini.lookup.entry.BasicServiceType;
import com.sun.jini.proxy.ThrowThis;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.system.FileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.config.ConfigurationProvider;
import net.jini.config.NoSuchEntryException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupDiscovery;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.export.Exporter;
import net.jini.export.ProxyAccessor;
import net.jini.id.Uuid;
import net.jini.id.UuidFactory;
import net.jini.jeri.BasicILFactory;
import net.jini.jeri.BasicJeriExporter;
import net.jini.jeri.tcp.TcpServerEndpoint;
import net.jini.lookup.JoinManager;
import net.jini.lookup.entry.ServiceInfo;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;

/**
 * Serves the remote `HolowaaServer` calls, acts as a `LocalLandlord` so that `LandlordUtil` can
 * call `renew` and `cancel` on it directly, and acts as a `ProxyAccessor` so that `getProxy` hands
 * out the exported stub.
 */
public class HolowaaServerImpl implements HolowaaServer, LocalLandlord, ProxyAccessor {

    private static final long serialVersionUID = -999L;
    /**
     * Static, so the nested thread classes log through the same logger as the server.
     */
    static final Logger logger = Logger.getLogger("org.mellenor.user.jmcclain.holowaa");
    /**
     * Remote stub returned by `exporter.export`; each client-facing proxy below wraps this stub.
     */
    private HolowaaServer serverProxy;
    private HolowaaProxy holowaaProxy;
    private AdminProxy adminProxy;
    private LandlordProxy landlordProxy;
    /**
     * Unique id of this server, also used to derive the service ID
     */
    private Uuid serverUuid;
    /**
     * Stays null when `init` is given no lifecycle, which is why `DestroyThread` checks it before
     * unregistering.
     */
    private LifeCycle lifeCycle;
    private boolean persistent = false;
    /**
     * Gate shared by nearly every method: calls block until `init` marks it ready and throw once
     * `destroy` has begun.
     */
    private ReadyState ready = new ReadyState();
    /**
     * Package-visible and null until `init` runs; `unexport` depends on it having been set.
     */
    Exporter exporter = null;

    /**
     * Only records the flag; all setup is deferred to `init`.
     */
    HolowaaServerImpl(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * After `init` has set `serverUuid`, this gives an ID with the same bits as the UUID inside
     * the proxies.
     */
    protected net.jini.core.lookup.ServiceID getServiceID() {
        return createServiceID();
    }

    /**
     * Waits for readiness and returns the same proxy that `init` registers with lookup.
     */
    public Object getServiceProxy() {
        ready.check();
        return holowaaProxy;
    }
    /*
     * Return a new ServiceID to use when registering this service
     */

    protected net.jini.core.lookup.ServiceID createServiceID() {
        // Created lazily, so repeated calls, and a later `init`, reuse one UUID instead of minting
        // a new identity.
        if (serverUuid == null) {
            serverUuid = UuidFactory.generate();
        }
        // Copies the UUID's two 64-bit halves into the `ServiceID`, so the service ID and
        // `serverUuid` hold identical 128 bits.
        return new net.jini.core.lookup.ServiceID(
                serverUuid.getMostSignificantBits(),
                serverUuid.getLeastSignificantBits());
    }

    /**
     * Runs in a fixed order: load config, export, build proxies, mark ready, configure discovery,
     * join lookup, then open the data socket and start the worker threads.
     */
    public void init(String[] args, LifeCycle lifeCycle) throws Exception {
        this.lifeCycle = lifeCycle;
        try {
            // Configuration errors in this block are logged and rethrown, so `init` fails before
            // anything is registered.
            config = ConfigurationProvider.getInstance(args);
            // Without a configured exporter, Jini ERI over TCP port 0 is used, so the system picks
            // a free port.
            exporter = (Exporter) config.getEntry("org.mellenor.user.jmcclain.holowaa", "exporter", Exporter.class,
                    new BasicJeriExporter(TcpServerEndpoint.getInstance(0), new BasicILFactory()));
            logger.info("exporter = " + exporter);
            // Must come before the proxies are built, because each proxy wraps the returned stub.
            serverProxy = (HolowaaServer) exporter.export(this);
            if (serverUuid == null) {
                serverUuid = UuidFactory.generate();
            }
            holowaaProxy = HolowaaProxy.create(serverProxy, serverUuid);
            adminProxy = AdminProxy.create(serverProxy, serverUuid);
            landlordProxy = LandlordProxy.create(serverProxy, serverUuid);
            // Leases made by this factory point back through `landlordProxy`, so client renewals
            // and cancels reach `renew` and `cancel` here.
            leaseFactory = new LeaseFactory(landlordProxy, serverUuid);
            // nog wat config
            String logDirName = (String) config.getEntry("org.mellenor.user.jmcclain.holowaa", "logDir", String.class);
            logger.info("logDirName = " + logDirName);
            logDir = new File(logDirName);
            // The boolean result is ignored, so a directory that already exists is reused.
            logDir.mkdir();
            // Must come before `setEndPoint`, which calls `ready.check()`; called any earlier,
            // `init` would wait on itself forever.
            ready.ready();
        } catch (ConfigurationException e) {
            logger.warning(e.toString());
            throw e;
        }
        // Prepare lookup discoveryManager and get Service Attrs
        DiscoveryManagement discoveryManager;
        try {
            // Groups are used only when no `LookupDiscoveryManager` is configured.
            String[] groups = (String[]) config.getEntry("org.mellenor.user.jmcclain.holowaa", "groups", String[].class, new String[]{"com.sun.bar"});
            logger.info("groups will be " + Arrays.asList(groups));
            // The default is null, which fails the `instanceof` test, so a new manager is built
            // from `groups`.
            discoveryManager = (DiscoveryManagement) config.getEntry("org.mellenor.user.jmcclain.holowaa", "discoveryManager", DiscoveryManagement.class, null);
            // The admin's group and locator methods act on the manager that the JoinManager uses.
            ldm = discoveryManager instanceof LookupDiscoveryManager ? (LookupDiscoveryManager) discoveryManager
                    : new LookupDiscoveryManager(groups, null, null);
            discoveryManager = ldm;
            logger.info("discoveryManager = " + discoveryManager);
        } catch (NoSuchEntryException e) {
            discoveryManager = new LookupDiscovery(new String[]{""}, config);
        }

        Entry configAttributes[] = null;
        try {
            // Any failure reading extra attributes is logged and replaced by an empty array, so
            // joining still goes ahead.
            configAttributes = (Entry[]) config.getEntry("org.mellenor.user.jmcclain.holowaa",
                    "initialLookupAttributes", Entry[].class, new Entry[0]);
            logger.info("configAttributes = " + Arrays.asList(configAttributes));
        } catch (Exception e) {
            logger.warning("Got " + e);
            configAttributes = new Entry[]{};
        }
        // Built-in attributes come first and config attributes follow; for example, three config
        // entries give a `joinAttributes` array of length 5, with config entries at indexes 2 to
        // 4.
        Entry[] attributes = new Entry[2];
        attributes[0] = new ServiceInfo("Holowaa",
                java.net.InetAddress.getLocalHost().getHostName(),
                "Sun Microsystems, Inc.",
                "0.1",
                "",
                "");
        attributes[1] = new BasicServiceType("ByteStore");
        Entry[] joinAttributes = new Entry[attributes.length + configAttributes.length];

        //join our attrs with the ones from the config
        System.arraycopy(attributes, 0,
                joinAttributes, 0, attributes.length);
        System.arraycopy(configAttributes, 0,
                joinAttributes, attributes.length, configAttributes.length);
        logger.info("joinAttributes = " + Arrays.asList(joinAttributes));
        // Registers `holowaaProxy` under the ID derived from `serverUuid`, using the chosen
        // discovery manager and no listener.
        joinState = new JoinManager(
                holowaaProxy,
                joinAttributes,
                getServiceID(),
                discoveryManager,
                null,
                config);
        // Fixed policy: grants are capped at two hours (1000*60*60*2 ms) and `Lease.ANY` requests
        // get one hour (1000*60*60 ms).
        leasePolicy = new FixedLeasePeriodPolicy(
                1000l * 60 * 60 * 2, 1000l * 60 * 60);
        // The data socket has to exist before `ServerThread` starts calling `accept` on it.
        setEndPoint();
        serverThread = new ServerThread(
                this);
        serverThread.start();
        expireThread = new ExpireThread(
                this);
        expireThread.start();

    }

    /**
     * Not gated by `ready`, so the stub can be fetched at any time after export.
     */
    public Object getProxy() {
        return serverProxy;
    }
    //-------------- End init ----------------/
    /**
     * Connection Thread is used to perform Socket Level IO for one data transfer.
     * Basic Protocol:
     *  1 Client sends 0, then the sequence id and the last position read
     *  2 Server replies with 0, length, data chunks and finishes with
     *    1, length, exception or
     *    2 meaning the sequence is complete, or
     *    3 meaning the end of an incomplete sequence was reached.
     * The socket is closed when the transfer ends.
     */
    private static class ConnectionThread extends Thread {

        private final Socket socket;
        private final DataOutputStream out;
        private final DataInputStream in;
        private final boolean dumpExceptions;
        /**
         * Set only after the header names an existing store.
         */
        private Store store;
        /**
         * Next byte position to read from the store; it advances by each chunk's length.
         */
        private long curPos;
        private final HolowaaServerImpl server;

        /**
         * Sets up buffered data streams on the accepted socket; if this throws, `ServerThread`
         * closes the socket.
         */
        private ConnectionThread(
                HolowaaServerImpl server,
                Socket s,
                long connectionNumber)
                throws IOException {
            super("Connection Thread " + connectionNumber + " -- " + s);
            this.server = server;
            // True whenever the system property is set at all, whatever its value.
            dumpExceptions = (null != System.getProperty("sun.rmi.server.exceptionTrace"));
            socket = s;
            // Turns off Nagle's algorithm so each flushed block is sent at once instead of being
            // held back to merge with later data.
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }

        /**
         * Reads the header and start position, then loops sending chunks until the data ends, the
         * store expires, an error occurs or the thread is interrupted.
         */
        public void run() {
            try {
                Uuid storeID;
                try {
                    // Block for reading the header
                    byte op = in.readByte();
                    // Any other opening byte ends the thread without a reply; the `finally` block
                    // closes the socket.
                    if (op != READ_CONNECTION) {
                        // unknown request, just close the connection
                        return;
                    }
                    long msl, lsl;
                    msl = in.readLong();
                    lsl = in.readLong();
                    // Read in the UUID to get id for the stream
                    storeID = UuidFactory.create(msl, lsl);
                    logger.fine(socket.getInetAddress() + ":" +
                            socket.getPort() + " reading " + storeID);
                } catch (IOException t) {
                    // If the socket itself is broken, `sendException` throws too, and the outer
                    // `Throwable` handler logs it.
                    sendException(
                            new UnmarshalException(
                            "Can't unmarshall header",
                            t));
                    return;
                }
                try {
                    // An unknown or non-store ID produces a `ThrowThis`, which is sent to the
                    // client as a throwable block.
                    store = server.getStore(storeID);
                    // Takes the same lock that `newLease`, `append` and `close` hold for their
                    // expiry check.
                    synchronized (store) {
                        server.ensureCurrent(store);
                    }
                } catch (Throwable t) {
                    sendException(t);
                    return;
                }
                try {
                    // client sends lastReadPosition add one because read takes start read 0
                    curPos = in.readLong() + 1;
                } catch (IOException t) {
                    sendException(
                            new UnmarshalException(
                            "Can't unmarshall possition",
                            t));
                    return;
                }
                // Reused for every chunk, so each data block carries at most `buf.length` bytes.
                byte[] buf = new byte[4048];
                do {
                    int read;
                    if (isInterrupted()) {
                        return;
                    }
                    synchronized (store) {
                        // Checked again before every chunk, so a store that expires partway
                        // through ends the stream with a `NoSuchObjectException` wrapped the same
                        // way as on the remote-call paths.
                        if (store.isExpired()) {
                            sendException(new ThrowThis(
                                    new NoSuchObjectException("Store Expired")));
                            return;
                        }
                    }
                    try {
                        // Reads outside the store lock; a negative result means no more bytes are
                        // available at `curPos`.
                        read = store.read(buf, curPos);
                        curPos += read;
                    } catch (IOException t) {
                        sendException(t);
                        return;
                    }
                    if (read < 0) {
                        logger.fine(socket.getInetAddress() + ":" +
                                socket.getPort() + " at end of sequence. " +
                                "complete=" + store.isComplete());
                        // Complete means writes to the store have been closed; otherwise more
                        // bytes may still be appended after this point.
                        if (store.isComplete()) {
                            out.writeByte(EOF_BLOCK);
                        } else {
                            out.writeByte(INCOMPLETE_SEQUENCE_BLOCK);
                        }
                        out.flush();
                        return;
                    }
                    // Each chunk is sent as its marker byte, an int length and the bytes
                    // themselves, flushed so the client sees it right away.
                    out.writeByte(DATA_BLOCK);
                    out.writeInt(read);
                    out.write(buf, 0, read);
                    out.flush();
                } while (true);
            } catch (Throwable t) {
                logger.warning("Exception in Connection");
                t.printStackTrace();
            } finally {
                try {
                    socket.close();
                    logger.fine(socket.getInetAddress() + ":" +
                            socket.getPort() + " closed");
                } catch (Throwable t) {
                    logger.fine("Encountered exception closing " +
                            socket.getInetAddress() + ":" + socket.getPort());
                    t.printStackTrace();
                }
            }
        }

        /**
         * Serializes the throwable into memory first so its byte count can go ahead of the bytes;
         * for example, 120 staged bytes go out as the marker, the int 120, then those 120 bytes.
         */
        private void sendException(Throwable t) throws IOException {
            if (dumpExceptions) {
                t.printStackTrace();
            }
            out.writeByte(THROWABLE_BLOCK);
            ByteArrayOutputStream stage = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(stage);
            // Wrapped in a `MarshalledObject`, so the client can receive the bytes without first
            // having the throwable's classes.
            oos.writeObject(new MarshalledObject(t));
            oos.flush();
            out.writeInt(stage.size());
            stage.writeTo(out);
            out.flush();
        }
    }
    /**
     * Server Accept Thread Accepts Socket Connection from the client.
     * Creates a new ConnectionThread to deal with client connection.
     */
    private static class ServerThread extends Thread {

        private final HolowaaServerImpl server;

        ServerThread(HolowaaServerImpl server) {
            super("Server Accept Thread");
            this.server = server;
        }

        /**
         * The outer loop reopens the listening socket after a failure; the inner loop accepts
         * connections until something throws.
         */
        public void run() {
            // Only numbers thread names; it is never reset.
            long cntCount = 0;
            while (!isInterrupted()) {
                try {
                    while (!isInterrupted()) {
                        // Blocks here; `destroy` closes the socket to make this throw, and because
                        // the thread is already interrupted, the restart loop is skipped and the
                        // thread exits.
                        Socket s = server.serverSocket.accept();
                        logger.fine("New read connection from "
                                + s.getInetAddress() + ":" + s.getPort());
                        try {
                            // Each connection gets its own thread, so a slow reader doesn't hold
                            // up `accept`.
                            new ConnectionThread(
                                    server,
                                    s,
                                    cntCount++).start();
                        } catch (IOException e) {
                            logger.warning("Trouble accepting connection " + s);
                            e.printStackTrace();
                            try {
                                s.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                } catch (Throwable t) {
                    logger.warning("Exception in ServerThread");
                    t.printStackTrace();
                    logger.warning("Restarting Socket");
                }
                // Retries until the socket is replaced or the thread is interrupted; the new
                // socket usually gets a different port, so readers must ask for the endpoint
                // again.
                while (!isInterrupted()) {
                    try {
                        // Holds the same monitor as `setEndPoint` and `getDataTransferEndPoint`,
                        // so callers see either the old endpoint or the new one, never a
                        // half-built one.
                        synchronized (server) {
                            server.serverSocket.close();
                            server.setEndPoint();
                            break;
                        }
                    } catch (Throwable t) {
                        logger.warning("Exception restarting ServerSocket");
                        t.printStackTrace();
                        logger.warning("Restarting Socket");
                    }
                }
            }
        }
    }
    /**
     * Holds two kinds of value under `Uuid` keys: `StoreLeaseData` under lease cookies and `Store`
     * under store IDs; the lookup helpers tell them apart by casting.
     */
    private final Map idMap =
            Collections.synchronizedMap(new HashMap());
    /**
     * Ordered by `StoreLeaseData`'s own comparison; a lease must be removed before its expiration
     * changes and added back afterwards, as `renew` does, or the order goes stale.
     */
    private final SortedSet leaseByTime =
            Collections.synchronizedSortedSet(new TreeSet());
    private LeaseFactory leaseFactory;
    private LeasePeriodPolicy leasePolicy;
    private File logDir;
    /**
     * One pool shared by every store this server creates.
     */
    private final FilePool filePool = new FilePool();
    /**
     * Replaced whenever `ServerThread` restarts the listening socket.
     */
    private EndPoint endPoint;
    private ServerSocket serverSocket;
    private ServerThread serverThread;
    private ExpireThread expireThread;

    /**
     * Creates a new store lease
     *
     */
    public ByteSequence newByteSequence(long leaseDuration)
            throws IOException {
        ready.check();
        try {
            Uuid leaseID = UuidFactory.generate();
            Uuid storeID = UuidFactory.generate();
            StoreLeaseData sld = new StoreLeaseData(leaseID, storeID);
            // The policy may shorten the requested duration; `result.expiration` is an absolute
            // time in milliseconds.
            LeasePeriodPolicy.Result result = leasePolicy.grant(sld, leaseDuration);
            sld.setExpiration(result.expiration);
            logger.fine("Granted " + result +
                    " duration is " + result.duration +
                    ", expiration is " + new Date(result.expiration));
            Lease newLease = leaseFactory.newLease(leaseID, result.expiration);
            // The store is built with its first lease's data.
            Store newStore = new Store(storeID, logDir, filePool, sld);
            // The lease is findable by cookie for renew and cancel, is queued for `ExpireThread`,
            // and its store is findable by ID for reads and writes.
            idMap.put(leaseID, sld);
            leaseByTime.add(sld);
            idMap.put(storeID, newStore);
            logger.fine("newByteSequence lease:" + sld.getCookie() +
                    " duration:" + leaseDuration);
            return new HolowaaSequenceProxy(
                    storeID, serverProxy, newLease);
        } catch (LeaseDeniedException e) {
            logger.warning("Got a LeaseDeniedException creating new lease, this should never happen");
            throw new RuntimeException("Imposable Exception " + e);
        }
    }

    public synchronized EndPoint getDataTransferEndPoint() {
        ready.check();
        return endPoint;
    }

    /**
     * Port 0 lets the system choose the port; the host comes from `java.rmi.server.hostname` when
     * set, and from the local host otherwise.
     */
    private synchronized void setEndPoint() throws java.io.IOException {
        ready.check();
        serverSocket = new ServerSocket(0);
        String rmiHostName = System.getProperty("java.rmi.server.hostname");
        java.net.InetAddress addr;
        if (rmiHostName != null) {
            addr = java.net.InetAddress.getByName(rmiHostName);
        } else {
            addr = java.net.InetAddress.getLocalHost();
        }
        endPoint = new TCPEndPoint(addr, serverSocket.getLocalPort());
    }

    /**
     * Adds another lease to an existing store; the whole step runs under the store lock so that
     * the expiry check and the lease registration happen together.
     */
    public Lease newLease(Uuid sequenceID, long leaseDuration)
            throws IOException, ThrowThis {
        ready.check();
        try {
            Store store = getStore(sequenceID);
            Lease newLease;
            synchronized (store) {
                ensureCurrent(store);
                Uuid leaseID = UuidFactory.generate();
                StoreLeaseData sld = new StoreLeaseData(leaseID, sequenceID);
                LeasePeriodPolicy.Result result = leasePolicy.grant(sld, leaseDuration);
                sld.setExpiration(result.expiration);
                newLease = leaseFactory.newLease(leaseID, result.expiration);
                store.addLease(sld);
                idMap.put(leaseID, sld);
                logger.fine("newLease lease:" + sld.getCookie() +
                        " duration:" + leaseDuration);
                leaseByTime.add(sld);

            }
            return newLease;
        } catch (LeaseDeniedException e) {
            logger.warning("Got a LeaseDeniedException creating new lease, this should never happen");
            throw new RuntimeException("Imposable Exception " + e);
        }
    }

    /**
     * Appends data to the given sequence, if its store has not expired.
     */
    public void append(Uuid sequenceID, byte[] data, long opNum)
            throws IOException, ThrowThis {
        ready.check();
        Store store = getStore(sequenceID);
        synchronized (store) {
            ensureCurrent(store);
        }
        store.write(data, opNum);
    }

    /**
     * Closes writes with `true`, the same value `removeLease` passes when a write lease is
     * cancelled rather than expired.
     */
    public void close(Uuid sequenceID)
            throws IOException, ThrowThis {
        ready.check();
        Store store = getStore(sequenceID);
        synchronized (store) {
            ensureCurrent(store);
        }
        store.closeWrites(true);
    }

    /**
     *  Renews the Lease for the Store.
     *
     */
    public long renew(Uuid cookie, long extension)
            throws UnknownLeaseException, LeaseDeniedException {
        ready.check();
        long granted;
        StoreLeaseData sld = getStoreLeaseData(cookie);
        synchronized (sld) {
            if (System.currentTimeMillis() > sld.getExpiration()) {
                throw new UnknownLeaseException(
                        "Lease has already expired");
            }
            // Removed before the expiration changes and re-added afterwards so that its place in
            // the sorted set stays correct.
            leaseByTime.remove(sld);
            LeasePeriodPolicy.Result result = leasePolicy.renew(sld, extension);
            sld.setExpiration(result.expiration);
            granted = result.duration;
            leaseByTime.add(sld);
            logger.fine("renew lease:" + sld.getCookie() +
                    " granted:" + granted);
        }
        return granted;
    }

    /**
     * An already expired lease is left for `ExpireThread` to remove, and no error is raised.
     */
    public void cancel(Uuid cookie)
            throws UnknownLeaseException {
        ready.check();
        StoreLeaseData sld = getStoreLeaseData(cookie);
        synchronized (sld) {
            if (System.currentTimeMillis() > sld.getExpiration()) {
                // it'll go away on its own anyway
                return;
            }
            removeLease(sld);
        }
    }

    /**
     * Cancel path: uses the current time and marks the lease as not expired.
     */
    private void removeLease(StoreLeaseData sld) {
        ready.check();
        removeLease(sld, System.currentTimeMillis(), false);
    }

    /**
     * The lease is forgotten, even when its store is already deleted. A write lease then closes
     * writes, passing true when cancelled and false when expired, and the store is deleted if it
     * has expired as of the same instant.
     */
    private void removeLease(StoreLeaseData sld, long now, boolean expired) {
        ready.check();
        logger.fine("Removing lease:" + sld.getCookie() + " expired:" + expired);
        try {
            // Null if the store was already deleted; the lease is still forgotten below.
            Store store = (Store) idMap.get(sld.getStoreID());
            idMap.remove(sld.getCookie());
            leaseByTime.remove(sld);
            if (store != null) {
                if (store.isWriteLease(sld)) {
                    store.closeWrites(!expired);
                }
                store.removeLease(sld);
                // Uses the same `now` as the caller, so the expiry decision matches the one that
                // removed the lease.
                destroyIfExpired(store, now);
            }
        } catch (ClassCastException e) {
            logger.warning("Looking for a store and got something else");
        }
    }

    /**
     *  Renews some Leases
     */
    public Landlord.RenewResults renewAll(Uuid[] cookies, long[] extensions) {
        ready.check();
        return LandlordUtil.renewAll(this, cookies, extensions);
    }

    /**
     *  Cancels some Leases
     */
    public Map cancelAll(Uuid[] cookies) {
        ready.check();
        return LandlordUtil.cancelAll(this, cookies);
    }

    /*
     * Deletes the store if it has expired as of the given time
     */
    void destroyIfExpired(Store store, long now) {
        ready.check();
        if (store.isExpired(now)) {
            idMap.remove(store.getID());
            store.delete();
        }
    }

    /*
     * Verifies if the store is current and not expired
     *
     */
    private void ensureCurrent(Store store) throws ThrowThis {
        ready.check();
        if (store.isExpired()) {
            throw new ThrowThis(
                    new NoSuchObjectException("Store has expired"));
        }
    }

    /* Provides an object that has a given id
     * only works with type Store
     */
    private Store getStore(Uuid id) throws ThrowThis {
        ready.check();
        try {
            Store rslt = (Store) idMap.get(id);
            if (rslt == null) {
                throw new ThrowThis(
                        new NoSuchObjectException("Can't find store"));
            } else {
                return rslt;
            }
        } catch (ClassCastException e) {
            throw new ThrowThis(
                    new NoSuchObjectException("Can't find store - wrong type"));
        }
    }

    /* Provides the lease data that has a given id
     */
    private StoreLeaseData getStoreLeaseData(Uuid id) throws UnknownLeaseException {
        ready.check();
        try {
            StoreLeaseData rslt = (StoreLeaseData) idMap.get(id);
            if (rslt == null) {
                throw new UnknownLeaseException(
                        "Can't find lease");
            } else {
                return rslt;
            }
        } catch (ClassCastException e) {
            throw new UnknownLeaseException(
                    "Can't find lease - wrong type");
        }
    }

    /**
     * The ExpireThread removes leases once they have expired.
     */
    private static class ExpireThread extends Thread {

        private final HolowaaServerImpl server;

        private ExpireThread(HolowaaServerImpl server) {
            super("ExpireThread");
            this.server = server;
            setDaemon(true);
        }

        /**
         * Locks the set so that the emptiness test and `first()` happen as one step; another
         * thread removing the last lease in between would otherwise make `first()` throw.
         */
        private StoreLeaseData getFirst() {
            synchronized (server.leaseByTime) {
                if (server.leaseByTime.isEmpty()) {
                    return null;
                } else {
                    return (StoreLeaseData) server.leaseByTime.first();
                }
            }
        }

        /**
         * Sleeps until the earliest expiration, capped at 60 s so that leases added later with
         * earlier deadlines are still handled within a minute. For example, next due in 5 s gives
         * a 5000 ms wait, an empty set gives 60000 ms, and an expiration already passed gives a
         * value of 0 or less, which leads to removal.
         */
        public void run() {
            while (!isInterrupted()) {
                try {
                    long now = System.currentTimeMillis();
                    StoreLeaseData next = getFirst();
                    long howLong = next == null ? Long.MAX_VALUE : next.getExpiration() - now;
                    long waitFor = Math.min(60 * 1000, howLong);
                    if (waitFor > 0) {
                        synchronized (this) {
                            logger.fine("ExpireThread sleeping for " + waitFor);
                            // Wakes on timeout or interrupt; an interrupt throws
                            // `InterruptedException`, which ends the thread.
                            wait(waitFor);
                            continue;
                        }
                    }

                    // Removes every lease whose expiration is at or before `now`, taking the same
                    // per-lease lock as `renew` and `cancel`.
                    while (!isInterrupted() && (next != null)) {
                        synchronized (next) {
                            // Checked again under the lock, because a `renew` may have pushed the
                            // expiration past `now`.
                            if (next.getExpiration() > now) {
                                break;
                            }
                            server.removeLease(next, now, true);
                        }
                        next = getFirst();
                    }

                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    logger.warning("Expire thread caught " + t);
                    t.printStackTrace();
                    logger.warning("Continuing");
                }
            }
        }
    }
    //----- Start Admin Begin state changing code --------//
    private LookupDiscoveryManager ldm;

    public Object getAdmin() {
        ready.check();
        return adminProxy;
    }

    public Entry[] getLookupAttributes() {
        ready.check();
        return joinState.getAttributes();
    }

    public void addLookupAttributes(Entry[] attrSets) {
        ready.check();
        // Passing `true` has `JoinManager` check the new attributes for `ServiceControlled`
        // entries before applying the change.
        joinState.addAttributes(attrSets, true);
    }

    public void modifyLookupAttributes(Entry[] attrSetTemplates,
            Entry[] attrSets) {
        ready.check();
        joinState.modifyAttributes(attrSetTemplates, attrSets, true);
    }

    public String[] getLookupGroups() {
        ready.check();
        return ldm.getGroups();
    }

    /**
     * The checked `IOException` from the discovery manager is rethrown as an unchecked exception.
     */
    public void addLookupGroups(String[] groups) {
        ready.check();
        try {
            ldm.addGroups(groups);
        } catch (IOException e) {
            throw new RuntimeException("Exception adding groups " + e);
        }
    }

    public void removeLookupGroups(String[] groups) {
        ready.check();
        ldm.removeGroups(groups);
    }

    public void setLookupGroups(String[] groups) {
        ready.check();
        try {
            ldm.setGroups(groups);
        } catch (IOException e) {
            throw new RuntimeException("Exception setting groups " + e);
        }
    }

    public LookupLocator[] getLookupLocators() {
        ready.check();
        return ldm.getLocators();
    }

    public void addLookupLocators(LookupLocator[] locators) {
        ldm.addLocators(locators);
    }

    public void removeLookupLocators(LookupLocator[] locators) {
        ready.check();
        ldm.removeLocators(locators);
    }

    public void setLookupLocators(LookupLocator[] locators) {
        ready.check();
        ldm.setLocators(locators);
    }
    //----- Start Destroy ----------------//
    /**
     * Destroys the Service if it is running
     *
     */
    public void destroy() throws RemoteException {
        ready.shutdown();
        logger.info("Destroying Holowaa Service");
        joinState.terminate();
        ldm.terminate();
        serverThread.interrupt();
        expireThread.interrupt();
        try {
            // Unblocks accept, which the interrupt alone does not.
            serverSocket.close();
        } catch (IOException e) {
        }

        try {
            // Removes the log directory along with all its contents; a failure is logged and
            // destruction carries on.
            FileSystem.destroy(logDir, true);
        } catch (Exception t) {
            logger.warning("While destroying persistent store:");
            t.printStackTrace(System.err);
            logger.warning("destroy continuing");
        }

        //Destroy should not block
        new DestroyThread(this).start();
    }

    /**
     * The destroyThread is responsible for unexporting from RMI,
     * waiting for the server and expire threads to finish and
     * unregistering from the lifecycle.
     *
     */
    private static class DestroyThread extends Thread {

        /**
         * Two minutes; it bounds the unexport retries and each thread join separately.
         */
        private static final long MAX_DELAY = 2 * 60 * 1000;
        private final HolowaaServerImpl server;

        private DestroyThread(HolowaaServerImpl server) {
            super("DestroyThread");
            this.server = server;
            // Non-daemon, so the JVM waits for cleanup and unregistering to finish.
            setDaemon(false);
        }

        /**
         * Retries a gentle unexport until it succeeds or the deadline passes, then forces one. A
         * `NoSuchObjectException` counts as already unexported.
         */
        public void run() {
            logger.log(Level.FINEST,
                    "DestroyThread running");
            long end_time = System.currentTimeMillis() + MAX_DELAY;
            boolean unexported = false;
            do {
                try {
                    logger.log(Level.FINEST,
                            "Calling unexport (force=false)...");
                    unexported = server.unexport(false);
                    logger.log(Level.FINEST,
                            "...rslt = " + unexported);
                    if (unexported) {
                        break;
                    }
                    if (System.currentTimeMillis() >= end_time) {
                        break;
                    }
                    Thread.yield();
                } catch (NoSuchObjectException e) {
                    logger.log(Level.FINEST,
                            "...rslt = NoSuchObjectException");
                    unexported = true;
                    break;
                } catch (Throwable t) {
                    logger.log(Level.FINEST,
                            "...rslt = ", t);
                    break;
                }
            } while (true);
            if (!unexported) {
                try {
                    logger.log(Level.FINEST,
                            "Calling unexport (force=true)");
                    server.unexport(true);
                } catch (NoSuchObjectException e) {
                }
            }

            try {
                logger.log(Level.FINEST,
                        "Joining independent threads");
                // `ExpireThread` wakes from its interrupt, and `ServerThread` is freed by the
                // socket close in `destroy`.
                server.serverThread.join(MAX_DELAY);
                server.expireThread.join(MAX_DELAY);
            } catch (InterruptedException e) {
            }
            if (server.lifeCycle != null) {
                server.lifeCycle.unregister(server);
            }
            logger.log(Level.FINEST, "Calling postDestroy");
            server.postDestroy();
            logger.log(Level.FINEST, "Ending DestroyThread");
        }
    }

    private Configuration config;
    private JoinManager joinState;


    /**
     * Hook called at the end of destruction, after the lifecycle
     * has been unregistered. Does nothing by default.
     */
    void postDestroy() {
    }

    /**
     * A false result means the exporter refused to unexport without force, which makes
     * `DestroyThread` retry.
     */
    boolean unexport(boolean force)
            throws NoSuchObjectException {
        return exporter.unexport(force);
    }

    /**
     * Moves one way through three states, from `INITIALIZE` to `READY` to `SHUTDOWN`.
     */
    private static final class ReadyState {

        private static final int INITIALIZE = 0;
        private static final int READY = 1;
        private static final int SHUTDOWN = 2;
        private int state = INITIALIZE;

        /**
         * Waits while initializing, swallowing interrupts; returns when ready; throws
         * `IllegalStateException` after shutdown.
         */
        synchronized void check() {
            while (true) {
                switch (state) {
                    case INITIALIZE:
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    case READY:
                        break;
                    default:
                        throw new IllegalStateException(
                                "Holowaa service is unavailable");
                }
                break;
            }
        }

        /**
         * Does nothing if already ready; once shut down, the service can't be made ready again.
         */
        synchronized void ready() {
            switch (state) {
                case INITIALIZE:
                    state = READY;
                    notifyAll();
                    break;
                case READY:
                    break;
                default:
                    throw new IllegalStateException(
                            "Holowaa service is unavailable");
            }
        }

        /**
         * Calls `check` first, so a `destroy` during `init` waits for readiness, and a second
         * `destroy` throws `IllegalStateException`.
         */
        synchronized void shutdown() {
            check();
            state = SHUTDOWN;
            notifyAll();
        }
    }
}
