/*
 * Starts one TestServer with a session password and a backend password, and connects game clients
 * to it to check several things. These are joining, the choice of master, relays of descriptions,
 * scenes and wind, bots, chat routing, removal of silent players, banning, and the monitor of the
 * network thread. Each test's clients are collected and closed after the test, and leave waits
 * until no player is listed, so every test starts on a server without players. The join helpers
 * return only once the server lists the player, and web pushes are read through subscribe and
 * awaitPush.
 */
package info.helix.server.jgn;

import Messages.BotChatMessage;
import Messages.BotMessage;
import Messages.BotUserDisconnectMessage;
import Messages.BotUserMessage;
import Messages.ChatMessage;
import Messages.DisconnectMessage;
import Messages.HelloMessage;
import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.SceneDescriptionMessage;
import Messages.SendPlayerInformationMessage;
import Messages.StillAliveMessage;
import Messages.WindMessage;
import Messages.YourIpMessage;

import com.captiveimagination.jgn.MessageClient;
import com.captiveimagination.jgn.event.MessageListener;
import com.captiveimagination.jgn.message.Message;
import com.captiveimagination.jgn.synchronization.message.Synchronize2DMessage;

import info.helix.server.TestServer;
import info.helix.server.dto.Player;
import info.helix.server.dto.Scene;
import info.helix.server.dto.ServerInformation;
import info.helix.server.service.PlayerService;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static info.helix.server.TestServer.await;
import static info.helix.server.TestServer.awaitPush;
import static info.helix.server.TestServer.receives;
import static info.helix.server.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Game clients joining the started server over the network library's stand-in. */
class PlayersTest {
	/**
	 * Passed as -pw, so a join with any other password is refused.
	 */
	static final String PASSWORD = "letmein";
	static TestServer server;
	/**
	 * A new list for each test instance. Every client made through connect or join is added here
	 * so that leave closes it.
	 */
	final List<MessageClient> clients = new ArrayList<>();

	@BeforeAll
	static void start() {
		server = new TestServer("-l", "-pw", PASSWORD, "-spw", "secret");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@AfterEach
	void leave() throws InterruptedException {
		// Closing the connections is what removes the players. Waiting for the list to empty keeps
		// one test's players out of the next.
		clients.forEach(MessageClient::close);
		waitFor(() -> players().getPlayers().isEmpty(), "players left");
	}

	PlayerService players() {
		return server.bean(PlayerService.class);
	}

	MessageClient connect() throws Exception {
		final MessageClient client = server.connect();
		clients.add(client);
		return client;
	}

	/**
	 * Returns only after the server lists the player, so its ID can be read at once.
	 */
	MessageClient join(String name) throws Exception {
		final MessageClient client = server.join(name, PASSWORD);
		clients.add(client);
		server.awaitPlayer(name);
		return client;
	}

	MessageClient joinBot(String name) throws Exception {
		final MessageClient bot = join(name);
		// A BotMessage sent after joining makes the player a bot. The helper waits until its ID is
		// in the bot set, because the bot checks depend on that.
		bot.send(new BotMessage());
		final short id = server.awaitPlayer(name).getPlayerId();
		waitFor(() -> server.bean(JgnServer.class).getBotIdSet().contains(id), "bot");
		return bot;
	}

	/** Waits until the messages sent on connecting (up to 2 s) have arrived, and drops them. */
	static void drain(MessageClient client) throws InterruptedException {
		// The sleep outlasts the description messages, which the first test shows arrive about 2 s
		// after connecting; then the queue is emptied.
		Thread.sleep(2500);
		while (client.poll(0) != null) {
			// dropped
		}
	}

	@Test
	void aConnectingClientGetsItsAddressTheSceneAndEveryDescription() throws Exception {
		// Timing starts before the join, so the gaps measured below include connecting.
		final long connected = System.currentTimeMillis();
		final MessageClient first = join("Ann");
		// A port of -999 marks the master, and the first client is made master.
		assertTrue(await(first, YourIpMessage.class).toString().contains("port=-999"), "the first is master");
		final SceneDescriptionMessage scene = await(first, SceneDescriptionMessage.class);
		assertEquals(server.bean(Scene.class).getSceneDescriptionMessage(), scene);
		// The scene description comes about 1 s after connecting; 900 ms leaves room for timer
		// jitter.
		assertTrue(System.currentTimeMillis() - connected >= 900, "the scene after 1 s");
		// The description with id -1 follows about 2 s after connecting, then one for each player,
		// Ann's among them.
		await(first, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == -1);
		assertTrue(System.currentTimeMillis() - connected >= 1900, "the descriptions after 2 s");
		await(first, PlayerAndHelicopterDescriptionMessage.class, description -> description.getPlayerName().equals("Ann"));

		final MessageClient second = connect();
		final YourIpMessage yourIp = await(second, YourIpMessage.class);
		// A second client, while Ann is connected, is not master.
		assertFalse(yourIp.toString().contains("port=-999"), "only one master");
	}

	@Test
	void aJoiningPlayerIsAddedBroadcastAndPushedUnlessItsPasswordIsWrong() throws Exception {
		final BlockingQueue<String> pushes = server.subscribe("/player");
		final MessageClient other = join("Bob");
		// A name of the form Ann|#|123 is split: the player is listed as Ann with 123 from
		// getDiscordId.
		final MessageClient ann = server.join("Ann|#|123", PASSWORD);
		clients.add(ann);
		final Player player = server.awaitPlayer("Ann");
		assertEquals(123, player.getDiscordId());
		// The other player gets Ann's description, whose id is her player ID on the server.
		assertEquals(player.getPlayerId(), await(other, PlayerAndHelicopterDescriptionMessage.class,
				description -> description.getPlayerName().equals("Ann")).id);
		awaitPush(pushes, "\"name\":\"Ann\"");
		assertTrue(server.call("GET", "/state/player", null).body().contains("\"name\":\"Ann\""));

		// With a wrong password, Eve gets a HelloMessage back and no player entry.
		final MessageClient intruder = server.join("Eve", "wrong");
		clients.add(intruder);
		await(intruder, HelloMessage.class);
		assertTrue(server.player("Eve").isEmpty());
	}

	@Test
	void playerInformationIsSentAsAskedAndTheFirstRequestBringsWindAndWelcome() throws Exception {
		final MessageClient ann = join("Ann");
		join("Bob");
		final short annId = server.awaitPlayer("Ann").getPlayerId();
		final short bobId = server.awaitPlayer("Bob").getPlayerId();
		// Drops the messages sent on connecting, so that the awaits below see only answers to the
		// requests.
		drain(ann);
		// A request for -1 brings the description with id -1, and a player's ID brings that
		// player's description. A request for -2 brings all of them: id -1, Bob's and Ann's own.
		ann.send(new SendPlayerInformationMessage((short) -1, annId));
		await(ann, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == -1);
		ann.send(new SendPlayerInformationMessage(bobId, annId));
		await(ann, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == bobId);
		ann.send(new SendPlayerInformationMessage((short) -2, annId));
		await(ann, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == -1);
		await(ann, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == bobId);
		await(ann, PlayerAndHelicopterDescriptionMessage.class, description -> description.id == annId);

		// The requests also bring a wind message and a chat starting with Welcome Ann to, in
		// either order. Two such messages are therefore collected before the checks.
		final List<Message> later = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			later.add(await(ann, Message.class, message -> message instanceof WindMessage || message instanceof ChatMessage));
		}
		assertTrue(later.stream().anyMatch(WindMessage.class::isInstance), later.toString());
		assertTrue(later.stream().anyMatch(message -> message instanceof ChatMessage chat
				&& chat.getText().startsWith("Welcome Ann to ")), later.toString());
	}

	@Test
	void aLeavingPlayerIsRemovedPushedOfflineAndToldToTheBots() throws Exception {
		final BlockingQueue<String> pushes = server.subscribe("/player");
		final MessageClient bot = joinBot("Robot");
		final MessageClient ann = join("Ann");
		final MessageClient bob = join("Bob");
		// A DisconnectMessage with her ID removes Ann without her connection being closed.
		ann.send(new DisconnectMessage(server.awaitPlayer("Ann").getPlayerId()));
		waitFor(() -> server.player("Ann").isEmpty(), "Ann removed");
		assertTrue(awaitPush(pushes, "\"online\":false").contains("\"name\":\"Ann\""));
		assertTrue(await(bot, BotUserDisconnectMessage.class).toString().contains("name=Ann"));

		// Closing Bob's connection without any message removes him too, and the bot is told as
		// well.
		bob.close();
		waitFor(() -> server.player("Bob").isEmpty(), "Bob removed with his connection");
		assertTrue(await(bot, BotUserDisconnectMessage.class).toString().contains("name=Bob"));
	}

	@Test
	void aNewSceneBecomesTheServersAndReachesEveryPlayer() throws Exception {
		final BlockingQueue<String> pushes = server.subscribe("/serverInformation");
		final MessageClient ann = join("Ann");
		final MessageClient bob = join("Bob");
		final SceneDescriptionMessage scene = new SceneDescriptionMessage();
		scene.setEnvironmentType("Scene3D");
		scene.setEnvironmentFile("Scene3D/Airfield");
		scene.setUtilityFile(new String[0]);
		scene.setUtilityType(new String[0]);
		ann.send(scene);
		// The predicate skips scene descriptions of any other type, such as one sent on
		// connecting.
		assertEquals(scene, await(bob, SceneDescriptionMessage.class, received -> received.getEnvironmentType().equals("Scene3D")));
		final ServerInformation information = server.bean(ServerInformation.class);
		assertEquals("Scene3D/Airfield", information.getScenario());
		assertEquals("Scene3D", information.getType());
		awaitPush(pushes, "\"scenario\":\"Scene3D/Airfield\"");
	}

	@Test
	void aNewWindReachesEveryPlayerAndIsPushedAndAWebWindFollowsTheNextMessage() throws Exception {
		final BlockingQueue<String> pushes = server.subscribe("/wind");
		final MessageClient ann = join("Ann");
		final MessageClient bob = join("Bob");
		// The first argument is the continuous velocity, 5, and the last is the lightness, 80.
		final WindMessage wind = new WindMessage(5, 1, 1, 2, 1, 80);
		final long sent = System.currentTimeMillis();
		ann.send(wind);
		awaitPush(pushes, "\"continuousVelocity\":5.0");
		await(bob, WindMessage.class, received -> received.equals(wind));
		await(ann, WindMessage.class, received -> received.equals(wind));
		// The server does not relay the wind at once. Every client, the sender included, gets it
		// only after about 5 s, checked here as more than 4.5 s.
		assertTrue(System.currentTimeMillis() - sent > 4500, "the server sends it to all after 5 s");
		assertEquals(wind, server.bean(Scene.class).getWindMessage());

		assertEquals(200, server.login("secret").statusCode());
		// A wind set over the web is not sent at once; it goes out after the next message a client
		// sends, here Ann's chat.
		assertEquals(200, server.call("POST", "/server/wind", "{\"continuousVelocity\":7,\"brightness\":30}").statusCode());
		ann.send(new ChatMessage((short) 0, "next"));
		await(bob, WindMessage.class, received -> received.getContinuousVelocity() == 7 && received.getLightness() == 30);
	}

	@Test
	void botsLearnOfPlayersAndChatsAndABotsChatComesFromTheServer() throws Exception {
		final MessageClient bot = joinBot("Robot");
		final MessageClient ann = join("Ann");
		// The bot is told of Ann joining, with online=true.
		assertTrue(await(bot, BotUserMessage.class, message -> message.toString().contains("name=Ann")).toString()
				.contains("online=true"));
		ann.send(new ChatMessage(server.awaitPlayer("Ann").getPlayerId(), "hello bot"));
		assertTrue(await(bot, BotChatMessage.class).toString().contains("text=hello bot"));
		bot.send(new ChatMessage(server.awaitPlayer("Robot").getPlayerId(), "hello all"));
		// A bot's chat reaches the other players with player ID -1, as if the server sent it.
		assertEquals(-1, await(ann, ChatMessage.class, chat -> chat.getText().equals("hello all")).getPlayerID());
		// Robot joined first, so it would otherwise be master, as the first client is in the first
		// test.
		assertNotEquals(players().getMasterPlayer(), server.awaitPlayer("Robot").getPlayerId(), "a bot is never master");
	}

	@Test
	void aSilentPlayerIsAskedKeptWhenItsLibraryAnswersAndAfterOneMinuteOrThirtyFailuresRemoved() throws Exception {
		final MessageClient ann = join("Ann");
		final MessageClient bob = join("Bob");
		await(ann, StillAliveMessage.class);
		await(ann, Synchronize2DMessage.class);

		// Ann sends nothing herself: only her library's acknowledgement renews her last update.
		final Player annPlayer = server.awaitPlayer("Ann");
		// Backdating Ann's last update by 50 s makes the server ask her. Her library's
		// acknowledgement brings it back to within 5 s of now.
		annPlayer.setLastUpdate(System.currentTimeMillis() - 50000);
		waitFor(() -> annPlayer.getLastUpdate() > System.currentTimeMillis() - 5000, "Ann answered");
		// After 4.5 s more she must still be connected and listed.
		Thread.sleep(4500);
		assertTrue(ann.isConnected() && server.player("Ann").isPresent(), "Ann kept");

		// kept past the limits until removed, as an acknowledgement on its way renews them
		waitFor(() -> {
			// The backdating to 61 s, past the one-minute limit, is repeated on each 20 ms poll,
			// because an acknowledgement on its way can renew it.
			server.player("Ann").ifPresent(player -> player.setLastUpdate(System.currentTimeMillis() - 61000));
			return !ann.isConnected() && server.player("Ann").isEmpty();
		}, "Ann disconnected");
		waitFor(() -> {
			// A fail count of 30 removes Bob. It too is set again on each poll until he is gone.
			server.player("Bob").ifPresent(player -> player.setFailCount(30));
			return !bob.isConnected() && server.player("Bob").isEmpty();
		}, "Bob disconnected");
	}

	@Test
	void aMessageIsRelayedToItsDestinationElseToEveryOtherClient() throws Exception {
		// Plain connections, without joining, are enough for relaying.
		final MessageClient ann = connect();
		final MessageClient bob = connect();
		final MessageClient cid = connect();
		// With destination 0 the chat goes to every client except the sender.
		ann.send(new ChatMessage((short) 0, "to all"));
		await(bob, ChatMessage.class, chat -> chat.getText().equals("to all"));
		await(cid, ChatMessage.class, chat -> chat.getText().equals("to all"));
		assertFalse(receives(ann, ChatMessage.class, 300), "not back to the sender");

		cid.send(new ChatMessage((short) 0, "me"));
		// Cid never joined, so the ID the server gave Cid's connection is read from the relayed
		// chat.
		final short cidId = await(ann, ChatMessage.class, chat -> chat.getText().equals("me")).getPlayerId();
		await(bob, ChatMessage.class, chat -> chat.getText().equals("me"));
		final ChatMessage direct = new ChatMessage((short) 0, "to one");
		// With a destination set, only that client gets the chat, and Bob gets nothing within 300
		// ms.
		direct.setDestinationPlayerId(cidId);
		ann.send(direct);
		await(cid, ChatMessage.class, chat -> chat.getText().equals("to one"));
		assertFalse(receives(bob, ChatMessage.class, 300));
	}

	@Test
	void aClientThatBreaksTheProtocolIsBannedUntilTheBanIsLifted() throws Exception {
		// The server sees this test's connections as coming from the local host address, which is
		// the address that gets banned.
		final String address = InetAddress.getLocalHost().getHostAddress();
		final BlockingQueue<String> pushes = server.subscribe("/banned");
		assertEquals(200, server.login("secret").statusCode());
		try (Socket socket = new Socket(InetAddress.getLocalHost(), server.port)) {
			final OutputStream out = socket.getOutputStream();
			// An HTTP request line is not a game message; the server treats it as a protocol
			// breach and bans the sender's address.
			out.write("GET / HTTP/1.1\r\n\r\n".getBytes());
			out.flush();
			waitFor(() -> server.bean(JgnServer.class).getServer().getIpBanService().isBanned(address), "banned");
			assertTrue(server.call("GET", "/filter/blocked", null).body().contains("\"address\":\"" + address + "\""));
			awaitPush(pushes, address);
			final MessageClient refused = connect();
			// A new game client from the banned address is closed straight away.
			waitFor(() -> !refused.isConnected(), "a banned address is closed at once");
		} finally {
			// This runs in finally, so the ban is lifted even when an assertion fails. Every other
			// test connects from this same address.
			assertEquals(200, server.call("DELETE", "/filter/blocked", address).statusCode());
		}
		assertEquals("[]", server.call("GET", "/filter/blocked", null).body());
		awaitPush(pushes, "[]");
		// Once the ban is lifted, the address connects and is served again.
		await(connect(), YourIpMessage.class);
	}

	@Test
	void aDeadNetworkThreadIsReplacedByAFreshServerOnTheSamePort() throws Exception {
		// past the monitor's first scheduled run, 5 s after the start
		Thread.sleep(Math.max(0, server.context.getStartupDate() + 6000 - System.currentTimeMillis()));
		final JgnServer jgnServer = server.bean(JgnServer.class);
		// An extra listener throws on the chat text crash, and that exception ends the network
		// thread.
		jgnServer.getServer().addMessageListener(new MessageListener() {
			@Override
			public void messageReceived(Message message) {
				if (message instanceof ChatMessage chat && chat.getText().equals("crash")) {
					throw new IllegalStateException("a listener fails");
				}
			}

			@Override
			public void messageSent(Message message) {
			}

			@Override
			public void messageCertified(Message message) {
			}

			@Override
			public void messageFailed(Message message) {
			}
		});
		final MessageClient ann = connect();
		await(ann, YourIpMessage.class);
		ann.send(new ChatMessage((short) 0, "crash"));
		final Thread thread = (Thread) ReflectionTestUtils.getField(jgnServer, "jgnServerThread");
		// Waits up to 5 s for the network thread to end after the exception.
		thread.join(5000);
		final MessageClient lost = connect();
		// With the thread dead, a new client gets no YourIpMessage within 500 ms.
		assertFalse(receives(lost, YourIpMessage.class, 500), "nobody serves the port");

		// Running the monitor check now finds the dead thread and starts a fresh server on the
		// same port, which serves the next client.
		ReflectionTestUtils.invokeMethod(jgnServer, "monitorServerThread");
		await(connect(), YourIpMessage.class);
	}
}
