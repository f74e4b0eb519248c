package com.af.v4.system.common.log.enums;

/**
 * 操作人类别
 *
 */
public enum OperatorType {

    /**
     * 系统
     */
    SYSTEM
}
