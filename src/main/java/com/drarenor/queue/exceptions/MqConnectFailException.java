/*
 * Checked exception for a failed broker connection that keeps both the message and the cause.
 */
package com.drarenor.queue.exceptions;

public class MqConnectFailException extends Exception {

	private static final long serialVersionUID = 1L;

	public MqConnectFailException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
