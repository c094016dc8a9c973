// Stand-in for the app's outside servers: the shop back-end (pos-server.example), the merchant
// info service (info.ebarimt.mn) and the mail server (smtp.gmail.com), all on 127.0.0.1 (see
// stubs/hosts). Serves stubs/server/seed.json and keeps what the app sends, for tests to read.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StandIns {

	/** Bills issued by requestQRCode: billId -> the request's billgroup JSON, in issue order. */
	public static final Map<String, JsonObject> bills = Collections.synchronizedMap(new LinkedHashMap<>());
	/** The answer sent for each issued bill: billId -> answer JSON. */
	public static final Map<String, JsonObject> answers = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Bill ids cancelled through returnBill. */
	public static final Set<String> cancelled = Collections.synchronizedSet(new LinkedHashSet<>());
	/** Uploaded talons by TCDDTD (a talon sent again replaces the earlier one). */
	public static final Map<String, JsonObject> talons = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Number of upload requests received. */
	public static final AtomicInteger uploads = new AtomicInteger();
	/** Mails received by the SMTP server. */
	public static final List<Mail> mails = new CopyOnWriteArrayList<>();

	/** Test hook: while > 0, the next requestQRCode is refused and this is decremented. */
	public static volatile int refuseBills;
	/** Test hook: when true, requestQRCode closes the connection without an answer. */
	public static volatile boolean dropBills;
	/** Test hook: when not null, requestQRCode answers this text in place of a bill. */
	public static volatile String billReply;
	/** Test hook: when true, uploads answer an error text instead of OK. */
	public static volatile boolean failUploads;
	/** Test hook: when true, the cashiers feed answers a text that is not JSON. */
	public static volatile boolean failCashiers;
	/** Test hook: settings served in place of the seed's values (design -> config_value); bills are checked by them too. */
	public static final Map<String, String> settings = new ConcurrentHashMap<>();

	/** One received mail: envelope sender, recipients, the raw message text, and the login used. */
	public static class Mail {
		public final String user;
		public final String from;
		public final List<String> to;
		public final String data;

		Mail(String user, String from, List<String> to, String data) {
			this.user = user;
			this.from = from;
			this.to = Collections.unmodifiableList(new ArrayList<>(to));
			this.data = data;
		}
	}

	static JsonObject seed;
	private static boolean started;

	/** Starts the HTTPS server on 127.0.0.1:443 and SMTP on 127.0.0.1:587; a taken port counts as up. */
	public static synchronized void start() {
		if (started)
			return;
		seed = readSeed();
		try {
			BackEnd.start(seed);
		} catch (BindException e) {
			// already up (another class loader or process)
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("HTTPS stand-in: " + e, e);
		}
		try {
			Smtp.start();
		} catch (BindException e) {
			// already up
		} catch (IOException e) {
			throw new IllegalStateException("SMTP stand-in: " + e, e);
		}
		started = true;
	}

	private static JsonObject readSeed() {
		Path path = Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"));
		try {
			if (!Files.exists(path)) {
				// target/test-classes -> project root
				Path classes = Paths.get(StandIns.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				path = classes.getParent().getParent().resolve("stubs/server/seed.json");
			}
			return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read seed " + path + ": " + e, e);
		}
	}
}
