/*
 * Gives clients the JoinAdmin and DestroyAdmin view of a Holowaa server. Each method calls the
 * method of the same name on the server reference kept by AbstractProxy and returns its result
 * unchanged, so the proxy keeps no state beyond that reference and the Uuid. Any exception from
 * the server call, RemoteException included, reaches the caller as it is.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.admin.DestroyAdmin;

import java.rmi.RemoteException;

import net.jini.admin.JoinAdmin;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.id.Uuid;

/**
 * The admin that getAdmin returns: JoinAdmin and DestroyAdmin, each call forwarded to the server.
 */
class AdminProxy extends AbstractProxy implements JoinAdmin, DestroyAdmin {

    private static final long serialVersionUID = 1L;

    /**
     * Factory used in place of the constructor; it passes both arguments on unchanged.
     */
    static AdminProxy create(HolowaaServer srvr, Uuid uuid) {
        return new AdminProxy(srvr, uuid);
    }

    AdminProxy(HolowaaServer server, Uuid uuid) {
        super(server, uuid);
    }

    public Entry[] getLookupAttributes() throws RemoteException {
        return server.getLookupAttributes();
    }

    public void addLookupAttributes(Entry[] attrSets) throws RemoteException {
        server.addLookupAttributes(attrSets);
    }

    /**
     * The templates and their replacement sets go to the server as a pair; matching one against
     * the other happens there, not here.
     */
    public void modifyLookupAttributes(Entry[] attrSetTemplates,
            Entry[] attrSets) throws RemoteException {
        server.modifyLookupAttributes(attrSetTemplates, attrSets);
    }

    public String[] getLookupGroups() throws RemoteException {
        return server.getLookupGroups();
    }

    public void addLookupGroups(String[] groups) throws RemoteException {
        server.addLookupGroups(groups);
    }

    public void removeLookupGroups(String[] groups) throws RemoteException {
        server.removeLookupGroups(groups);
    }

    public void setLookupGroups(String[] groups) throws RemoteException {
        server.setLookupGroups(groups);
    }

    public LookupLocator[] getLookupLocators() throws RemoteException {
        return server.getLookupLocators();
    }

    public void addLookupLocators(LookupLocator[] locators) throws RemoteException {
        server.addLookupLocators(locators);
    }

    public void removeLookupLocators(LookupLocator[] locators) throws RemoteException {
        server.removeLookupLocators(locators);
    }

    public void setLookupLocators(LookupLocator[] locators) throws RemoteException {
        server.setLookupLocators(locators);
    }

    /**
     * Forwards the destroy request. AdminTest expects the service to leave lookup, remove its log
     * directory, report itself to the unregister callback and refuse data connections after this
     * call.
     */
    public void destroy() throws RemoteException {
        server.destroy();
    }
}
