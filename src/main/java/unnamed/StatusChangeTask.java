package unnamed;

public final class StatusChangeTask extends Handler {

	private int mode;

	private int kind;

	private StatusScreen target;

	private long startTime;

	private int successes = 0;

	private int value;

	public StatusChangeTask(int kind, StatusScreen target) {
		this.kind = kind;
		this.target = target;
	}

	public final void start() {
		int code;
		Bytes2 data;
		Response response;

		value = 0;
		switch (kind) {
		case 2:
			value = target.getScoreMid();
			break;
		case 3:
			value = target.getScoreLow();
			break;
		case 14:
			value = target.getScoreHigh();
			break;
		}
		if (0 == value) {
			value = super.client.nextTransactionId();
			mode = 0;
		} else {
			mode = 1;
		}

		data = new Bytes2();
		data.writeString(((Contact) target).getEmail());
		data.writeByte(0);
		data.writeByte(value);
		data.writeByte(kind);
		data.writeInt(0);

		response = null;
		switch (mode) {
		case 0:
			code = 8;
			response = new Response(19, code, data.toBytes());
			break;
		case 1:
			code = 10;
			response = new Response(19, code, data.toBytes());
			value = 0;
			break;
		}

		send(response);
		startTime = System.currentTimeMillis();
	}

	public final boolean handle(Bytes bytes) {
		if (!(bytes instanceof Response)) {
			return false;
		}

		Response response;
		response = (Response) bytes;
		if (response.service == 19 && response.command == 14) {
			int rc;
			byte[] payload = response.getPayload();
			rc = Bytes2.readInt(payload, 0, false);
			if (0 == rc) {
				// Apply change.
				switch (kind) {
				case 2:
					target.setScoreMid(value);
					break;
				case 3:
					target.setScoreLow(value);
					break;
				case 14:
					target.setScoreHigh(value);
					break;
				}
				Client.refreshStatus(target);
			}
			successes++;
			return true;
		}

		return false;
	}

	public final boolean hasSuccess() {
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

	public final int getProgress() {
		return successes * 100;
	}

}
