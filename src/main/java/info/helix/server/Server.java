/*
 * Boots the Heli-X server: main registers the JGN message classes and then starts Spring, which
 * calls run as a CommandLineRunner. run hands the arguments to picocli, which executes
 * ServerCommand, and keeps the resulting exit code so that Spring can read it through getExitCode.
 * When help was shown or the command returned a non-zero code, the JVM is halted at once with that
 * code.
 */
package info.helix.server;

import Messages.BotChatMessage;
import Messages.BotFlyMessage;
import Messages.BotMessage;
import Messages.BotUserDisconnectMessage;
import Messages.BotUserMessage;
import Messages.ChatMessage;
import Messages.CrashMessage;
import Messages.DisconnectMessage;
import Messages.HelloMessage;
import Messages.PlayerAndHelicopterDescriptionMessage;
import Messages.RemoteStatusMessage21;
import Messages.SceneDescriptionMessage;
import Messages.SendPlayerInformationMessage;
import Messages.SendYourInformationMessage;
import Messages.StillAliveMessage;
import Messages.WindMessage;
import Messages.YourIpMessage;

import com.captiveimagination.jgn.JGN;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

import picocli.CommandLine;

/** The main entry-point, which runs the server and registers the java gn messages.
 */
@Slf4j
@EnableScheduling
@SpringBootApplication
public class Server implements CommandLineRunner, ExitCodeGenerator {
	/**
	 * Both fields are set through the constructor; the factory is handed to picocli so that it
	 * creates the objects it needs through it.
	 */
	private CommandLine.IFactory factory;
	private ServerCommand serverCommand;
	/**
	 * Stays 0 until run has executed; getExitCode reports it to Spring as an ExitCodeGenerator.
	 */
	private int exitCode;

	Server(final CommandLine.IFactory factory, final ServerCommand serverCommand) {
		this.factory = factory;
		this.serverCommand = serverCommand;
	}

	@Override
	public void run(final String... args) throws Exception {
		// execute parses the options, calls ServerCommand.call and returns its Integer, or
		// picocli's own error code for invalid options or an exception thrown from call.
		this.exitCode = new CommandLine(serverCommand, factory).execute(args);
		// halt ends the JVM without running shutdown hooks, so the started application context
		// cannot keep the process alive after the usage text or a failure; a help request exits
		// with code 0.
		if ( serverCommand.isHelpRequested() || this.exitCode != 0  )
			Runtime.getRuntime().halt(this.exitCode);
	}

	@Override
	public int getExitCode() {
		return exitCode;
	}

	/** Runs the Spring framework and registers the jgn messages.
	 * @param args e.g., the server port can be set -Dserver.port=12345
	 */
	public static void main(String[] args) {
		// Registration has to come before SpringApplication.run, because run goes on to execute
		// ServerCommand, which starts the server.
		registerMessages();
		SpringApplication.run(Server.class, args);
	}

	/** Registers the jgn messages that the server reads. */
	static void registerMessages() {
		// Each message type that the server exchanges over JGN is registered here once, before any
		// connection exists.
		JGN.register(PlayerAndHelicopterDescriptionMessage.class);
		JGN.register(SendYourInformationMessage.class);
		JGN.register(SceneDescriptionMessage.class);
		JGN.register(HelloMessage.class);
		JGN.register(ChatMessage.class);
		JGN.register(YourIpMessage.class);
		JGN.register(RemoteStatusMessage21.class);
		JGN.register(DisconnectMessage.class);
		JGN.register(CrashMessage.class);
		JGN.register(WindMessage.class);
		JGN.register(SendPlayerInformationMessage.class);
		JGN.register(StillAliveMessage.class);
		JGN.register(BotMessage.class);
		JGN.register(BotFlyMessage.class);
		JGN.register(BotChatMessage.class);
		JGN.register(BotUserMessage.class);
		JGN.register(BotUserDisconnectMessage.class);
	}
}
