/*
 * Unchecked business error that carries only a message.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 *
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
