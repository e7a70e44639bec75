/*
 * Records the immutable outcome of a service call and is created only through the static
 * factories. Success carries data and an optional message; failure carries just a message and null
 * data.
 */
package kd.scmc.pm.business.pojo;

/**
 * 服务调用结果：成功返回数据（及提示），失败返回消息
 */
public class InvokeResult {

	private final boolean success;
	private final Object data;
	private final String message;

	/**
	 * The constructor is private so the success flag always matches the factory that was used.
	 */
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
