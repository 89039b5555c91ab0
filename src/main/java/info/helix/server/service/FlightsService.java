package info.helix.server.service;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import info.helix.server.dto.FlightDetails;
import info.helix.server.dto.Player;
import info.helix.server.dto.ServerInformation;
import info.helix.server.websocket.SocketController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class FlightsService {
    private final ServerInformation serverInformation;
    @Getter
    private List<FlightDetails> flights = new ArrayList<>();
    @Setter
    private String heliXResourcesPath = "";
    private final ResourcePatternResolver resourcePatternResolver;
    private final FlyService flyService;
    private final XmlMapper xmlMapper;
    private SocketController socketController;
    private final PlayerService playerService;

    private boolean startUpScheduleDone;

    protected FlightsService(ResourcePatternResolver resourcePatternResolver, SocketController socketController,
                             ServerInformation serverInformation, FlyService flyService, PlayerService playerService) {
        this.playerService = playerService;
        this.resourcePatternResolver = resourcePatternResolver;
        this.flyService = flyService;
        xmlMapper = new XmlMapper();
        this.socketController = socketController;
        this.serverInformation = serverInformation;
    }

    /**
     * Rescans every 5 minutes, starting 5 s after startup. The list is replaced and sent even when
     * unchanged.
     */
    @Scheduled(fixedRate = 300000, initialDelay = 5000)
    public void readFlights() throws IOException {
        log.debug("Search for new Flights");
        flights = processDirectory(heliXResourcesPath);
        socketController.send(flights);
        if (!startUpScheduleDone && serverInformation.isScheduleFlights()) {
            // This is set even when the first scan finds no flights, so scheduling is never tried
            // again.
            startUpScheduleDone = true;
            List<String> flyURLs = new ArrayList<>();
            flights.forEach(details -> {
                flyURLs.add(details.getFlight());
            });
            // Random play order. Repeat mode with a 1 s wait makes FlyService put each flight back
            // in the queue after it plays.
            Collections.shuffle(flyURLs);
            for (String flight : flyURLs) {
                // Lookup is by fly URL. If two XML files point to the same fly file, the first
                // match is queued both times.
                Optional<FlightDetails> flightDetails = flights.stream().filter(details -> details.getFlight().equals(flight)).findFirst();
                if (flightDetails.isPresent()) {
                    FlightDetails details = flightDetails.get();
                    details.setRepeatFlight(true);
                    details.setWaitTimeAfterPlayback(1);
                    flyService.addFlyToQueue(details);
                }
            }
        }
    }

    /**
     * Writes a player's recorded flight as a fly file with its flight description in a folder of the
     * category "Recorded" under the resources path, and rescans, so that it joins the catalogue.
     */
    public void saveRecording(short playerId) throws PlayerNotFoundException, IOException {
        final Player player = playerService.getPlayer(playerId);
        final String fly = flyService.getRecordedFly(playerId);
        final Path folder = Files.createDirectories(Paths.get(heliXResourcesPath, "Recorded",
                player.getName() + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))));
        Files.writeString(folder.resolve("flight.txt"), fly);
        // Only the elements that are read back: Name and Category come from the path.
        final Map<String, String> details = new LinkedHashMap<>();
        details.put("Flight", "flight.txt");
        details.put("HelicopterToLoad", player.getHelicopter());
        details.put("EnvironmentToLoad", serverInformation.getScenario());
        xmlMapper.writer().withRootName("FlightDescription").writeValue(folder.resolve("flight.xml").toFile(), details);
        readFlights();
    }

    /**
     * This method is used to read and parse all XML files in the given path including all sub dirs.
     *
     * @param directoryPath the directory to search XML files for.
     * @return the parsed flights whose fly file exists.
     */
    public List<FlightDetails> processDirectory(String directoryPath) throws IOException {
        List<FlightDetails> documents = new ArrayList<>();
        // A null path gives an empty list without scanning.
        if (directoryPath == null) {
            return documents;
        }
        try {
            Resource[] resources = loadResources(directoryPath);
            for (Resource resource : resources) {
                try (InputStream inputStream = resource.getInputStream()) {
                    // getFile throws FileNotFoundException for resources that are not plain files.
                    // That is caught below and ends the whole scan, keeping what was collected so
                    // far.
                    FlightDetails document = parseXMLFile(inputStream,resource.getFile());
                    if (document == null) {
                        continue;
                    }
                    // The fly path is relative to the XML file's folder. Spaces become %20 so
                    // URI.resolve accepts them: "my fly.txt" next to /d/a.xml gives
                    // file:/d/my%20fly.txt.
                    URI fullFlightUri = resource.getFile().getParentFile().toURI().resolve(document.getFlight().replace(" ", "%20"));
                    if (Files.exists(Paths.get(fullFlightUri))) {
                        // Stored as a URL because FlyService opens it with URL.openStream.
                        document.setFlight(fullFlightUri.toURL().toExternalForm());
                        documents.add(document);
                    } else {
                        log.warn("Fly file not found: {}", fullFlightUri);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            log.error("Resources directory not found: {}", e.getMessage());
        }
        return documents;
    }

    /**
     * This method uses Resource pattern resolver to find matching files (all XML files).
     *
     * @param directoryPath the directory to search in
     * @return the resolved resources in a dir.
     * @throws IOException if the resources can not be resolved
     */
    private Resource[] loadResources(String directoryPath) throws IOException {
        return resourcePatternResolver.getResources((directoryPath.startsWith("classpath:") ? "" : "file:") + directoryPath + "/**/*.xml");
    }

    /**
     * This method parses the XML file to a DTO.
     *
     * @param xmlFile      the XML file to parse
     * @param file         the file, used for logging
     * @return the parsed FlightDetails object, or null if parsing fails.
     */
    public FlightDetails parseXMLFile(InputStream xmlFile, File file) {
        try {
            return xmlMapper.readValue(xmlFile, FlightDetails.class);
        } catch (IOException e) {
            log.debug("Fehler beim Parsen der Datei {}: {}", file.toString(), e.getMessage());
            return null;
        }
    }
}
