/*
 * Test host that scans com.af.v4 the way a real host does and registers RecordingLogic as the
 * Logic proxy. Tests can then read which Logic names ran with which parameters, and can make
 * chosen names fail.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 测试用宿主应用：与宿主一样扫描 com.af.v4，并提供记录调用的 Logic 服务
 *
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class MqTestApplication {

    @Bean
    public RecordingLogic recordingLogic() {
        return new RecordingLogic();
    }

    /**
     * 记录每次 Logic 调用（名称 -> 参数列表）；名称在 failing 中的 Logic 抛出异常
     */
    public static class RecordingLogic implements ILogicServiceProxy {

        /**
         * Concurrent collections are used because calls may arrive on threads other than the test
         * thread that polls them; computeIfAbsent creates each name's list once, even when first
         * calls race.
         */
        public final Map<String, List<String>> calls = new ConcurrentHashMap<>();

        public final Set<String> failing = ConcurrentHashMap.newKeySet();

        @Override
        public Object run(String logicName, String params) {
            calls.computeIfAbsent(logicName, name -> new CopyOnWriteArrayList<>()).add(params);
            // The call is recorded before the failure check, so a failing Logic still appears in
            // calls, and tests count attempts that way.
            if (failing.contains(logicName)) {
                throw new IllegalStateException("Logic执行失败: " + logicName);
            }
            return null;
        }
    }
}
