package info.helix.server.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The session password as it is stored in password.json.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PasswordDto {
    private String password;
}
