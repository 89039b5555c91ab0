/*
 * Sets up STOMP over WebSocket: one endpoint path registered for both native WebSocket and SockJS
 * clients, limited to configured origins, and an in-memory simple broker for the topics
 * SocketController publishes to.
 */
package info.helix.server.websocket.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    /**
     * Read from the AllowedOrigins property; a comma-separated value is split into the array, and
     * the default in the annotation applies when the property is unset.
     */
    @Value("${AllowedOrigins:http://localhost:3000}")
    private String[] allowedOrigins;

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint("/heli-x-server/v1/ws").setAllowedOrigins(allowedOrigins);
        // The same path is registered a second time with SockJS for clients that cannot open a
        // native WebSocket.
        registry.addEndpoint("/heli-x-server/v1/ws").setAllowedOrigins(allowedOrigins)
                .withSockJS();
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry config) {
        config.enableSimpleBroker("/player", "/serverInformation", "/wind", "/flights", "/flyState", "/banned");
    }
}
