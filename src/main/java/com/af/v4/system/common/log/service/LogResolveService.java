package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 操作日志处理服务
 *
 */
@Service
public class LogResolveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    /**
     * 输出操作日志
     *
     * @param className 类名
     * @param methodName 方法名
     * @param businessType 业务类型
     * @param title 标题
     * @param operatorType 操作人类别
     * @param operParams 操作参数
     * @param costTime 耗时（毫秒）
     * @param e 异常，成功时为null
     */
    public void resolveLog(String className, String methodName, String businessType, String title,
                           String operatorType, String operParams, long costTime, Throwable e) {
        String format = "[操作日志] {}，方法：{}.{}，业务类型：{}，操作人类别：{}，参数：{}，耗时：{}ms";
        // A null e means success and logs at info, otherwise at error. The format has seven
        // placeholders, so e, passed as an extra last argument, is printed as a stack trace.
        if (e == null) {
            LOGGER.info(format, title, className, methodName, businessType, operatorType, operParams, costTime);
        } else {
            LOGGER.error(format, title, className, methodName, businessType, operatorType, operParams, costTime, e);
        }
    }
}
