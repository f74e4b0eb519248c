/*
 * Starts a Spring application that scans com.af.v4 so the messaging module's beans load, and
 * supplies the Logic proxy that module needs; this proxy only logs each Logic name and its
 * parameters, then returns null. On startup, a runner goes through every configured RabbitMQ
 * connection, declares each listen queue and sends one text message to it. It then sends to the
 * default Logic topic four ways: synchronously, asynchronously with a callback Logic name,
 * asynchronously with a callback function, and one-way.
 */
package com.af.v4.example;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.mq.RocketMQProducer;
import com.af.v4.system.common.mq.rabbitMQ.MultiRabbitConnectionManager;
import com.af.v4.system.common.mq.rabbitMQ.MultiRabbitProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例宿主应用
 * <p>
 * 按宿主应用的方式使用消息模块：扫描 com.af.v4，并提供 ILogicServiceProxy
 * </p>
 *
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 代替宿主应用的 Logic 引擎：只记录被要求执行的 Logic 名称与参数
     *
     * @return Logic服务代理
     */
    @Bean
    public ILogicServiceProxy logicServiceProxy() {
        // A lambda is enough because ILogicServiceProxy has a single method, and any caller
        // reading the result gets null.
        return (logicName, params) -> {
            LOGGER.info("[Logic] 执行 Logic [{}]，参数：{}", logicName, params);
            return null;
        };
    }

    /**
     * 启动时声明各连接的监听队列并各投递一条消息，再以四种方式各发送一次 RocketMQ 消息
     *
     * @return 启动任务
     */
    @Bean
    public ApplicationRunner sendOnStart(MultiRabbitProperties properties,
                                         MultiRabbitConnectionManager connectionManager,
                                         RocketMQProducer producer) {
        return args -> {
            properties.getConnections().forEach((name, config) -> {
                // Each connection gets its own RabbitAdmin, so queues are declared on that
                // connection's broker before anything is sent to them.
                RabbitAdmin admin = new RabbitAdmin(connectionManager.getConnectionFactory(name));
                for (String queue : config.getListenQueues()) {
                    admin.declareQueue(new Queue(queue));
                    // The queue name is passed as the routing key, and the payload text names the
                    // connection so each delivery can be told apart.
                    connectionManager.getRabbitTemplate(name).convertAndSend(queue, "来自连接 " + name + " 的示例消息");
                    LOGGER.info("[RabbitMQ] 已投递示例消息: 连接=[{}], 队列=[{}]", name, queue);
                }
            });

            String topic = RocketMQProducer.DEFAULT_LOGIC_TOPIC;
            LOGGER.info("[RocketMQ] syncSend 结果: {}", producer.syncSend(topic, "sync", "同步消息"));
            // Per the producer tests, the named Logic is run through the proxy above once the send
            // completes, so here it only shows up in the log.
            producer.asyncSend(topic, "async", "异步消息（回调Logic）", "exampleSendCallback");
            producer.asyncSend(topic, "async", "异步消息（回调函数）", sendResult ->
                LOGGER.info("[RocketMQ] asyncSend 回调函数结果: {} {}", sendResult.getMsgId(), sendResult.getSendStatus()));
            producer.sendOneway(topic, "oneway", "单向消息");
            LOGGER.info("[RocketMQ] sendOneway 已发送");
        };
    }
}
