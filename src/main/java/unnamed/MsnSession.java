/*
 * Runs one chat session on its own thread. run() first performs a blocking login handshake over a
 * notification Connection. It then polls once a second: it drains the outbox, reads notification
 * lines into handleCommand, and services each switchboard Connection for chat traffic. sendMessage
 * reuses an open Switchboard for the contact, or requests one with XFR and parks it in
 * pendingSwitchboards until the XFR reply arrives. The state and stopRequested fields are shared
 * by the loop, logout and the OUT handler, and run() closes the connections once the loop ends.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class MsnSession implements Runnable {

	/**
	 * Becomes true only after login succeeds, and false again when the loop ends or an OUT line
	 * arrives.
	 */
	boolean connected;

	/**
	 * Filled from LST lines and keyed by email, so presence lines (FLN, ILN, NLN) and RNG
	 * invitations can find the contact; lines naming an email not in this table are ignored.
	 */
	private final Hashtable contactsByEmail = new Hashtable();
	/**
	 * Maps three-letter command names to string codes that handleCommand parses for its switch;
	 * any name not listed here is dropped.
	 */
	private final Hashtable commandCodes = new Hashtable();

	/**
	 * 0: disconnected, 1: connected, -1: login rejected, -2: login error
	 */
	byte state;

	private String email;
	private String password;

	private Connection socket;
	private Command command;

	/**
	 * Switchboards with a connection, polled by run(); entries whose connection has closed are
	 * removed there or in findSwitchboard.
	 */
	private Vector switchboards = new Vector();
	/**
	 * Groups from LSG lines, keyed by the third token, so LST can place a contact in its group.
	 */
	private final Hashtable groupsById = new Hashtable();
	private ChatModel model;
	private boolean stopRequested;
	/**
	 * Switchboards waiting for an XFR reply, in request order; each XFR reply is matched to the
	 * oldest entry.
	 */
	private Vector pendingSwitchboards = new Vector();
	/**
	 * Messages queued for sending; run() removes them from the front, so they go out in queue
	 * order.
	 */
	Vector outbox = new Vector();
	Thread worker;

	public MsnSession(ChatModel model) {
		this.model = model;
		connected = false;

		commandCodes.put("ADG", "1");
		commandCodes.put("LSG", "2");
		commandCodes.put("LST", "3");
		commandCodes.put("CHL", "4");
		commandCodes.put("FLN", "5");
		commandCodes.put("ILN", "6");
		commandCodes.put("NLN", "7");
		commandCodes.put("RNG", "8");
		commandCodes.put("USR", "9");
		commandCodes.put("VER", "10");
		commandCodes.put("XFR", "11");
		commandCodes.put("OUT", "12");
		commandCodes.put("CHG", "13");
		commandCodes.put("CVR", "14");
	}

	/**
	 * Each send is followed by a blocking readLine, and progress is reported from 10 to 100.
	 * Returns false with state -2 on any exception or a failed connect to the second server, and
	 * with state -1 when Passport returns no cookie; on success sets state 1.
	 */
	private boolean login() {
		Vector contacts = ((Client) model).contacts;
		for (int i = 0; i < contacts.size(); i++) {
			((Contact) contacts.elementAt(i)).reset();
		}
		// Empties the model's lists during login; the filled lists are handed over only at the
		// end, after success.
		model.setLists(new Vector(), new Vector());
		Progress.attach(model);

		email = ((Client) model).email;
		password = model.getPassword();

		try {
			// Connect to the initial server
			command = new Command();
			command.reset();
			socket = new Connection("messenger.hotmail.com", 1863);
			socket.connect();

			// Send VER
			command.name = "VER";
			command.addArg("MSNP11");
			command.addArg("MSNP10");
			command.addArg("CVR0");
			socket.send(command.toString());
			socket.readLine(); // VER

			Progress.setProgress(10);

			// Send CVR
			command.reset();
			command.name = "CVR";
			command
					.addArg("0x040c winnt 5.1 i386 MSNMSGR 7.0.0777 msmsgs");
			command.addArg(email);
			socket.send(command.toString());
			socket.readLine(); // CVR

			Progress.setProgress(20);

			// Send USR
			command.reset();
			command.name = "USR";
			command.addArg("TWN I");
			command.addArg(email);
			socket.send(command.toString());
			String response = socket.readLine();

			Progress.setProgress(30);

			// Takes the host between the token after NS and the next space found from index 10;
			// e.g. for "XFR 3 NS host:1863 0" the start is index 9 and the result is host:1863.
			String dispatchHost = response.substring(response.indexOf("NS") + 3, response.indexOf(" ", 10));

			// Connect to the server named in the reply
			socket.close();
			Progress.setProgress(35);
			socket = new Connection(dispatchHost);
			try {
				socket.connect();
			} catch (Exception ex) {
				state = -2;
				Log.log("msn", ex);
				return false;
			}

			Progress.setProgress(40);

			// Send VER
			command.reset();
			command.name = "VER";
			command.addArg("MSNP9");
			command.addArg("MSNP10");
			command.addArg("CVR0");
			socket.send(command.toString());
			socket.readLine(); // VER

			Progress.setProgress(45);

			// Send CVR
			command.reset();
			command.name = "CVR";
			command.addArg("0x0409 win 5.1 i386 MSNMSGR 7.0.0777 msmsgs");
			command.addArg(email);
			socket.send(command.toString());
			socket.readLine(); // CVR

			Progress.setProgress(50);

			command.reset();
			command.name = "USR";
			command.addArg("TWN I");
			command.addArg(email);
			socket.send(command.toString());
			// Drops the first 12 characters of the reply, leaving the challenge that Passport
			// answers; e.g. "USR 5 TWN S " is exactly 12 characters.
			String tStrResponse = socket.readLine().substring(12);

			Progress.setProgress(60);

			String cookie;
			Passport pb = new Passport();
			// A null answer counts as a rejected login: state -1 and the socket is closed before
			// returning.
			if ((cookie = pb.answer(email, password, tStrResponse)) == null) {
				state = -1;
				socket.close();
				return false;
			}

			Progress.setProgress(70);

			// Send USR
			command.reset();
			command.name = "USR";
			command.addArg("TWN S");
			command.addArg(cookie);
			socket.send(command.toString());
			socket.readLine();

			Progress.setProgress(80);

			// Send SYN
			command.reset();
			command.name = "SYN";
			command.addArg("2007-08-14T06:03:32.863-07:00 2006-08-16T06:03:33.177-07:00");
			socket.send(command.toString());
			String syncResponse = socket.readLine();
			// The SYN reply goes through handleCommand like any other line.
			handleCommand(syncResponse);

			Progress.setProgress(90);

			// Send CHG
			command.reset();
			command.name = "CHG";
			command.addArg("NLN");
			command.addArg("1");
			socket.send(command.toString());

			Progress.setProgress(95);

			// Wait until CHG is received.
			String line;
			while (true) {
				line = socket.readLine();
				if (null == line) {
					continue;
				}
				handleCommand(line);
				if (line.startsWith("CHG")) {
					break;
				}
			}

			Progress.setProgress(100);
			state = 1;
			stopRequested = false;

		} catch (Exception ex) {
			state = -2;
			Log.log("msn", ex);
			if (null != socket) {
				socket.close();
			}
			return false;
		}
		// Reached only on success, since every failure path returns inside the try.
		model.setLists(((Client) model).groups, ((Client) model).contacts);
		Ui.refresh();
		return true;
	}

	/**
	 * Sends OUT and asks the run loop to stop; the sockets are closed by run() after its current
	 * pass, not here. The OUT handler also calls this.
	 */
	public final void logout() {
		state = 0;
		socket.send("OUT\r\n");
		stopRequested = true;
	}

	/**
	 * True only when the first occurrence of start begins before max; used to test for a header
	 * name inside the header block, so a match that appears only in the body does not count.
	 */
	private static boolean containsBefore(String text, String start, int max) {
		int pos = text.indexOf(start);
		if (pos < 0 || pos >= max) {
			return false;
		}
		return true;
	}

	/**
	 * The byte count is the last space-separated token of the header; e.g. "MSG a b 120" reads
	 * exactly 120 bytes, which keeps the stream aligned on the next command line.
	 */
	private static String readMessageBody(Connection connection, String header) {
		int dataLength = Integer.parseInt(header.substring(header
				.lastIndexOf(' ') + 1));
		byte[] data = connection.readBytes(dataLength);
		return Format.decode(data, 0, data.length);
	}

	/**
	 * Returns the rest of the first token that starts with key, e.g. key N= on token N=a@b gives
	 * a@b, or null when no token matches.
	 */
	private static String findValue(String[] parts, String key) {
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.startsWith(key)) {
				return part.substring(key.length());
			}
		}
		return null;
	}

	/**
	 * Sequence 3 follows the USR 1 and CAL 2 that the XFR handler sends on the new connection, and
	 * the message waits in pendingMessage until that handler sends it.
	 */
	private Switchboard startSwitchboard(MsnContact contact, PrivateMessage message) {
		Switchboard sw = new Switchboard(contact);
		sw.seq = 3;
		sw.pendingMessage = message;
		command.reset();
		command.name = "XFR";
		command.addArg("SB");
		socket.send(command.toString());
		pendingSwitchboards.addElement(sw);
		return sw;
	}

	/**
	 * Looks only at the first switchboard for the contact: if its connection is missing or closed,
	 * that entry is removed and null is returned so the caller starts a new one. Also returns null
	 * when no entry matches.
	 */
	final Switchboard findSwitchboard(MsnContact contact) {
		Switchboard sw = null;
		int i = 0;
		Connection connection = null;

		for (; i < switchboards.size(); i++) {
			sw = (Switchboard) switchboards.elementAt(i);
			if (sw.contact != contact) {
				continue;
			}

			connection = sw.connection;
			if (null == connection || !connection.connected) {
				switchboards.removeElementAt(i);
				return null;
			}
			break;
		}
		if (connection == null) {
			return null;
		}

		return sw;
	}

	/**
	 * Messages without a contact are dropped; without a live switchboard the message is handed to
	 * startSwitchboard and sent later by the XFR handler.
	 */
	private void sendMessage(PrivateMessage privateMessage) {
		MsnContact contact = (MsnContact) privateMessage.getContact();
		if (null == contact) {
			return;
		}
		String text = privateMessage.body;
		Switchboard sw = findSwitchboard(contact);
		if (null == sw) {
			startSwitchboard(contact, privateMessage);
			return;
		}

		Connection connection = sw.connection;
		byte[] data = Format
				.encode("MIME-Version: 1.0\r\n"
						+ "Content-Type: text/plain; charset=UTF-8\r\n"
						+ "X-MMS-IM-Format: FN=MS%20Sans%20Serif; EF=; CO=0; CS=0; PF=0\r\n\r\n"
						+ text);
		// The length is in encoded bytes, because the receiver reads that many bytes; e.g. a
		// 100-byte payload on a new switchboard gives "MSG 3 U 100".
		String header = "MSG " + sw.seq + " U " + data.length + "\r\n";
		Log
				.debug("MSN out: " + header
						+ Format.decode(data, 0, data.length));
		try {
			// Write the header with no flushing.
			connection.output.write(Format.encode(header));
			// Write the payload and flush the buffer.
			connection.output.write(data);
			connection.output.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The sequence advances even when the write failed.
		sw.seq += 1;
	}

	/**
	 * Returns at once if login fails, leaving connected false. Each pass sleeps one second, sends
	 * all queued messages, then either handles one notification line or, when none is waiting,
	 * services every switchboard.
	 */
	public final void run() {
		if (!login()) {
			return;
		}

		connected = true;
		while (!stopRequested) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}

			try {
				while (!outbox.isEmpty()) {
					PrivateMessage privateMessage = (PrivateMessage) outbox
							.elementAt(0);
					outbox.removeElementAt(0);
					sendMessage(privateMessage);
				}
			} catch (Exception ex) {
				Log.log("err", ex);
			}
			// After logout or OUT sets state to 0, passes skip all reads until stopRequested ends
			// the loop.
			if (state != 1) {
				continue;
			}

			// Only one notification line is handled per pass, and switchboards are polled only on
			// passes with no notification data waiting.
			if (socket.hasData()) {
				handleCommand(socket.readLine());
			} else {
				for (int i = 0; i < switchboards.size(); i++) {
					if (state != 1) {
						break;
					}
					Switchboard sw = (Switchboard) switchboards.elementAt(i);
					if (sw.connection.connected) {
						try {
							while (!sw.pending.isEmpty()) {
								sw.connection.send((String) sw.pending
										.elementAt(0));
								sw.pending.removeElementAt(0);
							}
							String line;
							while (sw.connection.hasData()) {
								line = sw.connection.readLine();
								if (null == line) {
									break;
								}
								if (line.startsWith("MSG")) {
									String[] parts = Parser.split(line);
									String text = readMessageBody(sw.connection, line);
									String nick = Parser.decode(parts[2]);
									// Headers end at the first blank line; without one the whole
									// text counts as header and there is no body.
									int endOfHeader = text.indexOf("\r\n\r\n");
									if (-1 == endOfHeader) {
										endOfHeader = text.length();
									}
									boolean ok = false;
									String body = null;
									// A typing notice only marks the contact as typing and adds no
									// message; continue moves on to the next line of the same
									// switchboard.
									if (containsBefore(text, "TypingUser:", endOfHeader)) {
										model.setTyping(((Contact) sw.contact).getEmail(), true);
										continue;
									} else if (containsBefore(text,
											"Content-Type: text/x-mms-emoticon", endOfHeader)) {
										// no-op
									} else if (containsBefore(text,
											"Content-Type: text/x-msnmsgr-datacast",
											endOfHeader)) {
										ok = true;
										body = "/wakeup";
									} else if (containsBefore(text,
											"Content-Type: text/plain",
											endOfHeader)) {
										ok = true;
										// The body starts four characters past the header end,
										// after the CRLF CRLF; an empty body leaves body null, so
										// no message is added.
										if (endOfHeader + 4 < text.length()) {
											body = text.substring(endOfHeader + 4);
										}
									} else {
										ok = true;
										if (endOfHeader + 4 < text.length()) {
											body = "Unknown message\n"
													+ text.substring(endOfHeader + 4);
										}
									}
									// Emoticon messages leave ok false; otherwise a PrivateMessage
									// from the contact is added when the body has text, with the
									// nick decoded from the third token when that is non-empty.
									if (ok && !Format.isEmpty(body)) {
										ChatMessage msg = new PrivateMessage(
												((Contact) sw.contact).getEmail(), 
												model,
												Bytes2.defaultFormat(false),
												body, 
												false
										);
										if (!Format.isEmpty(nick)) {
											msg.setNick(nick);
										}
										model.addMessage(msg);
									}
								} else if (line.startsWith("BYE")) {
									// Everything after BYE, including the leading space, is used
									// as the name in the notice.
									String nick = line.substring(3);
									String body = nick
											+ " has closed the conversation window.";
									model
											.addMessage(new SystemMessage(model,
													9,
													((Contact) sw.contact).getEmail(),
													false, body));
								} else if (line.startsWith("JOI")) {
									String[] parts = Parser.split(line);
									String nick = parts[2];
									String body = nick
											+ " has joined the conversation window.";
									model.addMessage(new SystemMessage(model, 9, ((Contact) sw.contact).getEmail(), false, body));
								}
							}
						} catch (Exception ex) {
							// Any failure closes this switchboard, so the check below removes it.
							sw.connection.close();
							Log.log("x", ex);
						}
					}
					if (!sw.connection.connected) {
						switchboards.removeElementAt(i);
						// Steps back so the element that shifted into slot i is not skipped.
						i--;
					}
				}
			}
		}
		// Teardown after stopRequested: closes every switchboard and then the notification socket.
		connected = false;
		for (int i = 0; i < switchboards.size(); i++) {
			((Switchboard) switchboards.elementAt(i)).connection.close();
		}
		switchboards.removeAllElements();
		socket.close();
	}

	/**
	 * Dispatches one notification line by its first three characters; null lines, lines shorter
	 * than three characters and unknown names are ignored. MSG payloads are read and discarded so
	 * the stream stays aligned.
	 */
	private void handleCommand(final String line) {
		String commandName;
		String codeString;
		int code;

		if (line == null) {
			return;
		}

		if (line.startsWith("MSG")) {
			readMessageBody(socket, line);
			return;
		}
		commandName = line.trim();
		if (commandName.length() < 3) {
			return;
		}

		codeString = (String) commandCodes.get(commandName.substring(0, 3));
		if (codeString == null) {
			return;
		}

		code = Integer.parseInt(codeString);
		switch (code) {
		case 1: // ADG
		{
			break;
		}
		case 2: // LSG
		{
			// The decoded second token names the group and the third token is its id.
			String[] parts = Parser.split(commandName);
			ContactGroup group = (ContactGroup) model.getGroup(Parser.decode(parts[1]));
			group.name = Parser.decode(parts[1]);
			((Client) model).groups.addElement(group);
			groupsById.put(parts[2], group);
			break;
		}
		case 3: // LST
		{
			// Needs both N= and C= tokens, otherwise the line is skipped; the nick falls back to
			// the email when F= is absent.
			String[] parts = Parser.split(commandName.trim());
			String email = findValue(parts, "N=");
			String nick = Parser.decode(findValue(parts, "F="));
			if (null == nick) {
				nick = email;
			}
			String contactId;
			if ((null == email)
					|| (null == (contactId = findValue(parts, "C=")))) {
				break;
			}

			MsnContact contact = (MsnContact) model.getOrAddContact(email, nick);
			contact.friendlyName = contactId;

			String groupId;
			short state;
			int last = parts.length - 1;

			// The last part is a group id when it is long enough
			if (parts[last].length() < 10) {
				groupId = parts[parts.length - 1];
			} else {
				groupId = parts[parts.length - 2];
				contact.setGroup((Group) groupsById.get(parts[last]));
			}
			state = Short.parseShort(groupId);
			contactsByEmail.put(contact.getEmail(), contact);

			// List numbers 2, 3 and 9 make the session send ADC with AL N= and the contact's
			// email.
			switch (state) {
			case 2:
			case 3:
			case 9:
				command.reset();
				command.name = "ADC";
				StringBuffer sb = new StringBuffer("AL N=");
				sb.append(contact.getEmail());
				command.addArg(sb.toString());
				socket.send(command.toString());
				break;
			}
			model.updateContact(contact);
			break;
		}
		case 4: // CHL
		{
			// Hashes the third token joined with the key string and answers with QRY, carrying the
			// id string, a 32 length line and the hex digest; the command is built with build()
			// rather than toString().
			String[] parts = Parser.split(commandName);
			String email = parts[2];

			String url = "YOUR_PRODUCT_ID";
			String key = email + "YOUR_PRODUCT_KEY";
			Digest md;

			// Digest of the challenge and key
			md = new Digest();
			md.update(key.getBytes());
			key = md.hexDigest();

			// Send qry
			command.reset();
			command.name = "QRY";
			command.addArg(url);
			command.addArg("32\r\n" + key);
			socket.send(command.build());
			System.gc();
			break;
		}
		case 5: // FLN
		{
			// The email is everything after "FLN ", e.g. "FLN a@b" gives a@b.
			String email = commandName.substring(4);
			MsnContact contact = (MsnContact) contactsByEmail.get(email);
			if (contact != null) {
				contact.setOffline();
				Client.refreshContact(contact);
			}
			break;
		}
		case 6: // ILN
		{
			String[] parts = Parser.split(commandName);
			String status = parts[2];
			MsnContact contact = (MsnContact) contactsByEmail
					.get(parts[3]);
			if (contact != null) {
				// BSY and AWY set status 2; every other status, including IDL and NLN, sets 1.
				if (status.compareTo("BSY") == 0) {
					contact.setStatus(2);
				} else if (status.compareTo("IDL") == 0
						|| status.compareTo("NLN") == 0) {
					contact.setStatus(1);
				} else if (status.compareTo("AWY") == 0) {
					contact.setStatus(2);
				} else {
					contact
							.setStatus(1);
				}
				Client.refreshContact(contact);
			}
			break;

		}
		case 7: // NLN
		{
			String status;
			String email;
			MsnContact contact;

			if (commandName.length() < 20) {
				break;
			}
			if (commandName.substring(0, 3).compareTo("NLN") != 0) {
				break;
			}
			status = commandName.substring(4, 7);
			int j = commandName.indexOf(" ", 10);
			email = commandName.substring(8, j);
			contact = (MsnContact) contactsByEmail.get(email);
			if (contact != null) {
				if (status.compareTo("BSY") == 0) {
					contact.setStatus(2);
				} else if (status.compareTo("IDL") == 0
						|| status.compareTo("NLN") == 0) {
					contact.setStatus(1);
				} else if (status.compareTo("AWY") == 0) {
					contact.setStatus(2);
				} else {
					contact
							.setStatus(1);
				}
				Client.refreshContact(contact);
			}
			break;
		}
		case 8: // RNG
		{
			// Tokens give session id, switchboard host, auth string and the caller's email; the
			// invitation is answered only for a known contact, by connecting and sending ANS with
			// the own email, auth and session id.
			String[] parts = Parser.split(commandName);
			String sessionId = parts[1];
			String ipAddress = parts[2];
			String auth = parts[4];
			String email = parts[5];
			Command answer;
			Connection sb;
			Switchboard s;
			MsnContact contact;

			answer = new Command();
			answer.reset();
			answer.name = "ANS";
			answer.addArg(this.email);
			answer.addArg(auth);
			answer.addArg(sessionId);
			
			contact = (MsnContact) contactsByEmail.get(email);
			if (null == contact) {
				break;
			}

			sb = new Connection(ipAddress);
			sb.connect();
			sb.send(answer.toString());

			s = new Switchboard(contact);
			s.seq = 3;
			s.connection = sb;
			switchboards.addElement(s);
			break;
		}
		case 11: // XFR
		{
			// Matches the reply to the oldest pending switchboard and ignores it when none is
			// pending. It connects to the host in the fourth token, signs in with USR 1 and the
			// sixth token, invites the contact with CAL 2, then sends the waiting message after
			// reading three reply lines.
			if (pendingSwitchboards.isEmpty()) {
				break;
			}
			Switchboard sw = (Switchboard) pendingSwitchboards.elementAt(0);
			pendingSwitchboards.removeElementAt(0);
			String[] parts = Parser.split(commandName);
			StringBuffer sb;
			Connection connection = new Connection(parts[3]);
			connection.connect();
			sb = new StringBuffer("USR 1 ");
			sb.append(email);
			sb.append(" ");
			sb.append(parts[5]);
			sb.append("\r\n");
			connection.send(sb.toString());
			connection.readLine();
			sb = new StringBuffer("CAL 2 ");
			sb.append(((Contact) sw.contact).getEmail());
			sb.append("\r\n");
			connection.send(sb.toString());
			connection.readLine();
			connection.readLine();
			sw.connection = connection;
			switchboards.addElement(sw);
			sendMessage(sw.pendingMessage);
			sw.pendingMessage = null;
			break;
		}
		case 9: // USR
			break;
		case 10: // VER
			break;
		// A server OUT marks the session down and calls logout, which sends OUT back and stops the
		// loop.
		case 12: // OUT
			connected = false;
			state = 0;
			logout();
			break;
		case 13: // CHG
			break;
		case 14: // CVR
			break;
		}
	}

}
