package unnamed;

/**
 * Task that connects to a server and submits a response on a background thread.
 */
public final class SessionAuthTask implements Runnable {
	/**
	 * Session account.
	 */
	private String account;

	/**
	 * Authentication token.
	 */
	private String token;

	/**
	 * Resource name.
	 */
	private String resource;

	/**
	 * Protocol response.
	 */
	private volatile String response;

	/**
	 * Protocol request handler.
	 */
	private ProtocolConnection connection;

	/**
	 * Session.
	 */
	private EventDispatcher dispatcher;

	/**
	 * Notifications.
	 */
	private TaskListener callback;

	/**
	 * Gets a new instance.
	 * @param	session	the session
	 */
	public SessionAuthTask(EventDispatcher session) {
		this.account = "";
		this.response = null;
		this.callback = new TaskListener(this);
		this.dispatcher = session;
	}

	/**
	 * Cancels the task.
	 */
	public void cancel() {
		this.callback.show();
	}

	/**
	 * Implements Runnable#run(). 
	 */
	public void run() {
		String message = null;
		try {
			this.connection = new ProtocolConnection();
			final SrvLookup lookup = new SrvLookup();
			final String host = lookup.lookup(this.account);
			lookup.connection.close();
			final ProtocolResponse form = this.connection.connect(this.account,
				new StringBuffer("socket://").append(
					StringUtils.isEmpty(host)
						? new StringBuffer(this.account).append(":5222").toString()
						: host).toString());
			this.callback.showForm(form.childAt(0), form);

			// Wait for the response.
			while (null == this.response) {
				try {
					Thread.sleep(1000L);
				} catch (final Exception ignored) {
				}
			}
			if (0 == this.response.length()) {
				throw new BrowserException(0, 0);
			}
			final ProtocolResponse reply
				= this.connection.submit(this.response);
			if ("result".equals(reply.getAttribute("type"))) {
				final Account result = new Account();
				result.protocol = 2;
				result.login = new StringBuffer(this.resource).append("@")
					.append(this.account).toString();
				result.password = this.token;
				result.host = "";
				result.enabled = true;
				this.dispatcher.dispatch(Application.getInstance(), result);
			} else {
				message = ProtocolConnection.getErrorText(reply.findChild("error"));
			}
		} catch (final BrowserException e) {
			e.printStackTrace();
			// Code 0 is the user's cancel.
			if (0 != e.getCode()) {
				message = e.getMessage();
			}
		} catch (final Exception e) {
			e.printStackTrace();
			message = e.toString();
		}
		try {
			this.connection.disconnect();
		} catch (final Exception ignored) {
		}
		if (null == message) {
			this.callback.owner.close();
			this.dispatcher = null;
		} else {
			this.callback.showError(message);
		}
	}

	/**
	 * Specify the resource name.
	 * @param	resName	the resource name
	 */
	/* package */ void setResource(String resName) {
		this.resource = resName;
	}

	/**
	 * Specify an authentication token.
	 * @param	authToken	the authentication token
	 */
	/* package */ void setToken(String authToken) {
		this.token = Md5.encodeString(authToken);
	}

	/**
	 * Specify the protocol response.
	 * @param	hash	the response
	 */
	/* package */ void setResponse(String hash) {
		this.response = hash;
	}

	/**
	 * Sets the account and starts the task.
	 * @param	name	the account
	 */
	/* package */ void login(String name) {
		this.account = name;
		new Thread(this).start();
	}

	/**
	 * Sets an empty response, which aborts the waiting task.
	 */
	/* package */ void clearResponse() {
		this.response = "";
	}
}
