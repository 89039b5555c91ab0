/*
 * Loads the scene list once at startup from scenes.json on the classpath and exposes it through
 * the generated getter.
 */
package info.helix.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import info.helix.server.dto.Scenes;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScenesService {

    @Getter
    private Scenes[] scenes = new Scenes[0];
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Runs after field injection, so resourceLoader is available here.
     */
    @PostConstruct
    public void init() {
        ObjectMapper objectMapper = new ObjectMapper();
        Resource resource;
        try {
            resource = resourceLoader.getResource("classpath:scenes.json");
            scenes = objectMapper.readValue(resource.getInputStream(), Scenes[].class);
        } catch (IOException e) {
            log.error("Error during read scenes. {}", e.getMessage());
        }
    }
}
