/*
 * Client calls to the site-transaction REST resource for one key: fetch a page of its transactions
 * by serial number, fetch them gated by a fingerprint, and a PUT that reports whether the key has
 * had no transactions sent. Each call builds its URL from the factory-wide configured URL rather
 * than the session's own, sends it through the session's Jersey client, and reads the JSON body
 * with the session's mapper into a Result wrapper. Only two known service codes turn a failed
 * result into an exception; other failures come back as null or false.
 */
package com.elranix.sog.client.service;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class SiteTransactionService extends BaseService 
{
	/**
	 * Page size used by the overloads without paging arguments; it is public and not final, so a
	 * change affects every later default call.
	 */
	public static int MAX_ROWS = 10;
	
	/**
	 * Service result codes compared by exact string equality with getServiceResultCode() of a
	 * failed response to choose the exception thrown.
	 */
	private static final String SFC_OUT_OF_RANGE = "SFC_OUT_OF_RANGE";
	private static final String SFC_FINGERPRINT_MISMATCH = "SFC_FINGERPRINT_MISMATCH";
	
	public SiteTransactionService(GlamSession session)
	{
		super(session);
	}
	
	/**
	 * Retrieve SiteTransactions for a key, starting at offset 0.
	 * Up to MAX_ROWS records are requested.
	 * @param keySerialNo
	 * @return SiteTransactionDetails list
	 * @throws TransactionException
	 * @throws FingerprintException 
	 */
	public List<SiteTransactionDetails> findKeyTransactionsBySerial(int keySerialNo) throws TransactionException, FingerprintException, IOException
	{
		// Example: key 1234 requests <url>/sitetransaction/key/1234?limit=10&offset=0.
		return this. findKeyTransactionsBySerial(MAX_ROWS, 0, keySerialNo);
	}
	
	/**
	 * Offset is passed through as given, so with limit 10 the second page is offset 10. Returns
	 * null when the mapper yields no response or when a failure carries a code other than the two
	 * known ones.
	 */
	public List<SiteTransactionDetails> findKeyTransactionsBySerial(int limit, int offset, int keySerialNo) throws TransactionException, FingerprintException, IOException
	{
		List<SiteTransactionDetails> transactions = null;

		// GlamSessionFactory.getUrl() returns an empty string before the factory is initialized,
		// so the resource URI then holds only the path.
		WebResource webresource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
					.path("/sitetransaction")
					.path("/key")
					.path(Integer.toString(keySerialNo))
					.queryParam("limit", Integer.toString(limit))
					.queryParam("offset", Integer.toString(offset));

		//execute
		String body = webresource.accept(MediaType.APPLICATION_JSON).get(String.class);
		// The anonymous TypeReference keeps the nested generic type, so list items become
		// SiteTransactionDetails rather than plain maps.
		Result<PaginationList<SiteTransactionDetails>> response =  m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<SiteTransactionDetails>>>(){});
		if (response != null)
		{
			if (success(response))
				transactions = response.getResult().getList();
			else
			{
				TransactionException.eTransactionError error = TransactionException.eTransactionError.UNKNOWN;
				// Out of range maps to a TransactionException; a fingerprint mismatch is thrown at
				// once as the more specific FingerprintException and never reaches the generic
				// throw below.
				if (response.getServiceResultCode().equals(SFC_OUT_OF_RANGE))
					error = TransactionException.eTransactionError.OUT_OF_RANGE;
				else if (response.getServiceResultCode().equals(SFC_FINGERPRINT_MISMATCH))
				{
					error = TransactionException.eTransactionError.FINGERPRINT_MISMATCH;
					throw new FingerprintException(error.message(), FingerprintException.eFingerprintError.FINGERPRINT_MISMATCH);
				}

				// Any other code leaves error at UNKNOWN, so nothing is thrown and the method
				// falls through to return null.
				if (error != TransactionException.eTransactionError.UNKNOWN)
					throw new TransactionException(error.message(), error);
			}

		}

		return(transactions);

	}
	
	
	/**
	 * Retrieve SiteTransactions for a key, verified by fingerprint, starting at offset 0.
	 * Up to MAX_ROWS records are requested.
	 * @param fingerData
	 * @param keySerialNo
	 * @return SiteTransactionDetails list, or null if the fingerprint cannot be encoded
	 * @throws TransactionException
	 * @throws FingerprintException 
	 */
	public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(byte[] fingerData, Integer keySerialNo) throws TransactionException, FingerprintException, IOException
	{
		// Same defaults as the serial overload: limit MAX_ROWS, offset 0.
		return this. findKeyTransactionsByFingerprint(MAX_ROWS, 0, fingerData, keySerialNo);
	}
	
	/**
	 * Result handling matches the serial lookup, but the request goes to the fingerprint resource
	 * and carries the encoded print as a query parameter.
	 */
	public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(int limit, int offset , byte[] fingerData, Integer keySerialNo) throws TransactionException, FingerprintException, IOException
	{
		String base64Fingerprint =null;
		// Base64 turns the raw bytes into text for the query string, e.g. bytes 1, 2, 3 become
		// "AQID"; a null array makes the encoder throw, and the catch returns null without
		// contacting the server.
		try
		{			
			base64Fingerprint = Base64.getEncoder().encodeToString(fingerData);
		}
		catch (Exception ex)
		{
			return null;
		}
		List<SiteTransactionDetails> transactions = null;

		WebResource webresource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
					.path("/sitetransaction")
					.path("/fingerprint")
					.path(Integer.toString(keySerialNo))
					.queryParam("print", base64Fingerprint)
					.queryParam("limit", Integer.toString(limit))
					.queryParam("offset", Integer.toString(offset));
		
		// the query carries the fingerprint, so only the path is printed
		System.out.println("Send to "+webresource.getURI().getPath());
		
		//execute
		String body = webresource.accept(MediaType.APPLICATION_JSON).get(String.class);
		Result<PaginationList<SiteTransactionDetails>> response = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<SiteTransactionDetails>>>(){});
		if (response != null)
		{
			if (success(response))
				transactions = response.getResult().getList();
			else
			{
				TransactionException.eTransactionError error = TransactionException.eTransactionError.UNKNOWN;
				if (response.getServiceResultCode().equals(SFC_OUT_OF_RANGE))
					error = TransactionException.eTransactionError.OUT_OF_RANGE;
				else if (response.getServiceResultCode().equals(SFC_FINGERPRINT_MISMATCH))
				{
					error = TransactionException.eTransactionError.FINGERPRINT_MISMATCH;
					throw new FingerprintException(error.message(), FingerprintException.eFingerprintError.FINGERPRINT_MISMATCH);
				}

				if (error != TransactionException.eTransactionError.UNKNOWN)
					throw new TransactionException(error.message(), error);
			}

		}

		return(transactions);

	}
	
	public boolean noSiteTransactionsSentToKey(int keySerialNo, boolean checkOnly) throws IOException
	{
		boolean success = false;
		WebResource webresource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
			.path("/sitetransaction")
			.path("/key")
			.path(Integer.toString(keySerialNo))
			.queryParam("checkOnly", Boolean.toString(checkOnly));

		// A PUT with no entity; checkOnly is sent as the string "true" or "false".
		String body = webresource.accept(MediaType.APPLICATION_JSON).put(String.class);
		Result<Boolean> response = m_Session.getMapper().readValue(body, new TypeReference<Result<Boolean>>(){});
		// Anything but a successful response leaves the value false, so false means either the
		// server answered false or the call did not succeed.
		if (response != null && success(response))
			success = (boolean)response.getResult();

		return(success);
	}
	
}
