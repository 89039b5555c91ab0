/*
 * Turns the parsed options into the shared ServerInformation, the scene's wind message and the
 * service paths, then starts the server through ServerController. call first applies the
 * command-line values. Then, for each option still at its default, it takes the value that
 * PersistentService has stored, and it does the same for the wind; errors while reading stored
 * data are only logged. Finally it stores a BCrypt hash of the backend password, generating a
 * random one if none was given. It then starts the server on the local host address and can open
 * the web UI.
 */
package info.helix.server;

import Messages.WindMessage;

import info.helix.server.dto.Scene;
import info.helix.server.dto.SceneType;
import info.helix.server.dto.ServerInformation;
import info.helix.server.dto.Wind;
import info.helix.server.helper.URLOpener;
import info.helix.server.security.RandomPasswordGenerator;
import info.helix.server.service.FlightsService;
import info.helix.server.service.PersistentService;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

/** The command line server configuration.
 */
@CommandLine.Command(name="helixserver", mixinStandardHelpOptions = true,
		description="Starts the Heli-X Server.",
		separator = " ", showDefaultValues = true, defaultValueProvider = CommandLine.PropertiesDefaultProvider.class)
@Slf4j
@Component
public class ServerCommand implements Callable<Integer> {
	/**
	 * Started only at the end of call, after every setting has been written.
	 */
	private ServerController serverController;

	/**
	 * call writes every option into this object and then overlays the stored values.
	 */
	private ServerInformation serverInformation;
	private Scene scene;
	private PersistentService persistentService;
	private FlightsService flightsService;

	/**
	 * The default session name carries a random UUID, so each run without -n gets a new name. call
	 * tests only for this prefix to decide that no name was given, so a user-supplied name with
	 * the same prefix is replaced by the stored one too.
	 */
	private static final String DEFAULT_SESSION_PREFIX="Heli-X Multiplayer_";
	@Getter
	@CommandLine.Option(names = {"-n", "--name"}, description = "Heli-X session name")
	private String session = DEFAULT_SESSION_PREFIX+UUID.randomUUID();

	/**
	 * call compares against this constant with equals, so passing exactly this scenario counts the
	 * same as not passing it.
	 */
	private static final String DEFAULT_SCENARIO="SkyBox/MVA-Almere/MVA-Almere";
	@Getter
	@CommandLine.Option(names = {"-s", "--scenario"}, description = "Heli-X scenario name, e.g. SkyBox/MVA-Almere/MVA-Almere", defaultValue = DEFAULT_SCENARIO)
	private String scenario;

	private static final String DEFAULT_TYPE="SkyBox";
	@Getter
	@CommandLine.Option(names = {"-t", "--type"}, description = "Heli-X scenario type, e.g. SkyBox", defaultValue = DEFAULT_TYPE)
	private String type;

	@Getter
	@CommandLine.Option(names = "--dataDir", defaultValue = "data",
			description = "The storage location for the persistent data.")
	private String dataDir;

	@Getter
	@CommandLine.Option(names = "--resources", defaultValue = "resources",
			description = "The storage location helix resources e.g. flights.")
	private String resources;

	/**
	 * An empty string means no password was given, and the stored password is used instead.
	 */
	@Getter
	@CommandLine.Option(names = {"-pw", "--password"}, description = "Heli-X scenario password", showDefaultValue = CommandLine.Help.Visibility.NEVER)
	private String password="";

	/**
	 * Held as plain text here; only its BCrypt hash is put into serverInformation.
	 */
	@Getter
	@CommandLine.Option(names = {"-spw","--server-password"}, description = "Heli-X backend password. If not set a random password are generated.", showDefaultValue = CommandLine.Help.Visibility.NEVER)
	private String serverPassword="";

	/**
	 * When set, the plain backend password is also stored as the client password.
	 */
	@Getter
	@CommandLine.Option(names = {"-ncp","--no-client-password"}, description = "Disable the client password to use the web-UI without password")
	private boolean noClientPW;

	@Getter
	@CommandLine.Option(names = {"-l", "--local"}, description = "Start a server in the local network")
	private boolean local;

	@Getter
	@CommandLine.Option(names = "--gui", description = "Open a Webbrowser with the UI")
	private boolean openGUI;

	@Getter
	@CommandLine.Option(names = "--scheduleFlights", description = "Play all available flight randomly.")
	private boolean scheduleFlights;

	/**
	 * Passed to serverInformation unchanged; the default is 5 ms.
	 */
	@Getter
	@CommandLine.Option(names = "--cyleSleepTime",
			description = "The cyle time in ms between message send.", defaultValue = "5")
	private long cycleSleepTime;

	@Getter
	@CommandLine.Option(names = "--enableRemoteShutdown", description = "Ability to shutdown the server by remote call.")
	private boolean enableRemoteShutdown;

	@Getter
	@CommandLine.Option(names = "--disableBanService", description = "Disable the ban service.")
	private boolean disableBanService;

	/**
	 * Kept as a String because the annotation needs a constant; call parses it to test whether the
	 * port was left at its default.
	 */
	private static final String DEFAULT_PORT="62500";
	@Getter
	@CommandLine.Option(names = {"-p", "--port"}, defaultValue = DEFAULT_PORT,
			description = "The server port")
	private int port;

	/**
	 * -1 marks "not given", and call then uses the server port or the stored publish port.
	 */
	@Getter
	@CommandLine.Option(names = {"-pp", "--publishPort"}, defaultValue = "-1",
			description = "The publish port (default (-1) is the server port)")
	private int publishPort;

	/**
	 * usageHelp makes picocli print the usage and skip call; Server.run reads this flag through
	 * isHelpRequested.
	 */
	@CommandLine.Option(names={"-h", "--help"}, usageHelp = true, description = "this help message")
	private boolean helpRequested = false;

	/**
	 * Six colon-separated fields: no wind, no turbulence and lightness 100. Only when the option
	 * equals this string exactly is the stored wind loaded.
	 */
	private static final String DEFAULT_WIND = "0:0:0:0:0:100";
	@Getter
	@CommandLine.Option(names = {"-w", "--wind"},
			description = "Configure the wind and light for the scenario%n" +
					"The syntax is ContinuousVelocity:ContinuousDirection:TurbulentVelocityAmplitude:TimeConstantAmplitude:TimeConstantAngular:Lightness%n" +
					"ContinuousVelocity in km/h, range 0-40%n" +
					"ContinuousDirection in \u00b0, range 0-360%n" +
					"The TurbulentVelocityAmplitude allowed values are 0=Smoth, 1=Medium, 1=Rough%n"+
					"The TimeConstantAmplitude in km/h, range 0-40%n" +
					"TimeConstantAngular has a range between 0 an 4. 0=None, 1=Low, 2=High, 3=Full" +
					"The lightness can be between 0-100%%",
			defaultValue = DEFAULT_WIND
	)
	private String wind;

	@Getter
	@CommandLine.Option(names = {"-f", "--fixScene"}, description = "The scene can not be changed by user.")
	private boolean fixScene;

	/**
	 * An empty domain means none was given; it is then replaced by the stored domain, and the GUI
	 * URL falls back to localhost.
	 */
	@Getter
	@CommandLine.Option(names = {"-d", "--domain"}, description = "The domain name of the server", defaultValue = "")
	private String domain;

	protected ServerCommand(final PersistentService persistentService, final Scene scene,
							final ServerInformation serverInformation, final ServerController serverController,
							final FlightsService flightsService) {
		this.persistentService = persistentService;
		this.scene = scene;
		this.serverInformation = serverInformation;
		this.serverController = serverController;
		this.flightsService = flightsService;

	}

	public Integer call() throws Exception {

		// An unknown type ends the command with exit code 1 before anything is configured, which
		// makes Server.run halt the JVM.
		if(SceneType.get(this.type).isEmpty()) {
			log.error("Invalid type: {}", this.type);
			return 1;
		}

		// Must come before the persistent reads later in call, which load from this path.
		this.persistentService.setPersistentStoragePath(this.dataDir);

		this.serverInformation.setEnableShutdownController(this.enableRemoteShutdown);

		this.serverInformation.setPassword(this.password);

		this.serverInformation.setScenario(this.scenario);
		this.serverInformation.setType(this.type);
		this.serverInformation.setSession(this.session);
		this.serverInformation.setPort(this.port);
		// A publish port of -1 means "same as the server port". The option keeps -1, so that a stored
		// publish port can still replace it below.
		this.serverInformation.setPublishPort(this.publishPort == -1 ? this.port : this.publishPort);
		this.serverInformation.setLocal(this.local);
		this.serverInformation.setFixScene(this.fixScene);
		this.serverInformation.setDomain(this.domain);

		this.serverInformation.setCycleSleepTime(this.cycleSleepTime);
		log.info("Set cycle sleep time to: {}", this.cycleSleepTime);

		this.serverInformation.setScheduleFlights(this.scheduleFlights);
		this.serverInformation.setDisableBanService(this.disableBanService);

		final WindMessage windMessage = scene.getWindMessage();


		// a resources path given as system property overrides the resources option
		final String resourcesPathFromSys = System.getProperty("heliX.path.resources");
		if ( resourcesPathFromSys != null ) {
			log.info("Use resource path from system environment: {}",resourcesPathFromSys);
			this.resources = resourcesPathFromSys;
		}
		log.info("Use the following location for the resources: {}",this.resources);
		// Set after the system-property check, so the override takes effect.
		flightsService.setHeliXResourcesPath(this.resources);

		if (!this.wind.isEmpty()) {
			final String[] split = this.wind.split(":");
			if (split.length == 6) {
				// Worked example for "10:90:1:1:2:80": velocity 10 / 3.6 ≈ 2.78 (km/h to m/s),
				// direction 90 * 3.1415 / 180 ≈ 1.571 rad, turbulence 1, amplitude 1, angular 2,
				// lightness 80.
				windMessage.setContinuousVelocity(Double.parseDouble(split[0]) / 3.6f);
				windMessage.setContinuousDirection(Double.parseDouble(split[1]) * 3.1415f / 180f); //degree to rad
				windMessage.setTurbulentVelocityAmplitude(Double.parseDouble(split[2]));

				double timeConstantAmplitude = Double.parseDouble(split[3]);
				// Any value above 2 is replaced by 0; for example 3 gives 0, while 2 is kept.
				if (timeConstantAmplitude > 2.0) timeConstantAmplitude = 0;
				windMessage.setTimeConstantAmplitude(timeConstantAmplitude);

				double timeConstantAngular = Double.parseDouble(split[4]);
				// Values of 4 or more are replaced by 0.
				if (timeConstantAngular < 4.0)
					windMessage.setTimeConstantAngular(timeConstantAngular);
				else
					windMessage.setTimeConstantAngular(0);
				// Lightness has to be an integer. A value such as "50.5", or any non-numeric
				// field, throws NumberFormatException, which is not caught here, so picocli ends
				// the command with an error.
				windMessage.setLightness(Integer.parseInt(split[5]));
			} else {
				log.warn("Ignore wind, because is not configured right (see usage).");
			}

		}

		// If loading throws a RuntimeException, the command-line values already set above remain
		// in effect.
		try {
			// load information from the persistent storage for optional parameters.
			final ServerInformation information = this.persistentService.getServerInformation();
			if (this.password.isEmpty())
				this.serverInformation.setPassword(information.getPassword());
			if (this.scenario.equals(DEFAULT_SCENARIO))
				this.serverInformation.setScenario(information.getScenario());
			if (this.type.equals(DEFAULT_TYPE))
				this.serverInformation.setType(information.getType());
			if (this.session.startsWith(DEFAULT_SESSION_PREFIX))
				this.serverInformation.setSession(information.getSession());
			// An explicit -p 62500 cannot be told apart from the default and is also replaced by
			// the stored port.
			if (this.port == Integer.parseInt(DEFAULT_PORT))
				this.serverInformation.setPort(information.getPort());
			// Replaces the server-port value set earlier when no publish port was given.
			if (this.publishPort == -1)
				this.serverInformation.setPublishPort(information.getPublishPort());
			// A boolean flag can only be switched on from the command line; when it is off, the
			// stored value decides.
			if (!this.local)
				this.serverInformation.setLocal(information.isLocal());
			if (!this.fixScene)
				this.serverInformation.setFixScene(information.isFixScene());
			if (this.domain.isEmpty()) {
				this.serverInformation.setDomain(information.getDomain());
			}
		}catch (RuntimeException e) {
			log.error(e.getMessage());
		}

		// Stored wind values are set as they are, without the km/h and degree conversions applied
		// to the option.
		if(this.wind.equals(DEFAULT_WIND)) {
			try {
				final Wind storedWind = this.persistentService.getWindInformation();
				windMessage.setContinuousVelocity(storedWind.getContinuousVelocity());
				windMessage.setContinuousDirection(storedWind.getContinuousDirection());
				windMessage.setTurbulentVelocityAmplitude(storedWind.getTurbulentVelocityAmplitude());
				windMessage.setTimeConstantAmplitude(storedWind.getTimeConstantAmplitude());
				windMessage.setTimeConstantAngular(storedWind.getTimeConstantAngular());
				windMessage.setLightness(storedWind.getBrightness());
			}catch (RuntimeException e) {
				log.error(e.getMessage());
			}
		}

		// Logs the merged values after stored settings have been applied.
		log.info("Starting the Server vor session {} with scenario {} on port {} (publish-port: {})",
				serverInformation.getSession(),
				serverInformation.getScenario(),
				serverInformation.getPort(), serverInformation.getPublishPort());
		if(this.serverPassword!=null && !this.serverPassword.isEmpty()) {
			if(this.noClientPW)
				this.serverInformation.setClientPW(this.serverPassword);
			// gensalt creates a new salt each time, so the stored hash differs between runs even
			// for the same password.
			this.serverInformation.setServerPassword(BCrypt.hashpw(this.serverPassword, BCrypt.gensalt()));
		}else {
			final RandomPasswordGenerator randomPasswordGenerator = new RandomPasswordGenerator();
			final String pwString = randomPasswordGenerator.generateCommonTextPassword();
			// The generated password appears in plain text only in this log line, and in clientPW
			// when noClientPW is set; only its hash is kept as the server password.
			log.info("No backend password set, setting random password: {}", pwString);
			if(this.noClientPW)
				this.serverInformation.setClientPW(pwString);
			this.serverInformation.setServerPassword(BCrypt.hashpw(pwString, BCrypt.gensalt()));
		}

		// getLocalHost can throw UnknownHostException, which leaves call without starting the
		// server.
		this.serverController.start(InetAddress.getLocalHost());

		if(this.openGUI) {
			final String serverPort = System.getProperty("server.port");
			URLOpener.openURL("http://"+(this.domain.isEmpty()?"localhost":this.domain)+":"+((serverPort!=null)?serverPort:"8080"));
		}
		return 0;
	}

	/**
	 * Read by Server.run after execute, to halt the JVM once the usage text has been printed.
	 */
	public boolean isHelpRequested() {
		return helpRequested;
	}
}
