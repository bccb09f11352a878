/*
 * Client-side proxy for the HolowaaServer remote interface: each method forwards its call through
 * the RemoteRef given to the constructor and returns the reply, or throws what the remote call
 * threw. A static initializer looks up the reflective Method for every forwarded operation once;
 * all instances share these Method objects and pass them to RemoteRef.invoke along with the packed
 * argument array and a fixed long. Every method follows one pattern: box primitive arguments, call
 * invoke, cast or unbox the result, then rethrow runtime exceptions and the method's declared
 * checked exceptions, and wrap any other checked exception in UnexpectedException. No state is
 * kept per instance beyond the inherited reference, so calls need no particular order on this
 * side.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.landlord.Landlord;
import com.sun.jini.proxy.ThrowThis;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

import net.jini.admin.Administrable;
import net.jini.admin.JoinAdmin;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

/**
 * Holds no fields of its own besides the static Method cache, so an instance is just the inherited
 * RemoteRef plus this forwarding code.
 */
public final class HolowaaServerImpl_Stub extends RemoteStub implements HolowaaServer {
   /**
    * RemoteStub is Serializable and the stub travels to callers, so both sides must use the same
    * value here; changing it makes streams written with the other value fail to deserialize.
    */
   private static final long serialVersionUID = 2L;

   /**
    * Static and written only in the initializer below, so every stub instance passes the same
    * Method object for a given operation.
    */
   private static Method addLookupAttributesMethod;
   private static Method addLookupGroupsMethod;
   private static Method addLookupLocatorsMethod;
   private static Method appendMethod;
   private static Method cancelMethod;
   private static Method cancelAllMethod;
   private static Method closeMethod;
   private static Method destroyMethod;
   private static Method getAdminMethod;
   private static Method getDataTransferEndPointMethod;
   private static Method getLookupAttributesMethod;
   private static Method getLookupGroupsMethod;
   private static Method getLookupLocatorsMethod;
   private static Method getServiceProxyMethod;
   private static Method modifyLookupAttributesMethod;
   private static Method newByteSequenceMethod;
   private static Method newLeaseMethod;
   private static Method removeLookupGroupsMethod;
   private static Method removeLookupLocatorsMethod;
   private static Method renewMethod;
   private static Method renewAllMethod;
   private static Method setLookupGroupsMethod;
   private static Method setLookupLocatorsMethod;

   // Resolve every remote method once so the invocations below can pass them to the RemoteRef.
   static {
      try {
         // Each lookup names the interface that declares the method and must give the exact
         // parameter types, since getMethod matches the signature exactly and any mismatch lands
         // in the catch below.
         addLookupAttributesMethod = JoinAdmin.class.getMethod("addLookupAttributes", Entry[].class);
         addLookupGroupsMethod = JoinAdmin.class.getMethod("addLookupGroups", String[].class);
         addLookupLocatorsMethod = JoinAdmin.class.getMethod("addLookupLocators", LookupLocator[].class);
         // The last parameter is looked up as long.class; asking for Long.class would not match
         // the declared primitive parameter and would abort class initialization.
         appendMethod = HolowaaServer.class.getMethod("append", Uuid.class, byte[].class, long.class);
         cancelMethod = Landlord.class.getMethod("cancel", Uuid.class);
         cancelAllMethod = Landlord.class.getMethod("cancelAll", Uuid[].class);
         closeMethod = HolowaaServer.class.getMethod("close", Uuid.class);
         destroyMethod = DestroyAdmin.class.getMethod("destroy");
         getAdminMethod = Administrable.class.getMethod("getAdmin");
         getDataTransferEndPointMethod = HolowaaServer.class.getMethod("getDataTransferEndPoint");
         getLookupAttributesMethod = JoinAdmin.class.getMethod("getLookupAttributes");
         getLookupGroupsMethod = JoinAdmin.class.getMethod("getLookupGroups");
         getLookupLocatorsMethod = JoinAdmin.class.getMethod("getLookupLocators");
         getServiceProxyMethod = ServiceProxyAccessor.class.getMethod("getServiceProxy");
         modifyLookupAttributesMethod = JoinAdmin.class.getMethod("modifyLookupAttributes", Entry[].class, Entry[].class);
         newByteSequenceMethod = ByteStore.class.getMethod("newByteSequence", long.class);
         newLeaseMethod = HolowaaServer.class.getMethod("newLease", Uuid.class, long.class);
         removeLookupGroupsMethod = JoinAdmin.class.getMethod("removeLookupGroups", String[].class);
         removeLookupLocatorsMethod = JoinAdmin.class.getMethod("removeLookupLocators", LookupLocator[].class);
         renewMethod = Landlord.class.getMethod("renew", Uuid.class, long.class);
         renewAllMethod = Landlord.class.getMethod("renewAll", Uuid[].class, long[].class);
         setLookupGroupsMethod = JoinAdmin.class.getMethod("setLookupGroups", String[].class);
         setLookupLocatorsMethod = JoinAdmin.class.getMethod("setLookupLocators", LookupLocator[].class);
      } catch (NoSuchMethodException e) {
         // Because this Error is thrown from a static initializer, the class fails to initialize;
         // later attempts to use the class then fail with NoClassDefFoundError instead of retrying
         // the lookup.
         throw new NoSuchMethodError("stub class initialization failed");
      }
   }

   /**
    * The given reference is stored by the superclass as this.ref, which every forwarding method
    * below dereferences on each call.
    */
   public HolowaaServerImpl_Stub(RemoteRef ref) {
      super(ref);
   }

   public void addLookupAttributes(Entry[] attrSets) throws RemoteException {
      try {
         // A single array parameter is wrapped as the one element of the argument array, so the
         // whole Entry[] travels as one argument rather than being spread out.
         this.ref.invoke(this, addLookupAttributesMethod, new Object[]{attrSets}, 495230068873959748L);
      } catch (RuntimeException e) {
         // Runtime exceptions are caught first and rethrown as they are, so they never reach the
         // final Exception clause and never get wrapped.
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         // UnexpectedException is a subclass of RemoteException, so wrapping any undeclared
         // checked exception still fits this method's throws clause. Errors are not caught and
         // pass straight through.
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void addLookupGroups(String[] groups) throws RemoteException {
      try {
         this.ref.invoke(this, addLookupGroupsMethod, new Object[]{groups}, -8033838016655335476L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void addLookupLocators(LookupLocator[] locators) throws RemoteException {
      try {
         this.ref.invoke(this, addLookupLocatorsMethod, new Object[]{locators}, 5285081001827630511L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * The clause order gives ThrowThis its own pass-through before the broader IOException, so
    * callers can tell the two apart.
    */
   public void append(Uuid id, byte[] data, long opNum) throws ThrowThis, IOException {
      try {
         // invoke takes Object[], so the primitive opNum is boxed. Its declared long type in
         // appendMethod still identifies the parameter.
         this.ref.invoke(this, appendMethod, new Object[]{id, data, new Long(opNum)}, -8820070326339117442L);
      } catch (RuntimeException e) {
         throw e;
      } catch (ThrowThis e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         // UnexpectedException is a RemoteException and so an IOException, which keeps the wrapped
         // exception within the declared IOException here.
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void cancel(Uuid cookie) throws RemoteException, UnknownLeaseException {
      try {
         this.ref.invoke(this, cancelMethod, new Object[]{cookie}, 1752118737793528881L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (UnknownLeaseException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Map cancelAll(Uuid[] cookies) throws RemoteException {
      try {
         Object result = this.ref.invoke(this, cancelAllMethod, new Object[]{cookies}, -5055721635487881363L);
         // The cast sits inside the try, so a reply of the wrong type raises ClassCastException,
         // which the RuntimeException clause rethrows unwrapped. A null reply passes the cast and
         // is returned as null.
         return (Map)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void close(Uuid id) throws ThrowThis, IOException {
      try {
         this.ref.invoke(this, closeMethod, new Object[]{id}, 407233474007746624L);
      } catch (RuntimeException e) {
         throw e;
      } catch (ThrowThis e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void destroy() throws RemoteException {
      try {
         // With no parameters, null is passed in place of an empty argument array.
         this.ref.invoke(this, destroyMethod, null, 6818594404755407126L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Object getAdmin() throws RemoteException {
      try {
         // The declared return type is Object, so the reply is returned without a cast.
         return this.ref.invoke(this, getAdminMethod, null, -3932229466367774995L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public EndPoint getDataTransferEndPoint() throws RemoteException {
      try {
         Object result = this.ref.invoke(this, getDataTransferEndPointMethod, null, -2773210827796402739L);
         // Same shape as the other typed getters: invoke returns Object and the cast narrows it to
         // the interface's return type.
         return (EndPoint)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Entry[] getLookupAttributes() throws RemoteException {
      try {
         Object result = this.ref.invoke(this, getLookupAttributesMethod, null, -3066153955492126058L);
         return (Entry[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public String[] getLookupGroups() throws RemoteException {
      try {
         Object result = this.ref.invoke(this, getLookupGroupsMethod, null, 251476207564230156L);
         return (String[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public LookupLocator[] getLookupLocators() throws RemoteException {
      try {
         Object result = this.ref.invoke(this, getLookupLocatorsMethod, null, -34252160162550728L);
         return (LookupLocator[])result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Object getServiceProxy() throws RemoteException {
      try {
         return this.ref.invoke(this, getServiceProxyMethod, null, 4500169069588361314L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void modifyLookupAttributes(Entry[] attrSetTemplates, Entry[] attrSets) throws RemoteException {
      try {
         // The two arrays become two separate elements in parameter order, templates first and
         // replacements second, matching modifyLookupAttributesMethod's signature.
         this.ref.invoke(this, modifyLookupAttributesMethod, new Object[]{attrSetTemplates, attrSets}, 2468085044107373363L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   /**
    * Only IOException is declared, which covers RemoteException. The lease duration travels as a
    * boxed long.
    */
   public ByteSequence newByteSequence(long leaseDuration) throws IOException {
      try {
         Object result = this.ref.invoke(this, newByteSequenceMethod, new Object[]{new Long(leaseDuration)}, 5248263638397679937L);
         // A null reply casts to null and is returned as such; a reply of another type fails the
         // cast with ClassCastException.
         return (ByteSequence)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Lease newLease(Uuid id, long duration) throws ThrowThis, IOException {
      try {
         // Arguments are packed in the same order as the looked-up parameters, the Uuid first and
         // then the boxed duration; swapping them would not match the signature invoke is given.
         Object result = this.ref.invoke(this, newLeaseMethod, new Object[]{id, new Long(duration)}, -7996564120526801108L);
         return (Lease)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (ThrowThis e) {
         throw e;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void removeLookupGroups(String[] groups) throws RemoteException {
      try {
         this.ref.invoke(this, removeLookupGroupsMethod, new Object[]{groups}, 838483172169936249L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void removeLookupLocators(LookupLocator[] locators) throws RemoteException {
      try {
         this.ref.invoke(this, removeLookupLocatorsMethod, new Object[]{locators}, -4444041175166262018L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public long renew(Uuid cookie, long duration) throws RemoteException, LeaseDeniedException, UnknownLeaseException {
      try {
         Object result = this.ref.invoke(this, renewMethod, new Object[]{cookie, new Long(duration)}, -416504253083083476L);
         // The reply is unboxed from Long; a null reply makes longValue throw
         // NullPointerException, and a reply of another type throws ClassCastException, both
         // rethrown by the RuntimeException clause.
         return ((Long)result).longValue();
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (LeaseDeniedException e) {
         // LeaseDeniedException and UnknownLeaseException each get their own clause so both
         // declared lease failures reach the caller unwrapped.
         throw e;
      } catch (UnknownLeaseException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public Landlord.RenewResults renewAll(Uuid[] cookies, long[] durations) throws RemoteException {
      try {
         // The cookies and durations arrays are sent as two separate arguments; this side does not
         // check that their lengths match.
         Object result = this.ref.invoke(this, renewAllMethod, new Object[]{cookies, durations}, -6929422243404475499L);
         return (Landlord.RenewResults)result;
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void setLookupGroups(String[] groups) throws RemoteException {
      try {
         this.ref.invoke(this, setLookupGroupsMethod, new Object[]{groups}, 4773486190817653271L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

   public void setLookupLocators(LookupLocator[] locators) throws RemoteException {
      try {
         // Same forwarding pattern as setLookupGroups: the whole locator array is the single
         // argument and there is no reply to cast.
         this.ref.invoke(this, setLookupLocatorsMethod, new Object[]{locators}, -435475758538673208L);
      } catch (RuntimeException e) {
         throw e;
      } catch (RemoteException e) {
         throw e;
      } catch (Exception e) {
         throw new UnexpectedException("undeclared checked exception", e);
      }
   }

}
