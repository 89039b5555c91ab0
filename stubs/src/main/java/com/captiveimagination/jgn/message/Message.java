// Stand-in for the JGN network library: the base of every message.
package com.captiveimagination.jgn.message;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class Message implements Serializable, Cloneable {
	/** The sender; the server stamps each message that it receives. -1 is the server. */
	private short playerId = -1;
	/** The player that the message is for, -1 for none (everyone). */
	private short destinationPlayerId = -1;
	private long id;

	@Override
	public Message clone() {
		try {
			return (Message) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class name and every field, e.g. for a client's output. */
	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
		for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				try {
					final Object value = field.get(this);
					text.append(field.getName()).append('=').append(value instanceof Object[] array ? Arrays.toString(array)
							: value instanceof float[] array ? Arrays.toString(array) : value).append(' ');
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return text.append('}').toString();
	}
}
