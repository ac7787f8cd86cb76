package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Message;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.MessageDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MessageController
{

	private static final Logger logger = LoggerFactory.getLogger(MessageController.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private MessageDAO messageDAO;

	@GetMapping(path = "/message/{id}")
	public Object getMessage(@PathVariable("id") Long id) throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			res.setSuccess(true);
			IAccount me = session.getAccount();
			Message message = messageDAO.getMessage(id);
			if (message.getAccount() == 0 || message.getAccount().equals(me.getId()))
			{
				String messageText = commonUtils.translate(message.getMessage());
				message.setMessage((messageText == null || messageText.equals("")) ? "-" : messageText);
				String subjectText = commonUtils.translate(message.getSubject());
				message.setSubject((subjectText == null || subjectText.equals("")) ? "-" : subjectText);
			}
			else
			{
				message = null;
			}
			res.setRoot(message);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@GetMapping(path = "/message")
	public Object getMessages(Pagination pagination,
			@RequestParam(required = false, value = "projections") List<String> projections)
			throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			res.setSuccess(true);
			List<Message> messages = messageDAO.getMyMessages(pagination, projections);
			List<Message> omessages = new ArrayList<Message>();
			for (Message message : messages)
			{
				String messageText = commonUtils.translate(message.getMessage());
				message.setMessage((messageText == null || messageText.equals("")) ? "-" : messageText);
				String subjectText = commonUtils.translate(message.getSubject());
				message.setSubject((subjectText == null || subjectText.equals("")) ? "-" : subjectText);
				omessages.add(message);
			}
			res.setRoot(omessages);
			res.setPagination(pagination);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@GetMapping(path = "/message/count/unread")
	public Object getCountUnreadMessages(Pagination pagination,
			@RequestParam(required = false, value = "projections") List<String> projections)
			throws WebBaseException
	{
		if (!session.isLogged())
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		else
		{
			Integer myUnreaMessagesCount;
			// archived companies always report no unread messages
			if (session.getCompany()._isArchived())
			{
				myUnreaMessagesCount = 0;
			}
			else
			{
				myUnreaMessagesCount = messageDAO.getMyUnreaMessagesCount();

			}
			Response<Integer> res = new Response();
			res.setSuccess(true);
			res.setRoot(myUnreaMessagesCount);
			res.setPagination(pagination);
			return new ResponseEntity<Response<Integer>>(res, HttpStatus.OK);
		}
	}

	@GetMapping(path = "/message/polling/interval")
	public Object getPollingIterval()
			throws WebBaseException
	{

		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			res.setSuccess(true);

			Integer pollingInterval = null;
			pollingInterval = commonUtils.getPropertyValueAsInteger("account", "messages-polling-interval");
			if (pollingInterval == null)
			{
				pollingInterval = commonUtils.getPropertyValueAsInteger("global", "veldeza-default-messages-polling-interval");
			}
			res.setRoot(pollingInterval);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@PostMapping(path = "/message/read", headers = { "Accept=application/json" })
	public Object getSetMessagesRead(@RequestBody JsonNode data) throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			JsonNode jids = data.get("ids");
			JsonNode jread = data.get("read");
			if (jids != null && jread != null)
			{
				List<String> ids = new ArrayList<String>();
				for (JsonNode id : jids)
				{
					ids.add(id.asText());
				}
				messageDAO.setMessagesRead(ids, jread.asBoolean());
			}
			res.setSuccess(true);
			res.setPagination(null);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@DeleteMapping(path = "/message")
	public Object deleteMessages(@RequestBody JsonNode data) throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			JsonNode jids = data.get("ids");
			if (jids != null)
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				try
				{
					Date expirationDate = formatter.parse("1900-01-01");
					IAccount me = session.getAccount();
					for (JsonNode id : jids)
					{
						Message message = messageDAO.getMessage(id.asLong());
						if (message == null || message.getAccount() == null
								|| (message.getAccount() != 0 && !message.getAccount().equals(me.getId())))
						{
							continue;
						}
						message.setExpiration_date(expirationDate);
						messageDAO.update(id.asLong(), message);
					}
					res.setSuccess(true);
				}
				catch (ParseException e)
				{
					logger.error("error deleteMessages", e);
				}
			}
			res.setPagination(null);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@DeleteMapping(path = "/messages", headers = { "Accept=application/json" })
	public Object deleteMessages(@RequestBody Pagination pagination) throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try
			{
				Date expirationDate = formatter.parse("1900-01-01");
				messageDAO.updateAllMyMessages(pagination, expirationDate);
				res.setSuccess(true);
			}
			catch (ParseException e)
			{
				logger.error("error deleteMessages", e);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}

	@GetMapping(path = "/messageshops")
	public Object getMessageShops(Pagination pagination,
			@RequestParam(required = false, value = "projections") List<String> projections)
			throws WebBaseException
	{
		@SuppressWarnings("rawtypes")
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged())
		{
			res.setSuccess(true);
			List<Shop> shops = messageDAO.getMessageShops();
			Shop shopAll = new Shop();
			String all = commonUtils.translate("All", "sr_company_ws.message", (HashMap) null, "All");
			shopAll.setId(0L);
			shopAll.setName(all);
			shops.add(0, shopAll);
			res.setRoot(shops);
			res.setPagination(pagination);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		}
		else
		{
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
}
