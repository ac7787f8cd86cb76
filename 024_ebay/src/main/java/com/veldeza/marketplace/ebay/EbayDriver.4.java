package com.veldeza.marketplace.ebay;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.SystemBundle;
import com.veldeza.marketplace.ebay.xml.EbayAPICredentials;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequest;
import com.veldeza.marketplace.ebay.xml.EbayXmlRequestServiceImpl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class EbayDriver extends MarketplaceDriver{
	private HashMap<String,String> ruNames;

	private final EbayXmlRequestServiceImpl ebayXmlRequestService;
	private final EbayAPICredentials apiCredentials;
	@SuppressWarnings("FieldCanBeLocal")
	private final EbayCodes ebayCodes;

	/*
	 * Getting a token for the supplied credential in eBay has two parts.
	 * Part 1: Call Get Session ID API to return sessionID and Sign In URL.
	 * Part 2: Then use returned sessionID to call FetchToken API and get token.
	 */
	public CredentialBundle getSessionId()
	{
		// Saved before the loop so the finally block can put back the token that was present on
		// entry, whatever the loop changed.
		String _token=apiCredentials.getCredentialBundle().credential.getToken();
		boolean firstCall=true;
		try
		{
			while(true)
			{
				try
				{
					JSONObject jParams=new JSONObject();
					jParams.put("RuName", this.ruNames.get(this.credentialBundle.credential.getMarketplace_app_id()));
					JSONObject eBayResponse=this.xmlRequest("GetSessionID",jParams);

					String sessionId=eBayResponse.get("SessionID").toString();
					this.credentialBundle.setSessionId(sessionId);
					// The sign-in URL carries the same RuName used in the request and the session
					// id just returned, so the two must stay paired.
					this.credentialBundle.setSignInUrl(this.apiCredentials.getSignInServer()+"/ws/eBayISAPI.dll?SignIn&runame="+this.ruNames.get(this.credentialBundle.credential.getMarketplace_app_id())+"&SessID="+sessionId);
					return this.credentialBundle;
				}
				/**
				 * even sessionID is new generated, but still there is special case which need exclude
				 * When user first time connect the eBay account, we need create production token which we might revoke the old one.
				 * We detect message saying if already has Auth token, we would set current credential token to "" and redo the getSessionId
				 */
				catch(MarketplaceException mex)
				{
					// Only the first MarketplaceException may trigger a retry; a second failure of
					// any kind falls through to the throw, so the loop runs at most twice.
					if(firstCall)
					{
						firstCall=false;
						// A message containing "revoked" on the first try makes the call repeat
						// once with an empty token on the shared API credential.
						if(mex.getOriginalMessage().contains("revoked"))
						{
							this.apiCredentials.getCredentialBundle().credential.setToken("");
							continue;
						}
					}
					throw this.buildMarketplaceException("MP_SYS_ERROR","getSessionId", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),mex);
				}
				catch(RuntimeException ex)
				{
					throw this.buildMarketplaceException("MP_SYS_ERROR","getSessionId", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),ex);
				}
			}
		}
		//reset token to real value no matter how the flow goes
		finally
		{
			// Runs on every exit from the loop, including the retry path that blanked the token
			// and any thrown exception, so the shared credential never keeps the empty token set
			// before the retry.
			this.apiCredentials.getCredentialBundle().credential.setToken(_token);
		}
	}

	@Override
	public CredentialBundle getToken(SystemBundle systemBundle) throws Exception {
		return getToken();
	}

	/*
	 * getToken function is to get token for supplied credential In eBay, it has two part.
	 * Part 1: Call Get Session ID API to return sessionID and Sign In URL.
	 * Part 2: Then use returned sessionID to call FetchToken API and get token.
	 */
	public CredentialBundle getToken() throws Exception
	{
		String _token=this.apiCredentials.getCredentialBundle().credential.getToken();
		boolean firstCall=true;
		try
		{
			while(true)
			{
				try
				{
					JSONObject jParams=new JSONObject();
					jParams.put("SessionID", this.credentialBundle.getSessionId());
					JSONObject eBayResponse=this.xmlRequest("FetchToken",jParams);

					// Assigning here, rather than to the credential directly, lets the finally
					// block write the new token into both bundles in one place.
					_token=eBayResponse.getString("eBayAuthToken");
					Date hardExpirationTime=MpUtils.string2Date(eBayResponse.getString("HardExpirationTime"));
					return this.credentialBundle;
				}
				catch(MarketplaceException mex)
				{
					// Same single-retry rule as getSessionId: only the first failure whose message
					// mentions "revoked" is retried with a blanked token.
					if(firstCall)
					{
						firstCall=false;
						if(mex.getOriginalMessage().contains("revoked"))
						{
							this.apiCredentials.getCredentialBundle().credential.setToken("");
							continue;
						}
					}
					throw new MarketplaceException("MP_SYS_ERROR", "EbayDriver.getToken", "Unable to EbayDriver.getSessionId from credential "+this.credentialBundle.getCredential().getId(),mex);
				}
				catch(Exception ex)
				{
					this.exception("MP_SYS_ERROR","getToken",ex);
					throw new MarketplaceException("MP_SYS_ERROR","EbayDriver.getToken", "Unable to EbayDriver.getToken from credential "+this.credentialBundle.getCredential().getId(),ex);
				}
			}
		}
		finally
		{
			// Both the API credential and this driver's credential get _token. On success that is
			// the newly fetched eBayAuthToken, and on failure it is the value saved on entry.
			this.apiCredentials.getCredentialBundle().credential.setToken(_token);
			// This keeps the token used by rest() in step with the one used for XML requests after
			// a fetch.
			this.credentialBundle.credential.setToken(_token);
		}
	}
	//retrieve case open in the 30 days
	public JSONArray getCases() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		Date to=cal.getTime();
		// The default window is the 30 days ending now, counted in the default time zone.
		cal.add(Calendar.DAY_OF_MONTH, -30);
		Date from=cal.getTime();
		return this.getCases(from,to);
	}
	//retrieve case open in the specified date range
	public JSONArray getCases(Date fromDate, Date toDate) throws Exception
	{
		JSONArray ret=new JSONArray();
		try
		{
			JSONObject params=new JSONObject();
			params.put("case_creation_date_range_from", MpUtils.date2iso(fromDate));
			params.put("case_creation_date_range_to", MpUtils.date2iso(toDate));
			Integer pageNumber=0;
			JSONObject eBayResponse;
			do
			{
				// Offsets start at 1 and go up by one per request; the loop stops once the offset
				// reaches totalPages from the last response. For example, totalPages 3 gives
				// requests with offsets 1, 2 and 3.
				params.put("offset",pageNumber=pageNumber+1);
				eBayResponse=this.rest("casemanagement/search",params);
				JSONArray members=eBayResponse.getJSONArray("members");
				for(int i=0;i<members.length();i++)
				{
					ret.put(members.get(i));
				}
			}
			//reiterate until we have page over numbers
			while(pageNumber<eBayResponse.getJSONObject("paginationOutput").getInt("totalPages"));
			int i=23;
		}
		catch(Exception ex)
		{
			// Errors are reported through exception() and not rethrown here, so callers may
			// receive the members gathered before the failing page.
			this.exception("MP_SYS_ERROR","getCases",ex);
		}
		return ret;
	}
	//retrieve a single case by its id
	public JSONObject getCase(String caseId) throws Exception
	{
		JSONObject ret=new JSONObject();
		try
		{
			JSONObject params=new JSONObject();
			ret=this.rest("casemanagement/"+caseId);
			int i=23;
		}
		catch(Exception ex)
		{
			// On failure the empty JSONObject created above is returned, unless exception()
			// throws.
			this.exception("MP_SYS_ERROR","getCase",ex);
		}
		return ret;
	}


	//Retrieves the messages that one eBay trading partner has sent to another and returns data through one of three information levels.
	private void getMemberMessages(Date fromDate, Date toDate, HashMap<String,Shop_message> tmpList) throws Exception {
		JSONObject jParams=new JSONObject();

		jParams.put("StartCreationTime", MpUtils.date2iso(fromDate));
		jParams.put("EndCreationTime", MpUtils.date2iso(toDate));
		jParams.put("MailMessageType", "All");

		int maxItemPerPage = 100;
		JSONObject jPagination=new JSONObject();
		jPagination.put("EntriesPerPage",maxItemPerPage);
		Integer pageNumber = 0;
		JSONObject eBayResponse;
		do
		{
			// PageNumber is 1-based and changes on the shared Pagination object. The object is put
			// again on every pass so the request sees the current page.
			jPagination.put("PageNumber",pageNumber=pageNumber+1);
			jParams.put("Pagination",jPagination);
			eBayResponse=this.xmlRequest("GetMemberMessages",jParams);
			// A page with no MemberMessageExchange adds nothing, but HasMoreItems is still read
			// from that response to decide whether to go on.
			if(eBayResponse.has("MemberMessage") &&
				eBayResponse.getJSONObject("MemberMessage").has("MemberMessageExchange")){
				//If response from eBay is not array we create one with only JSONObject s inside.
				JSONArray eBayMessages=MpUtils.getJSONArray(eBayResponse.getJSONObject("MemberMessage").get("MemberMessageExchange"));
				for(int i=0;i<eBayMessages.length();i++)
				{
					JSONObject eBayMessage=eBayMessages.getJSONObject(i);
					//In case on we have same message already
					String messageId=eBayMessage.getJSONObject("Question").get("MessageID").toString();
					// Messages are keyed by the Question's MessageID. A repeat refreshes date,
					// sender email and the info fields on the existing entry instead of adding a
					// second one.
					if(tmpList.containsKey(messageId))
					{
						Shop_message srMessage=tmpList.get(messageId);
						srMessage.setMessage_date(MpUtils.string2Date(eBayMessage.getString("CreationDate")));
						srMessage.setFrom_email(eBayMessage.getJSONObject("Question").optString("SenderEmail","N/A"));
						// The recipient is only filled in when empty. An existing "N/A" or name is
						// kept.
						if(srMessage.getTo_name().isEmpty())
						{
							//last user is set to recipient user id
							srMessage.setTo_name(eBayMessage.getJSONObject("Question").optString("RecipientID","N/A"));
						}
						// The stored info string is parsed again so keys from the earlier pass
						// survive, and only the keys present now are overwritten.
						JSONObject message_info=new JSONObject(srMessage.getMessage_info().toString());
						Object body = eBayMessage.getJSONObject("Question").opt("Body");
						if(body != null) {
							message_info.put("plain_text", body.toString());
						}
						if(eBayMessage.getJSONObject("Question").has("QuestionType")) {
							message_info.put("question_type", eBayMessage.getJSONObject("Question").get("QuestionType").toString());
						}
						if(eBayMessage.has("MessageStatus")) {
							message_info.put("status", eBayMessage.get("MessageStatus").toString());
						}
						if(eBayMessage.has("Response")) {
							message_info.put("response", eBayMessage.get("Response").toString());
						}
						if(eBayMessage.getJSONObject("Question").has("RecipientID")){
							message_info.put("recipient_id", eBayMessage.getJSONObject("Question").get("RecipientID").toString());
						}
						if(eBayMessage.getJSONObject("Question").has("SenderID")){
							message_info.put("sender_id", eBayMessage.getJSONObject("Question").get("SenderID").toString());
						}
						srMessage.setMessage_info(message_info.toString(4));
					}
					//add new message to the list
					else
					{
						Shop_message srMessage=new Shop_message();

						srMessage.setMessage_id(messageId);
						srMessage.setMessage_date(MpUtils.string2Date(eBayMessage.getString("CreationDate")));
						JSONObject question = eBayMessage.getJSONObject("Question");

						if(question.opt("Body") != null) {
							srMessage.setMessage(question.get("Body").toString());
						}
						srMessage.setSubject(question.optString("Subject","N/A"));
						srMessage.setFrom_name(question.optString("SenderID","N/A"));
						srMessage.setFrom_email(question.optString("SenderEmail","N/A"));
						srMessage.setTo_name(question.optString("RecipientID","N/A"));

						JSONObject message_info=new JSONObject();
						//recipient and sender id is important feature for output system to detect response message target
						if(question.has("RecipientID")){
							message_info.put("recipient_id", question.get("RecipientID").toString());
						}
						if(question.has("SenderID")){
							message_info.put("sender_id", question.get("SenderID").toString());
						}
						if(eBayMessage.has("Item")) {
							if(eBayMessage.getJSONObject("Item").has("ItemID")) {
								message_info.put("product_id", eBayMessage.getJSONObject("Item").get("ItemID").toString());
							}
							if(eBayMessage.getJSONObject("Item").has("Title")) {
								message_info.put("product_title", eBayMessage.getJSONObject("Item").get("Title").toString());
							}
						}
						if(question.has("MessageType")) {
							message_info.put("message_type", question.get("MessageType").toString());
						}
						if(question.has("QuestionType")){
							message_info.put("question_type", question.get("QuestionType").toString());
						}
						if(eBayMessage.has("MessageStatus")){
							message_info.put("status", eBayMessage.get("MessageStatus").toString());
						}
						if(eBayMessage.has("Response")){
							message_info.put("response", eBayMessage.get("Response").toString());
						}
						// Member messages are always marked as allowing a reply; here no response
						// flag is read from the data.
						srMessage.setIs_response_allowed(1);
						srMessage.setMessage_info(message_info.toString(4));
						tmpList.put(srMessage.getMessage_id(),srMessage);
					}
				}
				//end of for
			}

			// repeat while eBay reports more items
		} while (eBayResponse.getBoolean("HasMoreItems"));
	}
	private void getMyMessages(Date fromDate, Date toDate, HashMap<String,Shop_message> tmpList) throws Exception {
		JSONObject jParams=new JSONObject();
		jParams.put("StartTime",MpUtils.date2iso(fromDate));
		jParams.put("EndTime",MpUtils.date2iso(toDate));

		JSONObject jPagination=new JSONObject();
		Integer pageNumber = 0;

		// The page size also serves as the end test: a header page with exactly 10 entries makes
		// the loop ask for the next page.
		int maxItemPerPage = 10;
		jPagination.put("EntriesPerPage",maxItemPerPage);
		JSONArray eBayMsgHeaders = null;
		do{
			//first request only the message headers
			jParams.put("DetailLevel", "ReturnHeaders");

			jPagination.put("PageNumber",pageNumber=pageNumber+1);
			jParams.put("Pagination",jPagination);
			jParams.remove("MessageIDs");
			JSONObject eBayResponse=this.xmlRequest("GetMyMessages",jParams);
			eBayMsgHeaders = null;
			// When Messages is not an object, the headers stay null and the loop ends after this
			// page.
			if(eBayResponse.get("Messages") instanceof JSONObject) {
				eBayMsgHeaders = MpUtils.getJSONArray(eBayResponse.getJSONObject("Messages").get("Message"));
				JSONArray jMessageIds = new JSONArray();
				for (int i = 0; i < eBayMsgHeaders.length(); i++) {
					jMessageIds.put(eBayMsgHeaders.getJSONObject(i).get("MessageID").toString());
				}

				//Now we have message IDs and we set DetailLevel to ReturnMessages to get the message bodies
				jParams.put("DetailLevel", "ReturnMessages");
				//we set request message ids as jMessageIDs container as needed by API
				JSONObject jMessageIdsContainer = new JSONObject();
				jMessageIdsContainer.put("MessageID", jMessageIds);
				jParams.put("MessageIDs", jMessageIdsContainer);
				//FIXME we have check if API allow more than 10 ids
				//if not then we have send the call in parts
				//we should reset the pagination to 1 here
				//because sll messages are on the first page
				jPagination.put("PageNumber", 1);
				jParams.put("Pagination", jPagination);

				eBayResponse = this.xmlRequest("GetMyMessages", jParams);
				JSONArray eBayMsgBodies = MpUtils.getJSONArray(eBayResponse.getJSONObject("Messages").get("Message"));

				for (int i = 0; i < eBayMsgBodies.length(); i++) {
					JSONObject eBayMsgBody = eBayMsgBodies.getJSONObject(i);
					Shop_message srMessage=new Shop_message();
					//ExternalMessageID
					if (eBayMsgBody.has("ExternalMessageID")) {
						// ExternalMessageID is preferred as the key, so a message seen in
						// GetMemberMessages under that id replaces the entry in tmpList rather
						// than adding a second one.
						srMessage.setMessage_id(MpUtils.getStringIfSet(eBayMsgBody, "ExternalMessageID"));
					} else {
						srMessage.setMessage_id(MpUtils.getStringIfSet(eBayMsgBody, "MessageID"));
					}
					srMessage.setMessage_date(MpUtils.string2Date(MpUtils.getStringIfSet(eBayMsgBody, "ReceiveDate")));
					if(eBayMsgBody.has("ExpirationDate")) {
						srMessage.setExpiration_date(MpUtils.string2Date(MpUtils.getStringIfSet(eBayMsgBody, "ExpirationDate")));
					}
					// Read and Replied map to 1 only when the flag is true; all other values give
					// 0.
					srMessage.setIs_read(MpUtils.getBooleanIfSet(eBayMsgBody, "Read")==true?1:0);
					srMessage.setIs_replied(MpUtils.getBooleanIfSet(eBayMsgBody, "Replied")==true?1:0);

					srMessage.setMessage(MpUtils.getStringIfSet(eBayMsgBody, "Text"));
					srMessage.setSubject(MpUtils.getStringIfSet(eBayMsgBody, "Subject"));
					srMessage.setFrom_name(MpUtils.getStringIfSet(eBayMsgBody, "Sender"));
					srMessage.setTo_name(MpUtils.getStringIfSet(eBayMsgBody, "SendToName"));

					JSONObject message_info = new JSONObject();
					message_info.put("message_id", MpUtils.getStringIfSet(eBayMsgBody, "MessageID"));

					//recipient and sender id is important feature for output system to detect response message target
					if(eBayMsgBody.has("SendingUserID")) {
						message_info.put("sender_id", eBayMsgBody.get("SendingUserID").toString());
					}
					if(eBayMsgBody.has("RecipientUserID")) {
						message_info.put("recipient_id", eBayMsgBody.get("RecipientUserID").toString());
					}
					if(eBayMsgBody.has("ExternalMessageID")) {
						message_info.put("external_message_id", eBayMsgBody.get("ExternalMessageID").toString());
					}
					if(eBayMsgBody.has("ItemID")) {
						message_info.put("product_id", eBayMsgBody.get("ItemID").toString());
					}
					if(eBayMsgBody.has("ItemTitle")) {
						message_info.put("product_title", eBayMsgBody.get("ItemTitle").toString());
					}
					if(eBayMsgBody.has("MessageType")) {
						message_info.put("message_type", eBayMsgBody.get("MessageType").toString());
					}
					if(eBayMsgBody.has("QuestionType")) {
						message_info.put("question_type", eBayMsgBody.get("QuestionType").toString());
					}
					// -------- response is starting
					if(eBayMsgBody.has("ResponseDetails")){
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("ResponseEnabled")) {
							message_info.put("response_enabled", eBayMsgBody.getJSONObject("ResponseDetails").getBoolean("ResponseEnabled"));
							// Replies are allowed only when eBay reports ResponseEnabled;
							// otherwise the flag keeps the Shop_message default.
							srMessage.setIs_response_allowed(eBayMsgBody.getJSONObject("ResponseDetails").getBoolean("ResponseEnabled")==true?1:0);
						}
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("ResponseURL")) {
							message_info.put("response_url", eBayMsgBody.getJSONObject("ResponseDetails").getString("ResponseURL"));
						}
						if(eBayMsgBody.getJSONObject("ResponseDetails").has("UserResponseDate")) {
							message_info.put("user_response_date", MpUtils.string2Date(eBayMsgBody.getJSONObject("ResponseDetails").getString("UserResponseDate")));
						}
					}
					srMessage.setMessage_info(message_info.toString(4));
					tmpList.put(srMessage.getMessage_id(),srMessage);
				}
			}
			// response.data has pageSize. If it is the size of maxItemPerPage, means there has more page
		} while (eBayMsgHeaders!=null && eBayMsgHeaders.length() == maxItemPerPage);
	}

	private JSONObject rest(String endpoint) throws Exception
	{
		return this.rest(endpoint,new JSONObject());
	}
	private JSONObject rest(String endpoint,JSONObject params) throws Exception
	{
		return this.rest(endpoint,params,new JSONObject());
	}

	private JSONObject rest(String endpoint,JSONObject params, JSONObject payload) throws Exception
	{
		//the response is parsed as a JSONObject
		JSONObject ret=null;
		// Create data to send
		byte[] postData = payload.toString().getBytes(StandardCharsets.UTF_8);
		int postDataLength = postData.length;
		// Create a new URL to connect to
		String sUrl=this.apiCredentials.getApiServer()+"/post-order/v2/"+endpoint;
		// Every param becomes a query-string pair with its value URL-encoded. For example
		// {"offset":2} gives "?offset=2", and later pairs are joined with "&".
		if(params !=null)
		{
			String qoe="?";
			for(int i=0;i<params.length();i++)
			{
				String paramName=params.names().getString(i);
				sUrl+=qoe+paramName+"="+ URLEncoder.encode(params.get(paramName).toString(),"UTF-8");
				qoe="&";
			}
		}
		URL url = new URL(sUrl);

		HttpURLConnection conn=null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(communicationTimeout);

			// Add Headers to request
			conn.setRequestMethod((payload.length()>0?"POST":"GET"));
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			conn.setUseCaches(false);
			// Output is enabled on every request, but the body is only written when the payload is
			// non-empty.
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Authorization", "TOKEN " +  this.credentialBundle.credential.getToken());

			conn.setRequestProperty("X-EBAY-C-MARKETPLACE-ID", this.ebayCodes.getMatketplaceId());

			// Make a post request to server, if we have payload
			if(payload.length()>0)
			{
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.write(postData);
			}

			// Get the response status
			if (conn.getResponseCode() != 200) {
				this.exception("MP_SYS_ERROR","rest","Failed : HTTP error code : " + conn.getResponseCode());
			}

			// Get response data from server in JSON format
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String sInput="";
				String passo="";
				// Lines are joined without separators, which is harmless for JSON since line
				// breaks are only whitespace.
				while ((passo = br.readLine()) != null) {
					sInput += passo;
				}
				ret=new JSONObject(sInput);
			}
		}
		//finally for disconnect http connection
		finally {
			// Disconnect errors are swallowed so they never hide the result or an exception from
			// the try block.
			if(conn!=null)
			{
				try
				{
					conn.disconnect();
				}
				catch(RuntimeException ex)
				{

				}
			}
		}
		return ret;
	}
	private JSONObject xmlRequest (String endpoint) throws MarketplaceException {
		// This overload sends no parameters; it builds the request from the endpoint name alone.
		EbayXmlRequest ebayXmlRequest = EbayXmlRequest.forEndpoint(endpoint);
		return ebayXmlRequestService.xmlRequest(ebayXmlRequest).getResponse();
	}
}
