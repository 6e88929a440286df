/*
 * Changes a buddy's entry on one of the lists picked by kind (2, 3 or 14) with one SNAC request in
 * family 19, then waits for a family-19 command-14 reply. When the buddy has no id for that list,
 * it sends command 8 with a fresh transaction id and stores that id on success. Otherwise it sends
 * command 10 with the existing id and stores 0 on success. start() must run before handle(). The
 * task is ready after one reply and expires three seconds after start.
 */
package unnamed;

public final class StatusChangeTask extends Task {

	private int mode;

	private int kind;

	private Buddy target;

	private long startTime;

	private int successes = 0;

	private int value;

	public StatusChangeTask(int kind, Buddy target) {
		this.kind = kind;
		this.target = target;
	}

	public final void start() {
		int code;
		StringUtils2 data;
		SnacPacket request;

		value = 0;
		switch (kind) {
		case 2:
			value = target.getPermitId();
			break;
		case 3:
			value = target.getDenyId();
			break;
		case 14:
			value = target.getIgnoreId();
			break;
		}
		// A zero id means no entry; e.g. kind 3 with deny id 0 sends command 8 with a new id,
		// while deny id 7 sends command 10 with 7 and later stores 0. Any other kind always takes
		// the new-id path.
		if (0 == value) {
			value = super.client.nextTransactionId();
			mode = 0;
		} else {
			mode = 1;
		}

		data = new StringUtils2();
		data.writeString(target.getUin());
		data.writeShort(0);
		data.writeShort(value);
		data.writeShort(kind);
		data.writeShort(0);

		request = null;
		switch (mode) {
		case 0:
			code = 8;
			request = new SnacPacket(19, code, data.toByteArray());
			break;
		case 1:
			code = 10;
			request = new SnacPacket(19, code, data.toByteArray());
			value = 0;
			break;
		}

		send(request);
		startTime = System.currentTimeMillis();
	}

	public final boolean handle(Packet packet) {
		if (!(packet instanceof SnacPacket)) {
			return false;
		}

		SnacPacket response = (SnacPacket) packet;
		if (response.getFamily() == 19 && response.getCommand() == 14) {
			int rc;
			byte[] payload = response.getPayload();
			rc = StringUtils2.readShort(payload, 0);
			// Any matching reply counts toward readiness, but only result code 0 writes the id to
			// the buddy.
			if (0 == rc) {
				// Apply change.
				switch (kind) {
				case 2:
					target.setPermitId(value);
					break;
				case 3:
					target.setDenyId(value);
					break;
				case 14:
					target.setIgnoreId(value);
					break;
				}
				Application.refreshStatus(target);
			}
			successes++;
			return true;
		}

		return false;
	}

	public final boolean isReady() {
		if (successes > 0) {
			return true;
		}
		return false;
	}


	public final boolean isExpired() {
		if (startTime + 3000 < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * 100 once a reply has been handled, else 0.
	 */
	public final int getProgress() {
		return successes * 100;
	}

}
