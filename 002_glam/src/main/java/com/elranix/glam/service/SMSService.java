/*
 * Handles SMS traffic under /sms. Incoming messages arrive either as query parameters on GET/POST
 * callbacks or by polling the SMS provider through /replies, and both paths end in
 * handleIncomingData. That method stores each provider id once and parses a comma-separated
 * request: user, box, ticket, site, lock handles and a date. It then passes the request to
 * RequestUtils.addRequest and maps failures to a status on the stored message and, except for
 * USER, an error SMS. Outgoing messages go through SendSMS, which calls the provider only when
 * DebugSMS is 0 and system settings allow it, and writes every message to the outgoing table.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.RequestException;
import com.elranix.glam.utils.RequestUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.ISharedEnums;
import com.elranix.interlock.dao.DaoSystemSettings;
import com.elranix.interlock.dao.SmsIncomingDao;
import com.elranix.interlock.dao.SmsOutgoingDao;
import com.elranix.interlock.dao.SmsSyncDao;
import com.elranix.interlock.dao.UserDao;
import com.elranix.interlock.dbo.InterlockSmsIncoming;
import com.elranix.interlock.dbo.InterlockSmsOutgoing;
import com.elranix.interlock.dbo.InterlockSmsSync;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.sms.core.IReceiveSms;
import com.elranix.interlock.sms.core.ISmsProvider;
import com.elranix.interlock.sms.core.SendSms;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.config.GlamConfig;
import com.sun.jersey.api.core.InjectParam;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
@Path("/sms")
public class SMSService {

	private static final Logger logger = Logger.getLogger(SMSService.class);

	
	/**
	 * Query parameter names that handleIncomingMessage matches to find the sender, the text and
	 * the provider message id.
	 */
	@InjectParam("PhoneNumberString")
	String PhoneNumberString;
	@InjectParam("MessageString")
	String MessageString;
	@InjectParam("IdString")
	String IdString;

	
	/**
	 * SMSErrorHeading starts every error SMS. SMSNewLine separates lines in error SMS bodies and
	 * in the LOCKS list.
	 */
	@InjectParam("SMSErrorHeading")
	String SMSErrorHeading;
	@InjectParam("SMSNewLine")
	String SMSNewLine;

	
	/**
	 * Per-weekday values passed unchanged to RequestUtils, together with both durations and
	 * LockHandleRegex.
	 */
	@InjectParam("Monday")
	String[] Monday; 
	@InjectParam("Tuesday")
	String[] Tuesday;
	@InjectParam("Wednesday")
	String[] Wednesday;
	@InjectParam("Thursday")
	String[] Thursday;
	@InjectParam("Friday")
	String[] Friday;
	@InjectParam("Saturday")
	String[] Saturday;
	@InjectParam("Sunday")
	String[] Sunday;
	
	/**
	 * LockHandleRegex decides which items from the fifth field on are lock handles. A find
	 * anywhere inside the item counts as a match.
	 */
	@InjectParam("LockRegex")
	String LockRegex;
	@InjectParam("LockHandleRegex")
	String LockHandleRegex;
	@InjectParam("DefaultDuration")
	Integer DefaultDuration;
	@InjectParam("MaxDuration")
	Integer MaxDuration;
	/**
	 * When 0, SendSMS may call the provider; any other value only records outgoing messages.
	 */
	@InjectParam("DebugSMS")
	Integer DebugSMS;
	

	/**
	 * Each DAO in this class is created per call and given this factory before use.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	@InjectParam("glamConfig")
	GlamConfig glamConfig;
		
	/**
	 * Used both to send messages and, in repliesGET, to fetch received ones.
	 */
	@InjectParam("SmsProvider")
	ISmsProvider SmsProvider;
	
	DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss SSS");

	@Path("/replies")
	@GET
	@Consumes("application/json")
	@Produces("application/json")
	public Result<Boolean> repliesGET()
	{
		SmsSyncDao daoSync = new SmsSyncDao();
		daoSync.setSessionFactory(sesionfactory);
		
		List<IReceiveSms> list;
		// Repeats fetch-and-handle until the provider returns an empty list; the sync row is
		// reread on each pass.
		do
		{
			// Reads only the sync row with the highest syncId: page size 1, offset 0, newest
			// first.
			List<InterlockSmsSync> synclist = daoSync.getList(InterlockSmsSync.class, 1, 0, Order.desc("syncId"),null);
			InterlockSmsSync sync;
			// With no sync row yet, one is created with last id 0, and 0 is passed to the
			// provider.
			if (synclist.size() == 0)
			{
				sync = new InterlockSmsSync();
				sync.setSyncLastId(new BigInteger("0"));
				daoSync.add(sync);
				list = SmsProvider.getMessages(new BigInteger("0"));
			}	
			else
			{
				sync = synclist.get(0);
				list = SmsProvider.getMessages(sync.getSyncLastId());
			}
			
			for (int i = 0 ; i < list.size(); i++)
			{
				IReceiveSms sms = list.get(i);
				{
					// The stored last id is updated before each message is handled, so it always
					// holds the id of the most recent message taken from the batch.
					sync.setSyncLastId(sms.getMessageId());
					daoSync.update(sync);
		
					// Polled messages have no raw query, so an empty string is passed for the log
					// lines.
					handleIncomingData(sms.getMessageFrom(),sms.getMessageBody(),sms.getMessageId(),sms.getMessageDate(),"");
				}
			}
		}while(list.size()>0);
		
		Result<Boolean> result = new Result<Boolean>();	
		result.setResult(true);
		ResultUtils.ok(result);
		return result;
		

	}
	
	
	
	@Path("/send")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Result<String> sendSmsPost(String Input)
	{
		String PhoneNumber = "";
		String Message = "";
		
		
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(Input);

			
			// Only the PhoneNumber and Message keys are read; any other key is ignored.
			Iterator keys = jsonObject.keys();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				if (key.equals("PhoneNumber"))
				{
					PhoneNumber = jsonObject.getString(key);
				}
				else if (key.equals("Message"))
				{
					Message = jsonObject.getString(key);
				}
		    } 
			
			// Nothing is sent when either value is missing or empty, yet the response still
			// reports True.
			if (!PhoneNumber.equals("") && !Message.equals(""))
			{
				SendSMS(PhoneNumber,Message,0);
			}

		} catch (JSONException ex) {
			java.util.logging.Logger.getLogger(APIService.class.getName()).log(Level.SEVERE, null, ex);

			// Malformed JSON yields an internal-error result carrying the parser's message.
			Result<String> result = new Result<String>();
			result.setResult("JSONException " + ex.getMessage());
			ResultUtils.internal_error(result);
			return result;
		}
		Result<String> result = new Result<String>();
		result.setResult("True");
		ResultUtils.ok(result);
		return result;
	}
	
	@Path("/send/to/user/{id}")
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Result<Boolean> sendSmsPostToUser(@PathParam("id") String id, String message)
	{
		Result<Boolean> result = new Result<Boolean>();
		
		UserDao daoUser = new UserDao();
		daoUser.setSessionFactory(sesionfactory);
		
		// The path id is compared to userId as given. The request body is sent unchanged as the
		// SMS text.
		InterlockUser interlockUser = daoUser.findBy(InterlockUser.class, Restrictions.eq("userId",id));
		
		if ( interlockUser == null ) {
			logger.warn("User could not be found on interlock. [" + id + "].");
			result.setResult(false);
		} else if ( interlockUser.getUserContactCell() == null || interlockUser.getUserContactCell().isEmpty() ) {
			logger.warn("User does not have valid cellphone number defined.");
			result.setResult(false);
		} else {
			if ( logger.isDebugEnabled() ) {
				logger.debug("Send SMS to " + interlockUser.getUserFirstname()  + "," + interlockUser.getUserLastname() + " message: " + message );
			}
			// True means the SMS was handed to SendSMS, not that the provider accepted it.
			result.setResult(true);
			SendSMS(interlockUser.getUserContactCell(), message,0);
		}
		
		return result;
	}
	

	
	
	@GET
	@Produces("text/html")
	public String smsGet(@Context UriInfo uriInfo)
	{
		// GET and POST callbacks share the same parsing, and both read parameters only from the
		// URL query.
		return handleIncomingMessage(uriInfo);
	}
	
	@POST
	@Produces("text/html")
	public String smsPost(@Context UriInfo uriInfo)
	{
		return handleIncomingMessage(uriInfo);
	}
	
	private String handleIncomingMessage(UriInfo uriInfo)
	{
		String PhoneNumber = "";
		String Message = "";
		String ID = "";
		
		// Requires a query string, since getQuery returns null when the URL has none.
		String query = uriInfo.getRequestUri().getQuery();
		
		String[] Variables = query.split("&");

		for (int i = 0 ; i < Variables.length;i++)
		{
			// Each pair is split on '=' and matched against the injected names. Unknown names are
			// skipped, and a repeated name keeps the last value.
			String[] Value = Variables[i].split("=");

			if (Value[0].equals(PhoneNumberString))
			{
				PhoneNumber = Value[1];
			}	
			else if (Value[0].equals(MessageString))
			{
				Message = Value[1];
			}		
			else if (Value[0].equals(IdString))
			{
				ID = Value[1];
			}	
		}
		
		// The id must be a decimal number, because new BigInteger throws on an empty or
		// non-numeric string. The current time is used as the receive date.
		return handleIncomingData(PhoneNumber,Message,new BigInteger(ID),Calendar.getInstance().getTime(),query);
		

		

	}
	
	private String handleIncomingData(String PhoneNumber, String Message, BigInteger ID, Date date, String query)
	{
		
		String User = "";
		String Ticket = "";
		String Box = "";
		String Site = "";
		List<String> Locks = new ArrayList <String>();
		String Date = "";


		// Built per message from the injected settings. addRequest below does the lookups and, on
		// failure, throws RequestException with a type.
		RequestUtils requestUtils = new RequestUtils(glamConfig,sesionfactory,DefaultDuration,MaxDuration,LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);
		
		// Skip messages that were already received
		Criterion crit = Restrictions.eq("siProviderId",ID);
		SmsIncomingDao daoSI = new SmsIncomingDao();
		daoSI.setSessionFactory(sesionfactory);
		// A message whose provider id is already stored returns at once, so a repeated callback or
		// re-polled message is processed only once.
		InterlockSmsIncoming isms = daoSI.findByFirst(InterlockSmsIncoming.class, crit);
		if (isms != null)
		{
			return "true";
		}
		
		// The row is stored with status 10 before any validation, so every new message is recorded
		// even if parsing fails.
		InterlockSmsIncoming incomingSms = new InterlockSmsIncoming();
		incomingSms.setSiMessage(Message);
		incomingSms.setSiMessageFrom(PhoneNumber);
		incomingSms.setSiProviderId(ID);
		incomingSms.setSiDateReceived(date);
		incomingSms.setStatusId(10);
		daoSI.add(incomingSms);		
		
		// Empty text or sender sends an error SMS with status 9, and the stored row keeps status
		// 10.
		if (Message.equals("") || PhoneNumber.equals(""))
		{
			SendErrorSMS(PhoneNumber,"Message or PhoneNumber not received",9);
			logger.error("POST SMS Message received. Message or PhoneNumber not received.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
			incomingSms.setStatusId(10);
			daoSI.update(incomingSms);
			return "True";
		}

		String[] items = Message.split(",");
		// Fewer than four comma-separated fields are rejected with status 1 on both the error SMS
		// and the row.
		if (items.length < 4)
		{
			SendErrorSMS(PhoneNumber,"Too little data received." + SMSNewLine + Message,1);
			logger.error("POST SMS Message received. Too little data.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
			incomingSms.setStatusId(1);
			daoSI.update(incomingSms);
			return "True";
		}
		
		User = items[0];
		Box = items[1];
		Ticket = items[2];
		Site = items[3];

		Pattern HandlePattern = Pattern.compile(LockHandleRegex);
        Matcher matcher;

//check if item is a handle
		for(int i=4;i<items.length;i++)	   
		{
			// Items from the fifth on are lock handles while they match. The first non-matching
			// item becomes the date and ends the scan, so any later items are dropped. Example:
			// for "u,b,t,s,A,B,X" where A and B match and X does not, Locks is [A, B] and Date is
			// "X". If every item matches, Date stays empty.
			matcher = HandlePattern.matcher(items[i]);
			
			Boolean handle = matcher.find();
			if (!handle)
			{
				Date = items[i];
				i++;
				break;
			}
			
			Locks.add(items[i].replace("+"," ").trim());
		}
		
		// In form encoding, '+' stands for a space and the raw query keeps it. So each field turns
		// '+' back into a space and is then trimmed.
		Date = Date.replace("+"," ");
		Date = Date.trim();
		
		User = User.replace("+"," ").trim();
		Box = Box.replace("+"," ").trim();
		Ticket = Ticket.replace("+"," ").trim();
		Site = Site.replace("+"," ").trim();
		
		
		try
		{
			requestUtils.addRequest(PhoneNumber,User,Box,Ticket,Site,Locks,Date,ISharedEnums.eRequestMethod.SMS,null,null);
			// Status 0 marks a request that was added without error.
			incomingSms.setStatusId(0);
			daoSI.update(incomingSms);
		}
		catch(RequestException ex)
		{
	        // Each failure type sets its own stored status: USER 2, BOX 3, DATA 4, LOCK and LOCKS
	        // 5, DATE 6, SITE 7, DURATION 8, DB 9 and any other 10. Every case except USER also
	        // sends an error SMS.
	        switch (ex.getType()) 
	        {
	            case USER:
	            	logger.error("POST SMS Message received. User not found.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(2);
	    			daoSI.update(incomingSms);
	                break;

	            case BOX:
	        		SendErrorSMS(PhoneNumber,"Key not found. " + SMSNewLine + Box,3);
	            	logger.error("POST SMS Message received. Key not found.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(3);
	    			daoSI.update(incomingSms);
	                break;

	            case DATA:
	        		SendErrorSMS(PhoneNumber,"Invalid data. " + SMSNewLine + Message,4);
	            	logger.error("POST SMS Message received. Invalid data.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(4);
	    			daoSI.update(incomingSms);
	                break;

	            case DB:
	        		SendErrorSMS(PhoneNumber,"DB Import failure. " + SMSNewLine + ex.getMessage(),8);
	            	logger.error("POST SMS Message received. DB Import failure.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query + "\ne:" + ex.getMessage());
	    			incomingSms.setStatusId(9);
	    			daoSI.update(incomingSms);
	                break;

	            case LOCK:
	        		SendErrorSMS(PhoneNumber,ex.getMessage(),5);
	            	logger.error("POST SMS Message received. No locks found.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(5);
	    			daoSI.update(incomingSms);
	                break;

	            case LOCKS:
	            	// Lists each parsed handle on its own line in the error SMS.
	            	String locks = "";
	    			for (int i = 0 ; i < Locks.size();i++)
	    			{	
	    				locks += Locks.get(i) + SMSNewLine;
	    			}
	    
	        		
	        		SendErrorSMS(PhoneNumber,"No locks found. " + SMSNewLine + locks,5);
	            	logger.error("POST SMS Message received. No locks found.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(5);
	    			daoSI.update(incomingSms);
	                break;

	            case DATE:
	        		SendErrorSMS(PhoneNumber,"Date Error. " + SMSNewLine + Date,6);
	            	logger.error("POST SMS Message received. Date Error.\nMessage:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	    			incomingSms.setStatusId(6);
	    			daoSI.update(incomingSms);
	                break;

	            case SITE:  
	                SendErrorSMS(PhoneNumber,"Site not found. " + SMSNewLine + Site,7);
	            	logger.error("POST Message received. SITE not found.\nSite:" + Site + "Message:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
		    		incomingSms.setStatusId(7);
		    		daoSI.update(incomingSms);
	                break;

	            case DURATION: 		
	            	// The reply includes MaxDuration so the sender sees the limit.
	            	SendErrorSMS(PhoneNumber,"Duration Error." + SMSNewLine + " Max:" + MaxDuration,7);
	        		logger.error("POST Message received. Duration error Message:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	        		incomingSms.setStatusId(8);
	        		daoSI.update(incomingSms);
	                break;

	            default:
	        		SendErrorSMS(PhoneNumber,"Unknown Error. " + SMSNewLine + "Please retry",9);
	            	logger.error("POST Message received. Unknown Error.\n" + Site + "Message:" + Message + "\nPhone:" + PhoneNumber + "\ndata:" + query);
	                incomingSms.setStatusId(10);
	                daoSI.update(incomingSms);
	                break;
	        }
		}
		return "True";

		
	}

	private void SendErrorSMS(String PhoneNumber, String Message, int StatusId)
	{
		// Error bodies are the heading, the newline marker, then the detail; StatusId goes on the
		// outgoing row.
		SendSMS(PhoneNumber,SMSErrorHeading + SMSNewLine + Message,StatusId);
	}
	
	private void SendSMS(String PhoneNumber, String Message, int StatusId)
	{

		// Sending needs both DebugSMS at 0 and the system setting allowing it. The outgoing row
		// below is written either way, so the table also holds messages never handed to the
		// provider.
		if (DebugSMS == 0)
		{
			DaoSystemSettings daoSettings = new DaoSystemSettings();
			daoSettings.setSessionFactory(sesionfactory);
			if (daoSettings.allowSendingSms())
			{
				SmsProvider.send(new SendSms(PhoneNumber,Message));
			}
		}
		SmsOutgoingDao daoSO = new SmsOutgoingDao();
		daoSO.setSessionFactory(sesionfactory);
		InterlockSmsOutgoing outgoingSms = new InterlockSmsOutgoing();
		outgoingSms.setSoMessage(Message);
		outgoingSms.setSoMessageTo(PhoneNumber);
		outgoingSms.setSoDateSent(Calendar.getInstance().getTime());
		// Stores the caller's code; plain sends from the endpoints use 0.
		outgoingSms.setStatusId(StatusId);
		daoSO.add(outgoingSms);
	}
}
