/*
 * Carries wind settings between the server's WindMessage form and a Jackson-serialised bean. The
 * message constructor copies each of the six values in, and toWindMessage builds a fresh message
 * from them, so the two directions map the same fields. Lombok supplies the no-argument
 * constructor, accessors, equals/hashCode and toString.
 */
package info.helix.server.dto;

import Messages.WindMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * DTO wind connection between server and client
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Wind {

	private double continuousVelocity;
	
	private double continuousDirection;
	
	private double turbulentVelocityAmplitude;
	
	private double timeConstantAmplitude;
	
	private double timeConstantAngular;

	private int brightness;
	
	public Wind(WindMessage windMessage) {
		this.continuousVelocity = windMessage.getContinuousVelocity();
		this.continuousDirection = windMessage.getContinuousDirection();
		this.turbulentVelocityAmplitude = windMessage.getTurbulentVelocityAmplitude();
		this.timeConstantAmplitude = windMessage.getTimeConstantAmplitude();
		this.timeConstantAngular = windMessage.getTimeConstantAngular();
		// The message's lightness value is stored under the name brightness, so JSON clients see
		// "brightness".
		this.brightness = windMessage.getLightness();
	}
	
	/**
	 * Keeps Jackson from treating this conversion method as part of the JSON form.
	 */
	@JsonIgnore
	public WindMessage toWindMessage() {
		// The arguments are positional, so this order is the order the WindMessage constructor
		// receives them in.
		return new WindMessage(continuousVelocity, continuousDirection, turbulentVelocityAmplitude, timeConstantAmplitude, timeConstantAngular, brightness);
	}
}
