// Stand-in for one of the game's network messages (the game's classes can't be had): one frame of a helicopter's
// flight: 29 values and a time.
package Messages;

import com.captiveimagination.jgn.message.Message;

import lombok.Getter;
import lombok.Setter;

public class RemoteStatusMessage21 extends Message {
	private final short player;
	/** The 29 values in the constructor's order. */
	@Getter
	private final float[] values;
	@Getter
	@Setter
	private long time;

	public RemoteStatusMessage21(short player, float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7,
			float v8, float v9, float v10, float v11, float v12, float v13, float v14, float v15, float v16, float v17,
			float v18, float v19, float v20, float v21, float v22, float v23, float v24, float v25, float v26, float v27,
			float v28, long time) {
		this.player = player;
		this.values = new float[] {v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18,
				v19, v20, v21, v22, v23, v24, v25, v26, v27, v28};
		this.time = time;
	}
}
