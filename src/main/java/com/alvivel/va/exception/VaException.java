/*
 * Unchecked exception that keeps a service status code, a message key and its arguments. Its
 * message is the key followed by the printed array, so key k with args {"05", "expired"} reads "k
 * [05, expired]".
 */
package com.alvivel.va.exception;

import java.util.Arrays;

/**
 * 证书验证服务异常，保留错误代码、消息键及其参数
 */
public class VaException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String messageKey;
	private final String[] args;

	/**
	 * @param code       错误代码（服务返回的处理状态）
	 * @param messageKey 消息键
	 * @param args       消息参数
	 */
	public VaException(String code, String messageKey, String[] args) {
		super(messageKey + " " + Arrays.toString(args));
		this.code = code;
		this.messageKey = messageKey;
		this.args = args;
	}

	public String getCode() {
		return code;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String[] getArgs() {
		return args;
	}
}
