package info.helix.server;

import Messages.PlayerAndHelicopterDescriptionMessage;

import com.captiveimagination.jgn.MessageClient;
import com.captiveimagination.jgn.message.Message;

import info.helix.server.dto.Player;
import info.helix.server.jgn.JgnServer;
import info.helix.server.service.PlayerService;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started in this JVM as Server.main starts it, with the game on a free port and the web
 * on another, and a web client that keeps the session and XSRF-TOKEN cookies.
 */
public class TestServer implements AutoCloseable {
	public final int port = freePort();
	public final ConfigurableApplicationContext context;
	/** The web root and the REST API's root. */
	public final String web;
	public final String api;
	public final CookieManager cookies = new CookieManager();
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

	public TestServer(String... args) {
		this(new String[0], args);
	}

	/** @param properties Spring properties such as "update.url=...", before those of application.properties */
	public TestServer(String[] properties, String... args) {
		Server.registerMessages();
		final List<String> all = new ArrayList<>(List.of("-p", String.valueOf(port)));
		all.addAll(List.of(args));
		for (String folder : List.of("--dataDir", "--resources")) {
			if (!all.contains(folder)) {
				all.addAll(List.of(folder, tempDir()));
			}
		}
		final Map<String, Object> overrides = new HashMap<>();
		for (String property : properties) {
			overrides.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
		}
		context = new SpringApplicationBuilder(Server.class).properties("server.port=0")
				.initializers(context -> context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", overrides)))
				.run(all.toArray(String[]::new));
		web = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
		api = web + "/heli-x-server/v1";
	}

	public <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	static String tempDir() {
		try {
			return Files.createTempDirectory("helix").toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A game client on the server's port. */
	public MessageClient connect() throws IOException {
		return new MessageClient(new Socket(InetAddress.getLocalHost(), port), false);
	}

	/** A game client that has joined as a player. */
	public MessageClient join(String name, String password) throws IOException {
		final MessageClient client = connect();
		client.send(new PlayerAndHelicopterDescriptionMessage((short) -99, name, "test", InetAddress.getLocalHost(), 0,
				"Helicopter/" + name, password, 0, 0, 0));
		return client;
	}

	/** The player of the name, if it has joined. */
	public Optional<Player> player(String name) {
		return bean(PlayerService.class).getPlayers().stream().filter(player -> player.getName().equals(name)).findFirst();
	}

	/** The player of the name, waiting up to 10 s for it to join. */
	public Player awaitPlayer(String name) throws InterruptedException {
		waitFor(() -> player(name).isPresent(), name + " joined");
		return player(name).orElseThrow();
	}

	/** The next message of the type that the client receives, skipping others; fails after 10 s. */
	public static <T extends Message> T await(MessageClient client, Class<T> type) throws InterruptedException {
		return await(client, type, message -> true);
	}

	/** The next message of the type that matches, skipping others; fails after 10 s. */
	public static <T extends Message> T await(MessageClient client, Class<T> type, Predicate<T> matches)
			throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		Message message;
		while ((message = client.poll(Math.max(1, end - System.currentTimeMillis()))) != null) {
			if (type.isInstance(message) && matches.test(type.cast(message))) {
				return type.cast(message);
			}
		}
		assertNotNull(message, "no " + type.getSimpleName() + " received");
		return null;
	}

	/** Whether the client receives a message of the type within the time. */
	public static boolean receives(MessageClient client, Class<? extends Message> type, long millis)
			throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		Message message;
		while ((message = client.poll(Math.max(1, end - System.currentTimeMillis()))) != null) {
			if (type.isInstance(message)) {
				return true;
			}
		}
		return false;
	}

	/** Waits up to 10 s for the condition. */
	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(20);
		}
	}

	/** The next queued text (a STOMP message, a report) that contains the text; fails after 10 s. */
	public static String awaitPush(BlockingQueue<String> topic, String text) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		String push;
		while ((push = topic.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (push.contains(text)) {
				return push;
			}
		}
		assertNotNull(push, "no push with " + text);
		return null;
	}

	/** A REST call (to a path under the API, or a whole URL); a changing one carries the XSRF-TOKEN cookie's value as the X-XSRF-TOKEN header. */
	public HttpResponse<String> call(String method, String path, String json) throws IOException, InterruptedException {
		return call(http, cookies, method, path.startsWith("http") ? path : api + path, json);
	}

	/** A REST call to the URL through a client that keeps its cookies in the manager. */
	public static HttpResponse<String> call(HttpClient http, CookieManager cookies, String method, String url, String json)
			throws IOException, InterruptedException {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.header("Content-Type", "application/json");
		cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN"))
				.findFirst().ifPresent(cookie -> request.header("X-XSRF-TOKEN", cookie.getValue()));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs in; the login renews the CSRF token, which the next answer (here a GET) hands out. */
	public HttpResponse<String> login(String password) throws IOException, InterruptedException {
		final HttpResponse<String> login = call("POST", "/user/authenticate",
				"{\"username\":\"helix\",\"password\":\"" + password + "\"}");
		call("GET", "/state/server/information", null);
		return login;
	}

	/** The STOMP messages of a topic, as JSON text. */
	public BlockingQueue<String> subscribe(String topic) throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final StompSession session = new WebSocketStompClient(new StandardWebSocketClient())
				.connectAsync(api.replace("http", "ws") + "/ws", new StompSessionHandlerAdapter() {
				}).get(10, TimeUnit.SECONDS);
		session.subscribe(topic, new StompFrameHandler() {
			@Override
			public Class<?> getPayloadType(StompHeaders headers) {
				return byte[].class;
			}

			@Override
			public void handleFrame(StompHeaders headers, Object payload) {
				received.add(new String((byte[]) payload, StandardCharsets.UTF_8));
			}
		});
		Thread.sleep(500);
		return received;
	}

	@Override
	public void close() {
		bean(JgnServer.class).stop();
		context.close();
	}
}
