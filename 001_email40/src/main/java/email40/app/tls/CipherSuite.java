/*
 * Abstract cipher-suite contract. Each subclass supplies its id, computes record MACs, derives its
 * key block from the master secret and both randoms, and processes record content against a
 * TlsStreamPair.
 */
package email40.app.tls;

import java.io.IOException;

/**
 * Superclass for all cipher suite implementations.
 */
public abstract class CipherSuite
{
	
	protected abstract short	getId();
	
	protected abstract byte[]	computeMac(short type, byte[] value, int offset, int length);
	
	protected abstract void		generateKeyBlock(byte[] masterSecret, byte[] server_random, byte[] client_random);
	
	protected abstract byte[]	processRecord(short type, byte[] content, int offset, int length, TlsStreamPair context)	throws IOException;
	

}
