// Stand-in for one of the game's network messages (the game's classes can't be had): the wind and light of the
// scene. Compared by value.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class WindMessage extends Message {
	private double continuousVelocity;
	private double continuousDirection;
	private double turbulentVelocityAmplitude;
	private double timeConstantAmplitude;
	private double timeConstantAngular;
	private int lightness;
}
