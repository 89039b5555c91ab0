// Stand-in for the game's client (the game itself can't be had). It joins a server through the
// network library's stand-in, prints each message that it receives and sends each typed line as a
// chat message; a line that starts with a slash sends the rest:
//   /bot  /fly <url>  /wind <six values>  /scene <type> <file>  /info <from> <to>  /frames <n>  /quit
// Run with the compiled classes on the class path:
//   java -cp target/classes stubs/GameClient.java <host> <port> <name> [helicopter] [password]

import Messages.BotFlyMessage;
import Messages.BotMessage;
import Messages.ChatMessage;
import Messages.DisconnectMessage;
import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.RemoteStatusMessage21;
import Messages.SceneDescriptionMessage;
import Messages.SendPlayerInformationMessage;
import Messages.WindMessage;

import com.captiveimagination.jgn.MessageClient;
import com.captiveimagination.jgn.message.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

public class GameClient {
	/** This client's player id, learnt from the server's answer to the join. */
	private static volatile short myId = -99;

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: GameClient <host> <port> <name> [helicopter] [password]");
			System.exit(2);
		}
		final String name = args[2];
		final String helicopter = args.length > 3 ? args[3] : "";
		final MessageClient client = new MessageClient(new Socket(args[0], Integer.parseInt(args[1])), false);
		client.send(new PlayerAndHelicopterDescriptionMessage((short) -99, name, System.getProperty("os.name"),
				InetAddress.getLocalHost(), 0, helicopter, args.length > 4 ? args[4] : "", 0, 0, 0));
		final Thread printer = new Thread(() -> print(client, name.split("\\|#\\|")[0]));
		printer.setDaemon(true);
		printer.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && client.isConnected()) {
			if (!line.startsWith("/")) {
				client.send(new ChatMessage(myId, line));
				continue;
			}
			final String[] word = line.substring(1).split(" ");
			switch (word[0]) {
				case "bot" -> client.send(new BotMessage());
				case "fly" -> client.send(new BotFlyMessage(word[1], helicopter, true));
				case "wind" -> client.send(new WindMessage(Double.parseDouble(word[1]), Double.parseDouble(word[2]),
						Double.parseDouble(word[3]), Double.parseDouble(word[4]), Double.parseDouble(word[5]),
						Integer.parseInt(word[6])));
				case "scene" -> {
					final SceneDescriptionMessage scene = new SceneDescriptionMessage();
					scene.setEnvironmentType(word[1]);
					scene.setEnvironmentFile(word[2]);
					scene.setUtilityFile(new String[0]);
					scene.setUtilityType(new String[0]);
					client.send(scene);
				}
				case "info" -> client.send(new SendPlayerInformationMessage(Short.parseShort(word[1]), Short.parseShort(word[2])));
				case "frames" -> sendFrames(client, Integer.parseInt(word[1]));
				case "quit" -> {
					client.send(new DisconnectMessage(myId));
					client.close();
					return;
				}
				default -> System.out.println("unknown command: " + line);
			}
		}
		client.close();
	}

	/** n frames of a helicopter that climbs slowly, 20 ms apart. */
	private static void sendFrames(MessageClient client, int n) throws IOException, InterruptedException {
		for (int i = 0; i < n; i++) {
			final float f = i;
			client.send(new RemoteStatusMessage21(myId, 0, f / 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, f, i * 20000L));
			Thread.sleep(20);
		}
		System.out.println("sent " + n + " frames");
	}

	private static void print(MessageClient client, String name) {
		try {
			while (client.isConnected()) {
				final Message message = client.poll(1000);
				if (message == null) {
					continue;
				}
				if (myId == -99 && message instanceof PlayerAndHelicopterDescriptionMessage description
						&& name.equals(description.getPlayerName())) {
					myId = description.id;
				}
				System.out.println("< " + message);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println("connection closed");
		System.exit(0);
	}
}
