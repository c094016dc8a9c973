// Stand-in for the mail server the app sends through (smtp.gmail.com:587): a minimal SMTP
// server on 127.0.0.1:587 that accepts any login and keeps each mail in StandIns.mails. Like a
// real server it refuses recipients at a domain that cannot exist (".invalid").
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Accepts connections on a daemon thread and runs each SMTP session on its own daemon thread,
 * which holds that connection's login, sender and recipients until DATA stores a Mail and clears
 * sender and recipients for the next message.
 */
class Smtp {

	static void start() throws IOException {
		final ServerSocket server = new ServerSocket(587, 50, InetAddress.getByName("127.0.0.1"));
		daemon("standin-smtp", () -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					daemon("standin-smtp-session", () -> session(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static void daemon(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void session(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String user = null;
			String from = null;
			List<String> to = new ArrayList<>();
			reply(out, "220 localhost ESMTP stand-in");
			String line;
			while ((line = in.readLine()) != null) {
				String verb = line.split(" ", 2)[0].toUpperCase();
				String argument = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
				switch (verb) {
					case "EHLO":
						// No STARTTLS is offered, so the session stays plaintext, unlike
						// smtp.gmail.com on port 587, which requires STARTTLS before AUTH.
						reply(out, "250-localhost\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
						break;
					case "HELO":
						reply(out, "250 localhost");
						break;
					case "AUTH":
						if (!argument.toUpperCase().matches("(PLAIN|LOGIN)( .*)?")) {
							reply(out, "504 Unrecognized authentication type");
							break;
						}
						user = auth(argument, in, out);
						if (user == null)
							return;
						reply(out, "235 2.7.0 Authentication successful");
						break;
					case "MAIL":
						// MAIL is accepted before or without AUTH here, whereas smtp.gmail.com
						// refuses to take mail from an unauthenticated client.
						from = address(argument);
						to.clear();
						reply(out, "250 OK");
						break;
					case "RCPT":
						if (from == null) {
							reply(out, "503 MAIL first");
							break;
						}
						if (address(argument).endsWith(".invalid")) {
							reply(out, "550 5.1.2 Bad destination mailbox address");
							break;
						}
						to.add(address(argument));
						reply(out, "250 OK");
						break;
					case "DATA":
						if (to.isEmpty()) {
							reply(out, "503 RCPT first");
							break;
						}
						reply(out, "354 End data with <CR><LF>.<CR><LF>");
						StringBuilder data = new StringBuilder();
						while ((line = in.readLine()) != null && !line.equals("."))
							data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
						if (line == null)
							return;
						StandIns.mails.add(new StandIns.Mail(user, from, to, data.toString()));
						from = null;
						to.clear();
						reply(out, "250 OK queued");
						break;
					case "RSET":
						from = null;
						to.clear();
						reply(out, "250 OK");
						break;
					case "NOOP":
						reply(out, "250 OK");
						break;
					case "QUIT":
						reply(out, "221 Bye");
						return;
					default:
						reply(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Runs AUTH PLAIN or AUTH LOGIN and returns the user name; null if the client went away. */
	private static String auth(String argument, BufferedReader in, Writer out) throws IOException {
		String[] parts = argument.split(" ", 2);
		String mechanism = parts[0].toUpperCase();
		String initial = parts.length > 1 ? parts[1].trim() : null;
		if (mechanism.equals("PLAIN")) {
			if (initial == null) {
				reply(out, "334 ");
				initial = in.readLine();
			}
			if (initial == null)
				return null;
			// authzid NUL authcid NUL password
			String[] fields = decode(initial).split("\0", -1);
			return fields.length > 1 ? fields[1] : fields[0];
		}
		// LOGIN
		String user = initial;
		if (user == null) {
			reply(out, "334 VXNlcm5hbWU6");
			user = in.readLine();
		}
		reply(out, "334 UGFzc3dvcmQ6");
		if (user == null || in.readLine() == null)
			return null;
		return decode(user);
	}

	private static String decode(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}

	/** "FROM:<a@b>" or "TO:<a@b> SIZE=1" -> "a@b" */
	private static String address(String argument) {
		int open = argument.indexOf('<');
		int close = argument.indexOf('>', open + 1);
		if (open >= 0 && close > open)
			return argument.substring(open + 1, close);
		int colon = argument.indexOf(':');
		return argument.substring(colon + 1).trim().split(" ")[0];
	}

	private static void reply(Writer out, String text) throws IOException {
		out.write(text + "\r\n");
		out.flush();
	}
}
