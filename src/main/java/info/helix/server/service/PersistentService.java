/*
 * Stores the server information, the password and the wind settings as pretty-printed JSON files
 * in a storage folder, which is created at startup and again when a new folder is set. The
 * password is written to its own file and put back into the server information when that is read.
 * Store methods only log write failures, while read methods throw a RuntimeException when a file
 * cannot be read.
 */
package info.helix.server.service;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import info.helix.server.dto.PasswordDto;
import info.helix.server.dto.ServerInformation;
import info.helix.server.dto.Wind;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PersistentService {

    @Getter
    private String persistentStoragePath = "data";

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The three file paths are built from the current folder on each call, so they follow a later
     * setPersistentStoragePath.
     */
    public Path getServerInformationPath() {
        return Path.of(persistentStoragePath, "serverInformation.json");
    }

    public Path getPasswordPath() {
        return Path.of(persistentStoragePath, "password.json");
    }

    public Path getWindPath() {
        return Path.of(persistentStoragePath, "wind.json");
    }

    /**
     * Sets the storage folder and creates it if it does not exist.
     */
    public void setPersistentStoragePath(String persistentStoragePath) {
        this.persistentStoragePath = persistentStoragePath;
        // Only the new folder is created; files in the old folder are neither moved nor read.
        init();
    }

    @PostConstruct
    private void init() {
        Path storagePath = Path.of(persistentStoragePath);
        if (!storagePath.toFile().exists()) {
            try {
                Files.createDirectories(storagePath);
            } catch (IOException e) {
                // A failure is only logged, so later writes into the missing folder fail and are
                // logged as well.
                log.error("Can not create persistent store directory: {}", storagePath.toFile().getAbsolutePath());
            }
        }
        log.info("Persistent storage path is {}", storagePath.toFile().getAbsolutePath());
    }

    public void storeServerInformation(ServerInformation serverInformation) {
        try {
            ObjectWriter writer = objectMapper.writer(new DefaultPrettyPrinter());
            writer.writeValue(getServerInformationPath().toFile(), serverInformation);
            PasswordDto passwordDto = new PasswordDto(serverInformation.getPassword());
            // The password goes into its own file as well; if this write fails after the first,
            // the two files disagree until the next store.
            writer.writeValue(getPasswordPath().toFile(), passwordDto);
        } catch (IOException e) {
            log.error("Can not create ServerInformation JSON String: {}", e.getMessage());
        }
    }

    public ServerInformation getServerInformation() {
        try {
            ServerInformation serverInformation = objectMapper.readValue(getServerInformationPath().toFile(), ServerInformation.class);
            PasswordDto passwordDto = objectMapper.readValue(getPasswordPath().toFile(), PasswordDto.class);
            // The password from its own file replaces whatever password the server information
            // file held, and both files must exist or the read throws.
            serverInformation.setPassword(passwordDto.getPassword());
            return serverInformation;
        } catch (IOException e) {
            log.error("Can not read ServerInformation from file: {}", getServerInformationPath());
            // Unlike the store methods, a read failure reaches the caller, wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public Wind getWindInformation() {
        try {
            // A missing or unreadable wind file throws a RuntimeException after logging.
            return objectMapper.readValue(getWindPath().toFile(), Wind.class);
        } catch (IOException e) {
            log.error("Can not read wind from file: {}", getWindPath());
            throw new RuntimeException(e);
        }
    }

    public void storeWindInformation(Wind wind) {
        try {
            ObjectWriter writer = objectMapper.writer(new DefaultPrettyPrinter());
            writer.writeValue(getWindPath().toFile(), wind);
        } catch (IOException e) {
            log.error("Can not create Wind JSON String: {}", e.getMessage());
        }
    }

}
