// Another phone app beside the e-mail client: starts MicroEmulator with the arguments given, in this VM (the
// stand-ins of local messaging and content handlers reach only their own VM), then does what each line typed on
// standard input asks and prints each answer. Run with Java's source launcher, see the README.
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.ui.lcdui.LCDUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class OtherApp {
	static final String CLIENT = "com.oz.mobile.device.email40.j2me.application.MobileClient";

	public static void main(String[] args) throws Exception {
		org.microemu.app.Main.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = (line.trim() + "    ").split(" +", 4);
			try {
				if (w[0].equals("signin")) { // signin USER PASSWORD: credentials handed over
					invoke(new Invocation("email:?u=" + w[1] + "&p=" + w[2], "application/x-ozemail", CLIENT, true, null));
				} else if (w[0].equals("log")) { // log [FILE]: the debug log, to FILE or to its default place
					Invocation request = new Invocation(null, "application/x-nms-debug", CLIENT, true, null);
					request.setArgs(w[1].isEmpty() ? new String[0] : new String[] { w[1] });
					invoke(request);
				} else if (w[0].equals("front")) { // this app comes to the front, the client goes to the background
					LCDUIUtils.setCurrentNoWaitForForeground(Display.getDisplay(MIDletBridge.getCurrentMIDlet()), null);
				} else if (w[0].equals("send") || w[0].equals("compose")) { // send|compose ACCOUNT|- TO|- SUBJECT
					w = (line.trim() + "     ").split(" +", 5);
					DataEncoder out = event("sendemail");
					out.putStart(15, "email_info");
					if (!w[1].equals("-")) {
						out.put(10, "account_id", w[1]);
					}
					if (!w[2].equals("-")) {
						out.put(11, "to_addresses", w[2]);
					}
					out.put(11, "subject", (w[3] + " " + w[4]).trim());
					out.put(11, "body", "Sent by another app.");
					out.put(10, "interaction_type", w[0].equals("send") ? "ShowProgressAnimation" : "ShowComposer");
					out.putEnd(15, "email_info");
					request(out);
				} else if (w[0].equals("launch")) { // launch ACCOUNT: the client comes to the front on the account's inbox
					DataEncoder out = event("launchemail");
					out.put(10, "cookie", "account/" + w[1] + "?view=inbox");
					request(out);
				} else if (w[0].equals("accounts")) {
					request(event("getaccounts"));
				} else if (w[0].equals("subscribe")) { // subscribe [TYPE]: notices of every account, new mail (2) unless TYPE is given
					DataEncoder out = event("subscribe");
					out.put(5, "event_type", w[1].isEmpty() ? 2 : Integer.parseInt(w[1]));
					out.put(10, "account_id", "");
					out.putStart(15, "filter");
					out.putEnd(15, "filter");
					request(out);
				} else if (w[0].equals("ids")) { // ids ACCOUNT: the ids of its inbox mails
					DataEncoder out = event("getemailidlist");
					out.put(10, "account_id", w[1]);
					out.put(4, "max_count", -1);
					out.putStart(15, "filter");
					out.putEnd(15, "filter");
					request(out);
				} else if (w[0].equals("body")) { // body ACCOUNT EMAIL_ID
					DataEncoder out = event("getemailbody");
					out.put(10, "account_id", w[1]);
					out.put(10, "email_id", w[2]);
					request(out);
				} else if (!w[0].isEmpty()) {
					System.out.println("commands: signin USER PASSWORD | log [FILE] | front | send ACCOUNT TO SUBJECT | compose ACCOUNT TO SUBJECT"
							+ " | launch ACCOUNT | accounts | subscribe [TYPE] | ids ACCOUNT | body ACCOUNT EMAIL_ID");
				}
			} catch (Exception e) {
				System.out.println("other app: " + e);
			}
		}
	}

	static void invoke(Invocation request) throws Exception {
		Registry registry = Registry.getRegistry(OtherApp.class.getName());
		while (registry.forID(CLIENT, true) == null) { // the client is still starting
			Thread.sleep(100);
		}
		registry.invoke(request);
		System.out.println("other app: " + request.getType() + " answered " + registry.getResponse(true).getStatus());
	}

	static DataEncoder event(String name) throws IOException {
		DataEncoder out = new DataEncoder("Conv-BEB");
		out.putStart(14, "event");
		out.put(13, "name", name);
		out.put(5, "trans_id", 1);
		return out;
	}

	/** Each request on a connection of its own, after the version handshake; its answers are printed as they come. */
	static void request(DataEncoder request) throws IOException {
		final LocalMessageProtocolConnection app = (LocalMessageProtocolConnection) Connector.open("localmsg://nokia_email");
		DataEncoder version = new DataEncoder("Conv-BEB");
		version.putStart(14, "event");
		version.put(13, "name", "Common");
		version.putStart(14, "message");
		version.put(13, "name", "ProtocolVersion");
		version.put(10, "version", "1.0");
		version.putEnd(14, "message");
		version.putEnd(14, "event");
		request.putEnd(14, "event");
		new Thread() {
			public void run() {
				try {
					for (LocalMessageProtocolMessage msg = app.newMessage(null);;) {
						app.receive(msg);
						System.out.println("other app got: " + read(new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength())));
					}
				} catch (IOException e) {
				}
			}
		}.start();
		for (DataEncoder out : new DataEncoder[] { version, request }) {
			byte[] data = out.getData();
			app.send(data, 0, data.length);
		}
	}

	/** Every value of a message as "name=value;". */
	static String read(DataDecoder in) {
		StringBuilder out = new StringBuilder();
		try {
			for (int type;;) {
				if (!in.listHasMoreItems()) {
					in.getEnd(in.getType());
				} else if ((type = in.getType()) >= 14) {
					in.getStart(type);
				} else {
					out.append(in.getName()).append('=').append(type >= 10 ? in.getString(type) : type > 0 ? "" + in.getInteger(type)
							: "" + in.getBoolean()).append(';');
				}
			}
		} catch (IOException end) {
			return out.toString();
		}
	}
}
