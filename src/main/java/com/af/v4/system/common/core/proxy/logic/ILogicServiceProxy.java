package com.af.v4.system.common.core.proxy.logic;

/**
 * Logic 服务代理
 * <p>
 * 由宿主应用提供实现（其业务逻辑引擎），本模块只通过它按名称执行 Logic
 * </p>
 *
 */
public interface ILogicServiceProxy {

    /**
     * 执行 Logic
     *
     * @param logicName Logic名称
     * @param params 参数
     * @return 执行结果
     */
    Object run(String logicName, String params);
}
