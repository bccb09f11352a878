/*
 * RMI stub that implements Landlord over a RemoteRef. Each method puts its arguments in an Object
 * array, boxing primitives, and passes them to ref.invoke with a reflected Landlord method and a
 * fixed long constant. It then casts or unboxes the reply. Runtime exceptions and the checked
 * exceptions a method declares are rethrown as they are. Any other checked exception is wrapped in
 * UnexpectedException, so callers only ever see declared types.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.landlord.Landlord;

import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class LandlordProxy_Stub extends RemoteStub implements Landlord {

    private static final long serialVersionUID = 2L;
    /**
     * These are looked up once in the static initializer and shared by all instances; each one
     * names the remote method that its invoke call targets.
     */
    private static java.lang.reflect.Method cancelMethod;
    private static java.lang.reflect.Method cancelAllMethod;
    private static java.lang.reflect.Method renewMethod;
    private static java.lang.reflect.Method renewAllMethod;

    static {
        // The lookups use exact parameter types, so a Landlord whose signatures differ makes class
        // initialization fail with NoSuchMethodError instead of failing on a later call.
        try {
            cancelMethod = Landlord.class.getMethod("cancel", new java.lang.Class[]{net.jini.id.Uuid.class});
            cancelAllMethod = Landlord.class.getMethod("cancelAll", new java.lang.Class[]{net.jini.id.Uuid[].class});
            renewMethod = Landlord.class.getMethod("renew", new java.lang.Class[]{net.jini.id.Uuid.class, long.class});
            renewAllMethod = Landlord.class.getMethod("renewAll", new java.lang.Class[]{net.jini.id.Uuid[].class, long[].class});
        } catch (java.lang.NoSuchMethodException e) {
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    // constructors
    public LandlordProxy_Stub(RemoteRef ref) {
        // Every remote call goes through the inherited ref field set here.
        super(ref);
    }

// methods for interfaces
    public void cancel(net.jini.id.Uuid cookie) throws java.rmi.RemoteException, net.jini.core.lease.UnknownLeaseException {
        // The catch order matters: RuntimeException and the declared exceptions are caught before
        // the catch-all Exception, so only undeclared checked exceptions get wrapped.
        try {
            ref.invoke(this, cancelMethod, new java.lang.Object[]{cookie}, 1752118737793528881L);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (net.jini.core.lease.UnknownLeaseException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public java.util.Map cancelAll(net.jini.id.Uuid[] cookies) throws java.rmi.RemoteException {
        try {
            Object result = ref.invoke(this, cancelAllMethod, new java.lang.Object[]{cookies}, -5055721635487881363L);
            // This is an unchecked cast; a reply of another type fails with ClassCastException,
            // which the RuntimeException clause rethrows without wrapping.
            return (java.util.Map) result;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public long renew(net.jini.id.Uuid cookie, long extension) throws java.rmi.RemoteException, net.jini.core.lease.LeaseDeniedException, net.jini.core.lease.UnknownLeaseException {
        try {
            // The primitive extension is boxed to a Long for the argument array, and the reply
            // must be a Long, which is then unboxed.
            Object result = ref.invoke(this, renewMethod, new java.lang.Object[]{cookie, new java.lang.Long(extension)}, -416504253083083476L);
            return ((Long) result).longValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (net.jini.core.lease.LeaseDeniedException e) {
            throw e;
        } catch (net.jini.core.lease.UnknownLeaseException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    public com.sun.jini.landlord.Landlord.RenewResults renewAll(net.jini.id.Uuid[] cookies, long[] extensions) throws java.rmi.RemoteException {
        try {
            Object result = ref.invoke(this, renewAllMethod, new java.lang.Object[]{cookies, extensions}, -6929422243404475499L);
            return (com.sun.jini.landlord.Landlord.RenewResults) result;
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
