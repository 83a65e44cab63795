package com.drarenor.processor.enums;

/**
 * UNEXPECTED: IAM or the broker failed; AUTHENTY: the caller was refused; MQ: the queue is taken.
 */
public enum RegisterErrorTypeEnum {
	UNEXPECTED, AUTHENTY, MQ
}
