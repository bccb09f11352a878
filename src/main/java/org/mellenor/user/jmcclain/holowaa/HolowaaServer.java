/*
 * Remote server interface that creates byte sequences, keyed by Uuid, and grants leases on them.
 * It also takes appends to and closes of those sequences, and gives out an endpoint for a separate
 * data transfer stream.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.landlord.Landlord;
import com.sun.jini.proxy.ThrowThis;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import net.jini.admin.Administrable;
import net.jini.admin.JoinAdmin;
import net.jini.core.lease.Lease;
import net.jini.id.Uuid;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequence;
import org.mellenor.user.jmcclain.experimental.bytestore.ByteStore;

public interface HolowaaServer extends Landlord, ByteStore, Administrable,
	JoinAdmin, DestroyAdmin, ServiceProxyAccessor, Remote {

	// Connection type and block type tags used on the data transfer stream
	final static byte READ_CONNECTION = 0;
	/**
	 * The block tags share a numbering range with the connection tag, so DATA_BLOCK and
	 * READ_CONNECTION are both zero.
	 */
	final static byte DATA_BLOCK = 0;
	final static byte THROWABLE_BLOCK = 1;
	final static byte EOF_BLOCK = 2;
	final static byte INCOMPLETE_SEQUENCE_BLOCK = 3;

	ByteSequence newByteSequence(long leaseDuration) throws IOException;

	/**
	 * Grants a lease of the given duration on the sequence named by sequenceId.
	 */
	Lease newLease(Uuid sequenceId, long duration) throws IOException,
		ThrowThis;

	void append(Uuid sequenceId, byte[] data, long opNum)
		throws IOException,
		ThrowThis;

	void close(Uuid sequenceId) throws IOException, ThrowThis;

	/**
	 * Endpoint for the stream that carries the tagged blocks declared above.
	 */
	EndPoint getDataTransferEndPoint() throws RemoteException;

}
