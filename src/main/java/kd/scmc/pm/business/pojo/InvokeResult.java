package kd.scmc.pm.business.pojo;

/**
 * The answer of a service call: success with data (and a note), or failure with a message.
 */
public class InvokeResult {

	private final boolean success;
	private final Object data;
	private final String message;

	private InvokeResult(boolean success, Object data, String message) {
		this.success = success;
		this.data = data;
		this.message = message;
	}

	public static InvokeResult success(Object data) {
		return new InvokeResult(true, data, null);
	}

	public static InvokeResult success(Object data, String message) {
		return new InvokeResult(true, data, message);
	}

	public static InvokeResult failure(String message) {
		return new InvokeResult(false, null, message);
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}
}
