/*
 * Sends templated post-sales emails to the orders or customers selected by a pagination filter,
 * and lists the templates available for each context. Templates and the allowed body fields come
 * from company properties and settings keyed by the context. sendEmails turns those fields into an
 * ExportProfile and SQL projections, runs the matching export query, and substitutes each row's
 * values into the template body. It then either sends the result through the company's SMTP
 * settings or returns it for an external mail client. The template index that getEmailTemplates
 * reports as "value" is the template parameter sendEmails expects.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.dao.CustomerDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EmailController
{
	private static final Logger logger = LoggerFactory.getLogger( EmailController.class.getName() );

	@Autowired private SessionManager session;
	@Autowired private WebCommonUtils commonUtils;
	@Autowired private SettingDAO settingDAO;
	@Autowired private OrderDAO orderDAO;
	@Autowired private CustomerDAO customerDAO;

	/**
	 * Per-row problems, such as a blank recipient, an empty body or a send failure, are collected
	 * as translated messages in "errors" and never stop the loop. The response reports them
	 * alongside counts of sent and processed rows.
	 */
	@PostMapping( "/email/{context}" )
	public ResponseEntity<Response<Map<String, Object>>> sendEmails( @PathVariable( "context" ) String context,
																	 @RequestParam( value = "template",
																					 required = false ) Integer templateId,
																	 @RequestParam( value = "email",
																					 required = false ) String email,
																	 @RequestParam( value = "open_external_client",
																					 required = false ) Boolean openExternalClient,
																	 @RequestBody Pagination pagination ) throws WebBaseException
	{
		if ( !session.isLogged() )
		{
			throw new WebBaseException( HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic" );
		}
		if ( !commonUtils.checkPermission( "post_sales" ) )
		{
			throw new WebBaseException( HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account" );
		}
		Company company = session.getCompany();

		logger.debug( "template: {}", templateId );

		JsonNode templates = commonUtils.getPropertyValueByKey( "company", "post-sales-email-templates-" + context + "-template" );
		// templateId indexes the configured templates array by position, matching the index handed
		// out by getEmailTemplates.
		JsonNode template = templates.get( templateId );
		JsonNode orderEmailBodyDefinition = CommonUtils.searchSettingForEntity(
				settingDAO.getSetting( "post-sales-email-templates-" + context, "meta_template" )
						.getSetting()
						.get( "children" ),
				"post-sales-email-templates-" + context + "-body" );

		// Without a body definition for this context there is no list of usable fields, so the
		// call ends with success false and no root.
		if ( orderEmailBodyDefinition == null )
		{
			Response<Map<String, Object>> res = new Response<Map<String, Object>>();
			res.setSuccess( false );
			return new ResponseEntity<Response<Map<String, Object>>>( res, HttpStatus.OK );
		}

		// Each allowed value becomes a profile field whose SQL expression is the entry's "value"
		// and whose column header is its "label". The header is also the placeholder name used in
		// the body below.
		JsonNode jfields = orderEmailBodyDefinition.get( "allowedValues" );
		ExportProfile profile = new ExportProfile();
		profile.setKey( templateId.toString() );
		profile.setName( template.get( "label" ).asText() );

		List<ExportProfileField> fields = new ArrayList<>();
		for ( JsonNode jfield : jfields )
		{
			ExportProfileField field = new ExportProfileField();
			field.setFieldName( jfield.get( "value" ).asText() );
			field.setHeader( jfield.get( "label" ).asText() );
			field.setLength( 0 );
			field.setField( jfield.get( "value" ).asText() );
			List<ExportProfileFieldOperation> operations = new ArrayList<>();
			field.setOperations( operations );
			field.setDefaultValue( "" );
			field.setId( "" );
			field.setPaddingAlign( "" );
			field.setPaddingChar( "" );

			fields.add( field );
			logger.debug( "field: {}", jfield );
		}

		profile.setFields( fields );

		MetaDataBundle data = null;

		List<String> projections = new ArrayList<>();

		for ( ExportProfileField field : profile.getFields() )
		{
			// Each projection aliases the field expression with its header. Newlines are removed
			// and backticks doubled so the alias stays one quoted identifier; for example, header
			// A`B gives the alias `A``B`. The sr_company name inside the expression is replaced
			// with the session company's schema.
			String header = field.getHeader().replaceAll( "\n", "" );
			String fieldName = field.getField();
			// replace sr_company namespace
			fieldName = fieldName.replaceAll( "sr_company", company.getDb_sr_company() );
			projections.add( fieldName + " as `" + header.replaceAll( "`", "``" ) + "`" );
		}

		// Limit and start are overwritten with -1 before the query, so the client's page bounds
		// are not passed on to the DAO.
		if ( pagination != null )
		{
			pagination.setLimit( -1 );
			pagination.setStart( -1L );
		}

		String buyer_email_key = "";
		try
		{
			// Each context adds the row id as `_id` and names the header that holds the recipient
			// address. The allowed fields must therefore include a column labelled "Buyer Email"
			// or "Customer Email" for rows to have a recipient.
			switch ( context )
			{
			case "orders":
				projections.add( company.getDb_sr_company() + ".order_head.id as `_id`" );
				data = orderDAO.getExportOrdersGrouped( profile, pagination, projections );
				buyer_email_key = "Buyer Email";
				break;

			case "customers":
				projections.add( company.getDb_sr_company() + ".customer.id as `_id`" );
				data = customerDAO.getExportCustomers( profile, pagination, projections );
				buyer_email_key = "Customer Email";
				break;

			default:
				throw new BaseException( "UNRECOGNIZED_CONTEXT", "sr_company_ws.error.email" );
			}
		}
		catch (BaseException e)
		{
			throw new WebBaseException( HttpStatus.OK, e );
		}

		String body = template.get( "value" ).get( "post-sales-email-templates-" + context + "-body" ).asText();
		String subject = template.get( "value" ).get( "post-sales-email-templates-" + context + "-subject" ).asText();

		HashMap<String, Object> results = new HashMap<String, Object>();

		List<String> errors = new ArrayList<>();

		List<JsonNode> messagesToReturn = new ArrayList<>();

		// starttls falls back to "auto" when unset, and ssl and auth fall back to false. Host,
		// port, username, password and from are all required. Each one that is missing or empty is
		// listed in missingSmtpFields, so an empty host and password give ["host", "password"],
		// and nothing is sent.
		String host = commonUtils.getPropertyValueAsString( "company", "company-smtp-host" );
		String port = commonUtils.getPropertyValueAsString( "company", "company-smtp-port" );
		boolean ssl = commonUtils.getPropertyValueAsBoolean( "company", "company-smtp-ssl", false );
		String starttls = commonUtils.getPropertyValueAsString( "company", "company-smtp-starttls" );
		starttls = (starttls == null) ? "auto" : starttls;
		boolean auth = commonUtils.getPropertyValueAsBoolean( "company", "company-smtp-auth", false );
		String username = commonUtils.getPropertyValueAsString( "company", "company-smtp-username" );
		String password = commonUtils.getPropertyValueAsString( "company", "company-smtp-password" );
		String from = commonUtils.getPropertyValueAsString( "company", "company-smtp-from" );

		List<String> missingSmtpFields = new ArrayList<>();
		if ( Strings.isNullOrEmpty( host ) )
		{
			missingSmtpFields.add( "host" );
		}
		if ( Strings.isNullOrEmpty( port ) )
		{
			missingSmtpFields.add( "port" );
		}
		if ( Strings.isNullOrEmpty( username ) )
		{
			missingSmtpFields.add( "username" );
		}
		if ( Strings.isNullOrEmpty( password ) )
		{
			missingSmtpFields.add( "password" );
		}
		if ( Strings.isNullOrEmpty( from ) )
		{
			missingSmtpFields.add( "from" );
		}
		if ( missingSmtpFields.size() > 0 )
		{
			throw new WebBaseException( HttpStatus.OK, "MISSING_SMTP_INFO", "sr_company_ws.error.generic",
					"", null, Map.of( "missingSmtpFields", missingSmtpFields ) );
		}

		// all fields are set now

		int sent = 0;
		int total = 0;

		logger.debug( "body: {}", body );

		if ( data != null )
		{
			for ( Map<String, Object> object : data.getData() )
			{
				Long id = null;
				String buyer_email = "N/A";
				try
				{

					Object buyerEmailValue = object.get( buyer_email_key );
					// When the row has no recipient column value, buyer_email becomes null and the
					// row later lands in the wrong-address branch.
					buyer_email = (buyerEmailValue != null) ? buyerEmailValue.toString() : null;

					// Placeholders are field headers wrapped in #. With body "Dear #Name#" and a
					// row whose Name is Ann, the output is "Dear Ann". A null value becomes empty
					// text, and placeholders without a matching field stay as written.
					String output = "" + body;
					// total is counted only after _id parses, so a row whose id is missing or not
					// numeric goes to errors without being counted.
					id = Long.parseLong( object.get( "_id" ).toString() );
					total++;
					for ( ExportProfileField field : fields )
					{
						Object value = object.get( field.getHeader() );
						output = output.replace( "#" + field.getHeader() + "#",
								(value != null) ? value.toString() : "" );
					}

					logger.debug( "output: {}", output );

					if ( !output.equalsIgnoreCase( "" ) )
					{
						// a test address sends a single email and stops
						if ( email != null && !email.equalsIgnoreCase( "" ) )
						{
							// The test send uses the first row with a non-empty body, counts one
							// in sent and leaves the loop, so no customer receives anything.
							CommonUtils.sendEmail( host, port, ssl, starttls, auth, username, password, from, email, null, subject, true, output, output, null );
							sent++;
							break;
						}
						if ( buyer_email != null && !buyer_email.equalsIgnoreCase( "" ) )
						{
							logger.trace( "{} - {} -> {}", buyer_email, subject, output );
							// With open_external_client true, the message is returned in
							// "messages" for the caller to open instead of being sent, and sent is
							// not incremented.
							if( Boolean.TRUE.equals( openExternalClient ) )
							{
								ObjectNode messageToReturn = JsonNodeFactory.instance.objectNode();
								messageToReturn.put( "to", buyer_email );
								messageToReturn.put( "subject", subject );
								messageToReturn.put( "body", output );
								messagesToReturn.add( messageToReturn );
							}
							else
							{
								CommonUtils.sendEmail( host, port, ssl, starttls, auth, username, password, from, buyer_email, null, subject, true, output, output, null );
								sent++;
							}
						}
						else
						{
							//wrong buyer email address
							HashMap<String, Object> args = new HashMap<>();
							args.put( "id", id );
							args.put( "email", buyer_email );
							// Error keys are built from the upper-cased context, for example
							// ORDERS_WRONG_BUYER_EMAIL, with the row id and address as arguments.
							String message = commonUtils.translate( context.toUpperCase() + "_WRONG_BUYER_EMAIL", "sr_company_ws.error.email", args );
							errors.add( message );
							logger.trace( message );
						}
					}
					else
					{
						//empty email body
						HashMap<String, Object> args = new HashMap<>();
						args.put( "id", id );
						String message = commonUtils.translate( context.toUpperCase() + "_EMPTY_EMAIL_BODY", "sr_company_ws.error.email", args );
						errors.add( message );
						logger.trace( message );
					}
				}
				catch (BaseException e)
				{
					boolean logAsError = true; // default
					// A MessagingException whose message contains "response: 421", the SMTP reply
					// for a temporarily unavailable service, is logged as a warning instead of an
					// error. Either way the row is recorded in errors and the loop continues.
					if (e.getException() instanceof MessagingException) {
						MessagingException me = (MessagingException) e.getException();
						if (me.getMessage().contains("response: 421")) {
							logAsError = false;
						}
					}
					if (logAsError) {
						logger.error("Unable to send email to Customer: {}", buyer_email, e);
					} else {
						logger.warn("Unable to send email to Customer: {}", buyer_email, e);
					}
					HashMap<String, Object> args = new HashMap<>();
					args.put( "id", id );
					args.put( "message", e.getException().getLocalizedMessage() );
					String message = commonUtils.translate( context.toUpperCase() + "_EMAIL_SEND_ERROR", "sr_company_ws.error.email", args );
					errors.add( message );
					logger.trace( message );
				}
				catch( Exception e )
				{
					// Any other exception, such as one from a row without _id, is recorded the
					// same way under the context's EMAIL_SEND_ERROR key.
					logger.error( "Unable to send email to Customer: {}", buyer_email, e );
					HashMap<String, Object> args = new HashMap<>();
					args.put( "id", id );
					args.put( "message", e.getLocalizedMessage() );
					String message = commonUtils.translate( context.toUpperCase() + "_EMAIL_SEND_ERROR", "sr_company_ws.error.email", args );
					errors.add( message );
					logger.trace( message );
				}
			}
		}
		else
		{
			// errors
			String message = commonUtils.translate( "UNRECOGNIZED_CONTEXT", "sr_company_ws.error.email" );
			// Reached when the export query returned null instead of a bundle; it is reported with
			// the UNRECOGNIZED_CONTEXT message and no rows are processed.
			errors.add( message );
			logger.debug( message );
		}
		results.put( "sent", sent );
		results.put( "total", total );
		results.put( "errors", errors );
		results.put( "messages", messagesToReturn );

		Response<Map<String, Object>> res = new Response<Map<String, Object>>();
		res.setRoot( results );
		res.setSuccess( true );
		return new ResponseEntity<Response<Map<String, Object>>>( res, HttpStatus.OK );
	}

	/**
	 * Lists the templates configured for the given type. Each entry has its array position as
	 * "value", its label as "name" and its type-specific description. When no templates are
	 * configured, the list is empty.
	 */
	@GetMapping( "/email/{type}/templates" )
	public Object getEmailTemplates( @PathVariable( "type" ) String type ) throws WebBaseException
	{
		Response res = new Response<>();
		res.setSuccess( false );

		if ( !session.isLogged() )
		{
			throw new WebBaseException( HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic" );
		}
		else if ( !commonUtils.checkPermission( "post_sales" ) )
		{
			throw new WebBaseException( HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account" );
		}

		res.setSuccess( true );

		JsonNode templates = commonUtils.getPropertyValueByKey( "company", "post-sales-email-templates-" + type + "-template" );

		ArrayNode aTemplates = JsonNodeFactory.instance.arrayNode();

		if ( templates != null )
		{
			int i = 0;
			for ( JsonNode template : templates )
			{
				ObjectNode oTemplate = JsonNodeFactory.instance.objectNode();
				oTemplate.put( "value", i );
				oTemplate.set( "name", template.get( "label" ) );
				oTemplate.set( "description", template.get( "value" ).get( "post-sales-email-templates-" + type + "-description" ) );
				aTemplates.add( oTemplate );
				i++;
			}
		}

		res.setRoot( aTemplates );

		return new ResponseEntity<Response>( res, HttpStatus.OK );
	}
}
