/*
 * STAND-IN: replaces, on this machine, the outside services that the web service (002_veldeza) calls
 * (README "stubs/"). Written from the callers only; it answers just the calls they make:
 * - mail: a real SMTP server (GreenMail) that keeps and prints every mail it receives;
 * - /hubspot/: the contact calls of HubspotApi, keeping (and printing) the contacts it is sent;
 * - /recaptcha/: siteverify, which refuses an empty token and accepts any other;
 * - /stripe/ and /paypal/: the billing calls of StripeGateway and PayPalGateway, answered as for an
 *   account that has not paid: a Stripe checkout is never completed, so no payment method is saved
 *   and a charge finds none; a PayPal payment or billing agreement is never approved, so its execution
 *   is refused.
 * Ports: system properties standins.http.port (9090) and standins.smtp.port (3025).
 */
package com.veldeza.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStandIns {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final GreenMail mail;
	private final HttpServer http;
	private final AtomicLong ids = new AtomicLong(1000);
	/** Hubspot contacts by e-mail, and their e-mail by id. */
	private final Map<String, ObjectNode> contacts = new ConcurrentHashMap<>();
	private final Map<String, String> contactEmails = new ConcurrentHashMap<>();
	/** Stripe and PayPal objects by id. */
	private final Map<String, ObjectNode> objects = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		ServiceStandIns standIns = new ServiceStandIns(Integer.getInteger("standins.http.port", 9090),
				Integer.getInteger("standins.smtp.port", 3025));
		System.out.println("stand-ins: http://127.0.0.1:" + standIns.httpPort() + "/ (hubspot, recaptcha, stripe, paypal), SMTP 127.0.0.1:"
				+ standIns.smtpPort());
		// the mails come grouped by mailbox, so a new one may land anywhere in the list; a mail to
		// several recipients is kept once per recipient: printed once
		Set<String> printed = new HashSet<>();
		for (;; Thread.sleep(500)) {
			for (MimeMessage received : standIns.mails()) {
				if (printed.add(received.getMessageID())) {
					System.out.println(describe(received));
				}
			}
		}
	}

	/** Starts both servers on 127.0.0.1; port 0 takes a free port. */
	public ServiceStandIns(int httpPort, int smtpPort) throws IOException {
		ServerSetup smtp = new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		mail = new GreenMail(smtpPort == 0 ? smtp.dynamicPort() : smtp);
		mail.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/hubspot/", exchange -> answer(exchange, this::hubspot));
		http.createContext("/recaptcha/", exchange -> answer(exchange, this::recaptcha));
		http.createContext("/stripe/", exchange -> answer(exchange, this::stripe));
		http.createContext("/paypal/", exchange -> answer(exchange, this::paypal));
		// from a daemon thread, whose daemon status the dispatcher thread inherits: a test's JVM ends
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int smtpPort() {
		return mail.getSmtp().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + httpPort();
	}

	public MimeMessage[] mails() {
		return mail.getReceivedMessages();
	}

	/** Recipient, subject and text of a received mail. */
	public static String describe(MimeMessage message) {
		try {
			return "---- mail to " + String.join(", ", message.getHeader("To")) + ": " + message.getSubject() + "\n" + text(message) + "\n----";
		} catch (Exception e) {
			return "---- unreadable mail: " + e;
		}
	}

	private static String text(Part part) throws Exception {
		if (part.getContent() instanceof Multipart multipart) {
			// the first part with text: the plain text of an alternative
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = text(multipart.getBodyPart(i));
				if (!text.isEmpty()) {
					return text;
				}
			}
			return "";
		}
		return part.isMimeType("text/*") ? part.getContent().toString() : "";
	}

	/** An answer: status and JSON body (null for none). */
	private record Answer(int status, Object body) {
	}

	private interface Handler {
		Answer handle(String method, String path, String body, Map<String, String> params, HttpExchange exchange) throws Exception;
	}

	private void answer(HttpExchange exchange, Handler handler) throws IOException {
		Answer answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = form(query == null ? "" : query);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(form(body));
			}
			String path = exchange.getRequestURI().getPath().replaceFirst("^/[^/]+", "");
			answer = handler.handle(exchange.getRequestMethod(), path, body, params, exchange);
		} catch (Exception e) {
			answer = new Answer(500, JSON.createObjectNode().put("message", "stand-in error: " + e));
		}
		byte[] bytes = answer.body() == null ? new byte[0] : (answer.body() instanceof String s ? s : JSON.writeValueAsString(answer.body())).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", answer.body() instanceof String ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : encoded.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static ObjectNode message(String key, String text) {
		return JSON.createObjectNode().put(key, text);
	}

	// ---- reCAPTCHA

	private Answer recaptcha(String method, String path, String body, Map<String, String> params, HttpExchange exchange) {
		if (path.equals("/api/siteverify") && method.equals("POST")) {
			ObjectNode res = JSON.createObjectNode();
			String token = params.getOrDefault("response", "");
			// Any non-empty token succeeds and the secret parameter is never read, unlike
			// reCAPTCHA, which verifies the token against the secret and answers false with
			// missing-input-secret when no secret is sent.
			res.put("success", !token.isEmpty());
			if (token.isEmpty()) {
				res.putArray("error-codes").add("missing-input-response");
			}
			return new Answer(200, res);
		}
		return new Answer(404, message("message", "not found"));
	}

	// ---- Hubspot

	private Answer hubspot(String method, String path, String body, Map<String, String> params, HttpExchange exchange) throws Exception {
		Matcher m;
		// No Authorization header is checked on any HubSpot path, unlike HubSpot, which answers
		// 401 without a valid token.
		if (path.equals("/crm/v3/objects/contacts") && method.equals("POST")) {
			JsonNode properties = JSON.readTree(body).path("properties");
			String email = properties.path("email").asText().toLowerCase();
			ObjectNode old = contacts.get(email);
			if (old != null) {
				return new Answer(409, message("message", "Contact already exists. Existing ID: " + old.get("id").asText()));
			}
			ObjectNode contact = JSON.createObjectNode().put("id", String.valueOf(ids.incrementAndGet()));
			contact.putObject("properties").setAll((ObjectNode) properties);
			contact.put("createdAt", System.currentTimeMillis()).put("updatedAt", System.currentTimeMillis()).put("archived", false);
			contacts.put(email, contact);
			contactEmails.put(contact.get("id").asText(), email);
			return kept(email, 201, contact);
		}
		if ((m = match("/crm/v3/objects/contacts/(\\w+)", path)) != null && method.equals("PATCH")) {
			ObjectNode contact = contacts.get(contactEmails.getOrDefault(m.group(1), ""));
			if (contact == null) {
				return new Answer(404, message("message", "contact does not exist"));
			}
			((ObjectNode) contact.get("properties")).setAll((ObjectNode) JSON.readTree(body).path("properties"));
			contact.put("updatedAt", System.currentTimeMillis());
			return kept(contactEmails.get(m.group(1)), 200, contact);
		}
		if ((m = match("/contacts/v1/contact/email/(.+)/profile", path)) != null && method.equals("GET")) {
			ObjectNode contact = contacts.get(m.group(1).toLowerCase());
			if (contact == null) {
				return new Answer(404, message("message", "contact does not exist"));
			}
			// the v1 shape: vid, and each property as {value}
			ObjectNode profile = JSON.createObjectNode().put("vid", Long.parseLong(contact.get("id").asText()));
			ObjectNode properties = profile.putObject("properties");
			contact.get("properties").fields().forEachRemaining(p -> properties.putObject(p.getKey()).set("value", p.getValue()));
			return new Answer(200, profile);
		}
		if ((m = match("/contacts/v1/contact/vid/(\\w+)/profile", path)) != null && method.equals("POST")) {
			ObjectNode contact = contacts.get(contactEmails.getOrDefault(m.group(1), ""));
			if (contact == null) {
				return new Answer(404, message("message", "contact does not exist"));
			}
			for (JsonNode p : JSON.readTree(body).path("properties")) {
				((ObjectNode) contact.get("properties")).set(p.path("property").asText(), p.get("value"));
			}
			kept(contactEmails.get(m.group(1)), 204, contact);
			return new Answer(204, null);
		}
		if ((m = match("/crm-associations/v1/associations/(\\w+)/HUBSPOT_DEFINED/4", path)) != null && method.equals("GET")) {
			// no deals are kept here
			ObjectNode res = JSON.createObjectNode();
			res.putArray("results");
			return new Answer(contactEmails.containsKey(m.group(1)) ? 200 : 404, res);
		}
		return new Answer(404, message("message", "resource not found"));
	}

	private static Answer kept(String email, int status, ObjectNode contact) {
		System.out.println("---- hubspot contact " + email + ": " + contact.get("properties"));
		return new Answer(status, contact);
	}

	// ---- Stripe (form-encoded requests, JSON objects with their "object" type)

	private ObjectNode stripeObject(String prefix, String type, Map<String, String> params, String... fields) {
		ObjectNode o = JSON.createObjectNode().put("id", prefix + ids.incrementAndGet()).put("object", type)
				.put("livemode", false).put("created", System.currentTimeMillis() / 1000);
		for (String field : fields) {
			o.put(field, params.get(field));
		}
		objects.put(o.get("id").asText(), o);
		return o;
	}

	private static Answer stripeMissing(String what, String id) {
		ObjectNode error = JSON.createObjectNode();
		error.putObject("error").put("type", "invalid_request_error").put("code", "resource_missing")
				.put("message", "No such " + what + ": '" + id + "'");
		return new Answer(404, error);
	}

	private static ArrayNode list(ObjectNode res, String url) {
		res.put("object", "list").put("has_more", false).put("url", url);
		return res.putArray("data");
	}

	private Answer stripe(String method, String path, String body, Map<String, String> params, HttpExchange exchange) {
		Matcher m;
		// No API key is needed on any Stripe path, unlike Stripe, which answers 401 when the key
		// is missing or wrong.
		if (path.equals("/v1/customers") && method.equals("POST")) {
			return new Answer(200, stripeObject("cus_", "customer", params, "email", "name", "phone", "description"));
		}
		if (path.equals("/v1/customers") && method.equals("GET")) {
			ObjectNode res = JSON.createObjectNode();
			ArrayNode data = list(res, "/v1/customers");
			// The email filter ignores case and every match comes back in one page with has_more
			// false, whereas Stripe's email filter is case-sensitive and a page holds 10 objects
			// by default.
			objects.values().stream().filter(o -> o.get("object").asText().equals("customer")
					&& (!params.containsKey("email") || params.get("email").equalsIgnoreCase(o.path("email").asText()))).forEach(data::add);
			return new Answer(200, res);
		}
		if ((m = match("/v1/(customers|checkout/sessions|setup_intents|payment_intents|payment_methods)/(\\w+)", path)) != null) {
			ObjectNode o = objects.get(m.group(2));
			if (o == null) {
				return stripeMissing(m.group(1).replace("_", " ").replaceAll("s$", ""), m.group(2));
			}
			if (method.equals("POST") && m.group(1).equals("customers")) {
				// Form keys are stored verbatim, so a bracketed key such as metadata[x] becomes a
				// literal field name, whereas Stripe nests it into a metadata object.
				params.forEach(o::put);
			}
			return new Answer(200, o);
		}
		if (path.equals("/v1/setup_intents") && method.equals("POST")) {
			return new Answer(200, setupIntent(params.get("customer"), params.get("payment_method_types[0]")));
		}
		if (path.equals("/v1/checkout/sessions") && method.equals("POST")) {
			// the buyer never completes the page, so its setup intent never gets a payment method
			ObjectNode session = stripeObject("cs_test_", "checkout.session", params, "mode", "customer", "success_url", "cancel_url");
			session.put("status", "open").put("url", url() + "/stripe/checkout/" + session.get("id").asText())
					.put("setup_intent", setupIntent(params.get("customer"), params.get("payment_method_types[0]")).get("id").asText());
			return new Answer(200, session);
		}
		if (path.equals("/v1/payment_methods") && method.equals("GET")) {
			ObjectNode res = JSON.createObjectNode();
			// The list is always empty, even for a customer created here, whereas Stripe lists the
			// payment methods attached to the customer.
			list(res, "/v1/payment_methods");
			return new Answer(200, res);
		}
		if ((m = match("/v1/payment_methods/(\\w+)/detach", path)) != null && method.equals("POST")) {
			return stripeMissing("PaymentMethod", m.group(1));
		}
		if (path.equals("/v1/payment_intents") && method.equals("POST")) {
			// no checkout is completed here, so no payment method is saved and a charge finds none
			return new Answer(400, stripeMissing("PaymentMethod", params.getOrDefault("payment_method", "")).body());
		}
		ObjectNode error = JSON.createObjectNode();
		error.putObject("error").put("type", "invalid_request_error").put("message", "Unrecognized request URL (" + method + ": " + path + ")");
		return new Answer(404, error);
	}

	private ObjectNode setupIntent(String customer, String paymentMethodType) {
		ObjectNode intent = stripeObject("seti_", "setup_intent", Map.of(), "payment_method");
		intent.put("customer", customer).put("status", "requires_payment_method")
				.put("client_secret", intent.get("id").asText() + "_secret_" + UUID.randomUUID().toString().replace("-", ""));
		intent.putArray("payment_method_types").add(paymentMethodType);
		return intent;
	}

	// ---- PayPal (JSON requests after an OAuth client-credentials token)

	private static Answer paypalError(int status, String name, String text) {
		return new Answer(status, JSON.createObjectNode().put("name", name).put("message", text).put("debug_id", UUID.randomUUID().toString()));
	}

	private Answer paypal(String method, String path, String body, Map<String, String> params, HttpExchange exchange) throws Exception {
		Matcher m;
		if (path.equals("/v1/oauth2/token") && method.equals("POST")) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String client = auth == null || !auth.startsWith("Basic ") ? ""
					: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			// Any client id and secret pass as long as both are non-empty, whereas PayPal checks
			// them against the account and answers invalid_client otherwise.
			if (client.startsWith(":") || !client.contains(":") || client.endsWith(":")) {
				return new Answer(401, JSON.createObjectNode().put("error", "invalid_client").put("error_description", "Client Authentication failed"));
			}
			return new Answer(200, JSON.createObjectNode().put("access_token", "A21" + UUID.randomUUID().toString().replace("-", ""))
					.put("token_type", "Bearer").put("expires_in", 32400).put("scope", "https://uri.paypal.com/services/payments/payment"));
		}
		// Any bearer token that starts with A21 passes, whether or not it was issued here or has
		// expired, whereas PayPal checks the token itself.
		if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer A21")) {
			return paypalError(401, "AUTHENTICATION_FAILURE", "Authentication failed due to invalid authentication credentials or a missing Authorization header.");
		}
		if (path.equals("/v1/payments/payment") && method.equals("POST")) {
			// The body is kept as sent, with no check of intent, payer or transactions, whereas
			// PayPal refuses an incomplete payment with VALIDATION_ERROR.
			ObjectNode payment = (ObjectNode) JSON.readTree(body);
			String id = "PAYID-" + ids.incrementAndGet();
			payment.put("id", id).put("state", "created").put("create_time", Instant.now().toString().replaceFirst("\\.\\d+Z$", "Z"));
			ArrayNode links = payment.putArray("links");
			links.addObject().put("href", url() + "/paypal/checkoutnow?token=EC-" + id).put("rel", "approval_url").put("method", "REDIRECT");
			links.addObject().put("href", url() + "/paypal/v1/payments/payment/" + id + "/execute").put("rel", "execute").put("method", "POST");
			objects.put(id, payment);
			return new Answer(201, payment);
		}
		if ((m = match("/v1/payments/(?:payment|billing-agreements)/([\\w-]+)/(?:agreement-)?execute", path)) != null && method.equals("POST")
				&& objects.containsKey(m.group(1))) {
			// a payment by its id, an agreement by its token: the payer never approves here
			return paypalError(400, "PAYMENT_NOT_APPROVED_FOR_EXECUTION", "Payer has not approved payment");
		}
		if (path.equals("/v1/payments/billing-plans") && method.equals("GET")) {
			// one page holds every plan
			ObjectNode res = JSON.createObjectNode();
			ArrayNode plans = res.putArray("plans");
			objects.values().stream().filter(o -> o.path("id").asText().startsWith("P-")).forEach(plans::add);
			res.put("total_items", String.valueOf(plans.size())).put("total_pages", "1");
			return new Answer(200, res);
		}
		if (path.equals("/v1/payments/billing-plans") && method.equals("POST")) {
			ObjectNode plan = (ObjectNode) JSON.readTree(body);
			plan.put("id", "P-" + ids.incrementAndGet()).put("state", "CREATED")
					.put("create_time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()));
			objects.put(plan.get("id").asText(), plan);
			return new Answer(201, plan);
		}
		if ((m = match("/v1/payments/billing-plans/(P-\\d+)", path)) != null && method.equals("GET") && objects.containsKey(m.group(1))) {
			return new Answer(200, objects.get(m.group(1)));
		}
		if ((m = match("/v1/payments/billing-plans/(P-\\d+)", path)) != null && method.equals("PATCH") && objects.containsKey(m.group(1))) {
			// the code replaces the root ("/"): each value holds the fields that change, e.g. the state
			for (JsonNode patch : JSON.readTree(body)) {
				objects.get(m.group(1)).setAll((ObjectNode) patch.get("value"));
			}
			return new Answer(200, null);
		}
		if (path.equals("/v1/payments/billing-agreements") && method.equals("POST")) {
			ObjectNode agreement = (ObjectNode) JSON.readTree(body);
			ObjectNode plan = objects.get(agreement.path("plan").path("id").asText());
			if (plan == null || !plan.path("state").asText().equals("ACTIVE")) {
				return paypalError(400, "VALIDATION_ERROR", "The plan " + agreement.path("plan").path("id") + " is not active.");
			}
			// the token goes with the approval URL, where the payer never approves
			String token = "EC-" + ids.incrementAndGet();
			agreement.putArray("links").addObject().put("href", url() + "/paypal/checkoutnow?token=" + token).put("rel", "approval_url").put("method", "REDIRECT");
			objects.put(token, agreement);
			return new Answer(201, agreement);
		}
		return paypalError(404, "INVALID_RESOURCE_ID", "Requested resource ID was not found.");
	}
}
