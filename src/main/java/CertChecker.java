/*
 * Certificates are checked in two ways. The chain check splits an array into paths, where each
 * path is a leaf followed by the CA certificates that sign it in turn. It then validates each path
 * with PKIX against the JVM's cacerts keystore, and succeeds as soon as one path validates. The
 * single-certificate check tests the validity dates and compares the subject CN against a fixed
 * list of names. Each keystore loader sets _filename and resets _store before it calls _load,
 * which uses those two fields inside doPrivileged.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Certification checker
public class CertChecker 
{
	private static final String LOG_MODULE_NAME = "CertChecker";
    
	/**
	 * The comparison against these names is exact and case-sensitive, made on the CN value after
	 * it is trimmed.
	 */
	private static final String[] trusted_names = { "Zone Labs, Inc",
													"Check Point Software Technologies Ltd.",
													"Check Point Software Technologies Inc." };
	
	/**
	 * Shared with _load: the loaders clear _store first, so _load always creates a new empty JKS
	 * store before it reads _filename into it.
	 */
	private KeyStore _store = null;
	private String _filename = null;
	
	// Check validity and, if check_time is true, validity time of certificates in the chain
	public static boolean check(Certificate[] c, boolean check_time)
	{
		// The result is null when c is null or when the factory throws, so both cases are logged
		// here and the check fails.
		CertPath[] p = convert_cert_array_to_certpath_array(c);
		if (p == null)
		{
			CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Could not create CertPath from certificate array.");
			return false;			
		}
		
		// Paths are tried in order. Any exception is logged and moves on to the next path, the
		// first path that validates returns true, and false means no path validated.
		for (int i = 0; i < p.length; i++)
		{
			try
			{
				CertPathValidator val = CertPathValidator.getInstance("PKIX");
				// A new instance for each path reloads the keystore on every iteration. If the
				// store is absent or holds no trusted entries, the PKIXBuilderParameters
				// constructor throws and this path counts as failed.
				CertChecker checker = new CertChecker();
				KeyStore ks = checker._get_root_CA_certificate_store();
				PKIXBuilderParameters params = new PKIXBuilderParameters(ks, null);
				
				// A null date makes PKIX validate against the current time.
				if (check_time)
					params.setDate(null);
				else
				{
					// Validate the path as of the time the first certificate became valid
					params.setDate(((X509Certificate)p[i].getCertificates().get(0)).getNotBefore());
				}
			
				// Revocation is off, so validation does no CRL or OCSP lookups.
				params.setRevocationEnabled(false);
				
				val.validate(p[i], params);
			}
			catch (Exception e)
			{
				CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Certificate checking: " + e.getMessage());
				continue;
			}
							
			return true;
		}
		
		return false;
	}
	
	// Check if the subject CN of given certificate is one of the trusted names
	public static boolean check(Certificate c, boolean check_time)
	{
		try
		{
			// A certificate that is not X.509 falls through to the final false without any log
			// entry.
			if (c.getType().compareTo("X.509") == 0)
			{
				X509Certificate cert = (X509Certificate)c;
				
				// Expired or not-yet-valid certificates throw here and end in the catch, which
				// returns false. Checking at notBefore passes whenever notBefore is not later than
				// notAfter.
				if (check_time)
					cert.checkValidity();
				else
					cert.checkValidity(cert.getNotBefore());
				
				String name = cert.getSubjectDN().getName();
				CpIs.tderror(CpIs.TdTopicGeneral, 4, 0, "Certificate name: " + name);
				
				Pattern p = null;
        		Matcher m = null;
        		   		
        		// Format: CN=<subject CN>, O=<subject O>, L=<subject L>, ST=<subject ST>, C=<subject C>, E=<subject E>, OU=<subject OU>
           		p = Pattern.compile("CN\\s*=\\s*([^,]+)");
        		m = p.matcher(name);
        		
        		// A subject with no CN is rejected.
        		if(! m.find())
        		{
        			return false;
        		}
        		
        		name = m.group(1);
        		name = name.trim();
        		
        		for(int i = 0 ; i < trusted_names.length; i++)
        		{
        			if(trusted_names[i].compareTo(name) == 0)
        				return true;
        		} 
        		
        		return false;
			}
		}
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Error while check certificate: " + e.getMessage());
		}
		
		return false;
	}
	
	// Build all the possible certification paths from given array of certificates
	private static CertPath[] convert_cert_array_to_certpath_array(Certificate[] certs)
	{
		// A null array yields null, which check reports as a failure. An empty array yields an
		// empty list and also null.
		if(certs == null)
		{
			return null;
		}
		
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			
			int i = 0;
			List paths = new ArrayList();
			
			// Example: [leaf, intCA, root, leaf2], where each CA signed the certificate before it,
			// gives the two paths [leaf, intCA, root] and [leaf2].
			while (i < certs.length)
			{
				List certChain = new ArrayList();
				certChain.add(certs[i++]);
					   	
				int j = i;
		    	
		    	// If verify fails, the loop stops at j and certs[j] is left out of this chain.
		    	// Because i becomes j, that certificate then starts the next chain.
		    	try { 			
					// Append following CA certificates that signed the previous one
		    		while (j < certs.length  && certs[j] instanceof X509Certificate && ((X509Certificate)certs[j]).getBasicConstraints() != -1)
		    		{
		    			certs[j - 1].verify(certs[j].getPublicKey());
		    			certChain.add(certs[j++]);
		    		}
		    	}
		    	catch (Exception e)
		    	{
		    	}
				
		    	i = j;
	
		    	// A CertificateException from any chain discards every path and makes the whole
		    	// conversion return null.
		    	CertPath certPath = factory.generateCertPath(certChain);
		    	paths.add(certPath);
			}
			
	    	if (paths.isEmpty())
	        {
	        	return null;
	        }
	        else
	        {
	        	return (CertPath[])paths.toArray(new CertPath[(paths.size())]);
	        }		
		}
		catch (CertificateException e)
		{
        	return null;			
		}
	}
	
	//	Java VM root certificates store
	private KeyStore _get_root_CA_certificate_store()
	{
		// Without this reset, _load would add the file's entries to whatever store a previous call
		// left behind.
		_store = null;
		
	    _filename = System.getProperty("java.home") + File.separator + "lib" + File.separator +
	                "security" + File.separator + "cacerts";
	    
	    // Failures are swallowed. The returned store may be null, or may be the empty store
	    // created before the file read failed.
	    try
	    {
	    	_load();
	    }
	    catch (Exception e)
	    {	    	
	    }
	    
	    return _store;    
	}	
	
	//	Java VM root certificates store for HTTPS
	private KeyStore _get_https_root_CA_certificate_store()
	{
		_store = null;
		
	    // Same flow as the cacerts loader, but reads jssecacerts from the same directory.
	    _filename = System.getProperty("java.home") + File.separator + "lib" + File.separator +
	                "security" + File.separator + "jssecacerts";
	    
	    try
	    {
	    	_load();
	    }
	    catch (Exception e)
	    {	    	
	    }
	    
	    return _store;    
	}
	
	// Load store with root CA certificates
    private void _load() throws IOException,
                               CertificateException,
                                 KeyStoreException,
                                   NoSuchAlgorithmException
    {
        try
        {
        	// The file read runs with this class's own permissions, so it also works when callers
        	// further up the stack lack file access under a security manager.
        	AccessController.doPrivileged(
				new PrivilegedExceptionAction()
				{
					public Object run() throws IOException,
    						   				   CertificateException,
    						   				     KeyStoreException,
    						   				       NoSuchAlgorithmException
        			{
        				if (_store == null)
        				{
        					_store = KeyStore.getInstance("JKS");
        					// Loading a null stream initializes an empty keystore, which KeyStore
        					// requires before it can be used.
        					_store.load(null, null);
        				}
        	
        				File rootCAFile = new File(_filename);
        				        	
        				// A missing file leaves the store empty, and the PKIX setup in check then
        				// rejects it.
        				if (rootCAFile.exists())
        				{
        					FileInputStream fis = new FileInputStream(rootCAFile);        	
        					BufferedInputStream bis = new BufferedInputStream(fis);        					
        					// With a null password, KeyStore.load skips the integrity check.
        					_store.load(bis, null);        					
        					bis.close();        		
        					fis.close();        					
        				}
			            
        				return null;
        			}
            	}
			);
        }
        catch(PrivilegedActionException e)
		{
			// The wrapped checked exception is unwrapped and rethrown as its own type, so callers
			// see the original exception.
			Exception ex = e.getException();
			
			CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Could not load KeyStore: " + e.getMessage());
			
			if(ex instanceof IOException)
				throw (IOException)ex;
			if(ex instanceof CertificateException)
				throw (CertificateException)ex;
			if(ex instanceof KeyStoreException)
				throw (KeyStoreException)ex;
			if(ex instanceof NoSuchAlgorithmException)
				throw (NoSuchAlgorithmException)ex;
		}
    }
}
