// Stand-in for the shop back-end at pos-server.example (data/getJSON/ feeds, requestQRCode/,
// pos/upload/1/, returnBill/, the logo) and the merchant info service at
// info.ebarimt.mn/rest/merchant/info, both over HTTPS on 127.0.0.1:443 with the self-signed key
// that the pom makes (keytool) and the test JVM trusts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class BackEnd {

	private static final String[] FEEDS = {"cashiers", "settings", "products", "barcodes", "locations", "paymenttypes"};

	private final JsonObject seed;
	private final Set<String> keys = new HashSet<>();
	private final String logoPath;
	private int billCounter;

	private BackEnd(JsonObject seed) {
		this.seed = seed;
		for (JsonElement key : seed.getAsJsonArray("terminals"))
			keys.add(key.getAsString());
		String logo = null;
		for (JsonElement row : seed.getAsJsonArray("settings")) {
			JsonObject fields = row.getAsJsonObject().getAsJsonObject("fields");
			if (fields.get("design").getAsString().equals("Logo"))
				logo = "/" + fields.get("config_value").getAsString();
		}
		logoPath = logo;
	}

	static void start(JsonObject seed) throws IOException, GeneralSecurityException {
		final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		final BackEnd backEnd = new BackEnd(seed);
		server.createContext("/", exchange -> {
			try {
				backEnd.handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", "error: " + e);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		// The dispatcher thread takes its daemon flag from the thread that starts the server.
		final AtomicReference<RuntimeException> failure = new AtomicReference<>();
		Thread starter = new Thread(() -> {
			try {
				server.start();
			} catch (RuntimeException e) {
				failure.set(e);
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure.get() != null)
			throw failure.get();
	}

	/** TLS with the key in the store the test JVM trusts (javax.net.ssl.trustStore, set in the pom). */
	private static SSLContext tls() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

		if (path.equals("/rest/merchant/info")) {
			send(exchange, 200, "application/json", merchant(query.get("regno")).toString());
			return;
		}
		if (path.equals(logoPath)) {
			send(exchange, 200, "image/png", logo());
			return;
		}
		boolean backEndPath = path.equals("/data/getJSON/") || path.equals("/requestQRCode/")
				|| path.equals("/pos/upload/1/") || path.equals("/returnBill/");
		if (!backEndPath) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		if (!keys.contains(query.get("key"))) {
			send(exchange, 403, "text/plain", "unknown key");
			return;
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		switch (path) {
			case "/data/getJSON/":
				feed(exchange, query.get("type"));
				break;
			case "/requestQRCode/":
				if (StandIns.dropBills)
					return;
				if (StandIns.billReply != null) {
					send(exchange, 200, "text/html", StandIns.billReply);
					break;
				}
				send(exchange, 200, "application/json", requestQRCode(new String(body, StandardCharsets.UTF_8)).toString());
				break;
			case "/pos/upload/1/":
				StandIns.uploads.incrementAndGet();
				send(exchange, 200, "text/plain", upload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
				break;
			default:
				send(exchange, 200, "application/json", returnBill(parseForm(new String(body, StandardCharsets.UTF_8))).toString());
		}
	}

	private void feed(HttpExchange exchange, String type) throws Exception {
		if ("terminal".equals(type)) {
			// licence side: never granted by the stand-in
			send(exchange, 403, "text/plain", "terminal licence refused");
			return;
		}
		if ("cashiers".equals(type) && StandIns.failCashiers) {
			send(exchange, 200, "text/html", "<html>error</html>");
			return;
		}
		boolean known = false;
		for (String feed : FEEDS)
			known |= feed.equals(type);
		if (!known) {
			send(exchange, 404, "text/plain", "unknown type");
			return;
		}
		JsonArray rows = seed.getAsJsonArray(type).deepCopy();
		if (type.equals("settings")) {
			for (JsonElement row : rows) {
				JsonObject fields = row.getAsJsonObject().getAsJsonObject("fields");
				fields.addProperty("config_value", setting(fields.get("design").getAsString()));
			}
		}
		if (type.equals("cashiers")) {
			for (JsonElement row : rows) {
				JsonObject fields = row.getAsJsonObject().getAsJsonObject("fields");
				fields.addProperty("password", md5(fields.get("password").getAsString()));
			}
		}
		send(exchange, 200, "application/json", rows.toString());
	}

	/** The shop's setting of that design: the test hook's value, else the seed's; null if there is none. */
	private String setting(String design) {
		if (StandIns.settings.containsKey(design))
			return StandIns.settings.get(design);
		for (JsonElement row : seed.getAsJsonArray("settings")) {
			JsonObject fields = row.getAsJsonObject().getAsJsonObject("fields");
			if (fields.get("design").getAsString().equals(design))
				return fields.get("config_value").getAsString();
		}
		return null;
	}

	/** The app's password form: lowercase hex of the MD5 digest, leading zeros dropped. */
	static String md5(String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
		return new BigInteger(1, digest).toString(16);
	}

	private JsonObject requestQRCode(String body) {
		if (StandIns.refuseBills > 0) {
			StandIns.refuseBills--;
			return refusal("bill refused");
		}
		String billgroup = parseForm(body).get("billgroup");
		if (billgroup == null)
			return refusal("no billgroup");
		JsonObject bill;
		try {
			bill = JsonParser.parseString(billgroup).getAsJsonObject();
		} catch (Exception e) {
			return refusal("billgroup is not JSON");
		}
		for (String name : new String[]{"amount", "vat", "cityTax", "posNo", "billType", "districtCode", "branchNo"}) {
			if (!bill.has(name) || bill.get(name).isJsonNull())
				return refusal(name + " missing");
		}
		if (!bill.has("stocks") || !bill.get("stocks").isJsonArray() || bill.getAsJsonArray("stocks").size() == 0)
			return refusal("no stocks");
		String billType = bill.get("billType").getAsString();
		if (!billType.equals("1") && !billType.equals("3"))
			return refusal("billType must be 1 or 3");
		if (billType.equals("3") && (!bill.has("customerNo") || bill.get("customerNo").getAsString().isEmpty()))
			return refusal("customerNo missing");
		double total = 0, vat = 0, cityTax = 0, amount;
		try {
			for (JsonElement element : bill.getAsJsonArray("stocks")) {
				JsonObject stock = element.getAsJsonObject();
				total += Double.parseDouble(stock.get("totalAmount").getAsString());
				vat += Double.parseDouble(stock.get("vat").getAsString());
				cityTax += Double.parseDouble(stock.get("cityTax").getAsString());
			}
			amount = Double.parseDouble(bill.get("amount").getAsString());
		} catch (Exception e) {
			return refusal("bad number in bill");
		}
		// Prices hold the taxes the shop's settings mark as included; the others are added on top.
		double onTop = ("N".equals(setting("isIncludedVAT")) ? vat : 0) + ("N".equals(setting("isIncludedCityTax")) ? cityTax : 0);
		if (Math.abs(amount - total - onTop) > 0.01 * bill.getAsJsonArray("stocks").size())
			return refusal("amount differs from the stocks and taxes");

		Date now = new Date();
		int counter;
		synchronized (this) {
			counter = ++billCounter;
		}
		String posNo = bill.get("posNo").getAsString().replaceAll("\\D", "");
		posNo = String.format("%06d", posNo.isEmpty() ? 0 : Long.parseLong(posNo) % 1000000);
		String billId = posNo + new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%019d", counter);
		long cents = Math.round(amount * 100);
		String lottery = "";
		if (billType.equals("1")) {
			long mix = Math.floorMod((billId + cents).hashCode() * 31L + counter, 26L * 26 * 100000000L);
			lottery = "" + (char) ('A' + mix % 26) + (char) ('A' + mix / 26 % 26) + " " + String.format("%08d", mix / 676);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		answer.addProperty("billId", billId);
		answer.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		answer.addProperty("amount", bill.get("amount").getAsString());
		answer.addProperty("vat", String.format(Locale.ROOT, "%.2f", vat));
		answer.addProperty("cityTax", String.format(Locale.ROOT, "%.2f", cityTax));
		answer.addProperty("internalCode", "IC" + billId);
		answer.addProperty("lottery", lottery);
		answer.addProperty("qrData", billId + String.format("%012d", cents) + posNo.substring(2));
		StandIns.bills.put(billId, bill);
		StandIns.answers.put(billId, answer);
		return answer;
	}

	private String upload(String contentType, byte[] body) {
		if (StandIns.failUploads)
			return "ERROR: upload refused";
		String file = multipartFile(contentType, body);
		if (file == null)
			return "ERROR: no file part";
		JsonArray array;
		try {
			array = JsonParser.parseString(file).getAsJsonArray();
		} catch (Exception e) {
			return "ERROR: file is not a JSON array";
		}
		Map<String, JsonObject> received = new HashMap<>();
		for (JsonElement element : array) {
			if (!element.isJsonObject() || !element.getAsJsonObject().has("TCDDTD"))
				return "ERROR: talon without TCDDTD";
			received.put(element.getAsJsonObject().get("TCDDTD").getAsString(), element.getAsJsonObject());
		}
		StandIns.talons.putAll(received);
		return "OK";
	}

	/** The content of the multipart part named "file", read as UTF-8; null if there is none. */
	private static String multipartFile(String contentType, byte[] body) {
		if (contentType == null || !contentType.startsWith("multipart/form-data"))
			return null;
		int at = contentType.indexOf("boundary=");
		if (at < 0)
			return null;
		String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			String headers = part.substring(0, headersEnd);
			if (!headers.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*"))
				continue;
			String content = part.substring(headersEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private JsonObject returnBill(Map<String, String> form) {
		String billId = form.get("billID");
		if (billId == null || !StandIns.bills.containsKey(billId))
			return refusal("unknown bill");
		if (!StandIns.cancelled.add(billId))
			return refusal("bill already cancelled");
		JsonObject answer = new JsonObject();
		answer.addProperty("success", true);
		return answer;
	}

	private JsonObject merchant(String regno) {
		JsonObject answer = new JsonObject();
		for (JsonElement element : seed.getAsJsonArray("merchants")) {
			JsonObject merchant = element.getAsJsonObject();
			if (regno != null && !regno.isEmpty() && merchant.get("regno").getAsString().equals(regno)) {
				answer.addProperty("found", true);
				answer.add("name", merchant.get("name"));
				answer.add("vatpayer", merchant.get("vatpayer"));
				answer.add("citypayer", merchant.get("citypayer"));
				answer.addProperty("receiptFound", true);
				answer.add("vatpayerRegisteredDate", merchant.get("vatpayerRegisteredDate"));
				answer.add("lastReceiptDate", merchant.get("lastReceiptDate"));
				return answer;
			}
		}
		answer.addProperty("found", false);
		answer.addProperty("name", "");
		return answer;
	}

	private static JsonObject refusal(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", false);
		answer.addProperty("message", message);
		return answer;
	}

	/** A 64x64 placeholder logo: a filled circle on white. */
	private static byte[] logo() throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 64);
		g.setColor(new Color(0, 90, 160));
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> values = new HashMap<>();
		if (text == null)
			return values;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		if (!exchange.getResponseHeaders().containsKey("Content-Type"))
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
