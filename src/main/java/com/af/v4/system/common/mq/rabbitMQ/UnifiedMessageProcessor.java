/*
 * Once the application is ready, walks the listen-queues of each enabled connection and registers
 * one listener container per queue in Spring's RabbitListenerEndpointRegistry. Each container is
 * built by the factory that MultiRabbitConnectionManager prepared for that connection during its
 * @PostConstruct. Every delivery is wrapped in a JSON envelope holding the body text and delivery
 * metadata, then passed to the logic whose name equals the queue name. A message is acknowledged
 * after the logic returns and rejected without requeue on any exception. Registration errors are
 * logged per queue and do not stop the other queues.
 */
package com.af.v4.system.common.mq.rabbitMQ;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.uuid.IdUtils;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerEndpoint;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 统一消息处理器
 * <p>
 * 负责动态注册RabbitMQ监听器，并将消息统一转发给Logic处理
 * 每个队列绑定到对应同名的Logic进行处理
 * </p>
 *
 */
@Component
@ConditionalOnProperty(prefix = "rabbitmq", name = "enabled", havingValue = "true")
public class UnifiedMessageProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnifiedMessageProcessor.class);

    /**
     * Logic服务代理
     */
    private final ILogicServiceProxy logicService;

    /**
     * RabbitMQ多连接配置
     */
    private final MultiRabbitProperties properties;

    /**
     * 多连接管理器
     */
    private final MultiRabbitConnectionManager connectionManager;

    /**
     * 监听器端点注册表
     */
    private final RabbitListenerEndpointRegistry registry;

    /**
     * 监听器计数器
     */
    private final AtomicInteger listenerCounter = new AtomicInteger(0);

    public UnifiedMessageProcessor(MultiRabbitProperties properties,
                                   MultiRabbitConnectionManager connectionManager,
                                   RabbitListenerEndpointRegistry registry,
                                   ILogicServiceProxy logicService) {
        this.properties = properties;
        this.connectionManager = connectionManager;
        this.registry = registry;
        this.logicService = logicService;
    }

    /**
     * 动态注册RabbitMQ监听器
     * <p>
     * 根据配置中的listen-queues列表，为每个队列动态创建监听器
     * 统一由 processUnifiedMessage 方法处理，根据当前连接名称和队列名称实现消息路由
     * </p>
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initializeRabbitListeners() {
        // This is the same empty check the connection manager makes, so with nothing configured no
        // listener is registered.
        if (properties.getConnections() == null || properties.getConnections().isEmpty()) {
            LOGGER.info("[RabbitMQ] 未配置任何RabbitMQ连接，跳过初始化");
            return;
        }

        LOGGER.info("[RabbitMQ] 开始动态注册RabbitMQ消息监听器...");
        
        int totalListeners = 0;
        
        // 遍历所有连接配置
        for (Map.Entry<String, MultiRabbitProperties.ConnectionConfig> entry : properties.getConnections().entrySet()) {
            String connectionName = entry.getKey();
            // getListenQueues is used below without a null check, so an enabled connection needs a
            // non-null list.
            MultiRabbitProperties.ConnectionConfig config = entry.getValue();
            
            // 跳过未启用或未配置监听队列的连接
            if (!Boolean.TRUE.equals(config.getEnabled()) || config.getListenQueues().isEmpty()) {
                continue;
            }
            
            // 为当前连接的每个队列注册监听器
            for (String queueName : config.getListenQueues()) {
                // Blank queue names are skipped and do not add to the total.
                if (StringUtils.hasText(queueName)) {
                    registerDynamicListener(connectionName, queueName);
                    // The total counts attempts, because registerDynamicListener swallows its own
                    // errors and returns normally even when registration fails.
                    totalListeners++;
                }
            }
            
            // The logged number is the raw list size, blanks included, so ["a", ""] logs 2 even
            // though only one listener was attempted.
            LOGGER.info("[RabbitMQ] 连接 [{}] 注册了 {} 个队列监听器", connectionName, config.getListenQueues().size());
        }
        
        LOGGER.info("动态注册RabbitMQ监听器完成，共注册 {} 个监听器", totalListeners);
    }

    /**
     * 动态注册单个监听器
     * <p>
     * 为指定的连接和队列创建监听器容器，使用对应连接的容器工厂
     * </p>
     *
     * @param connectionName 连接名称
     * @param queueName 队列名称
     */
    private void registerDynamicListener(String connectionName, String queueName) {
        try {
            // 检查连接是否存在
            if (!connectionManager.hasConnection(connectionName)) {
                LOGGER.error("[RabbitMQ] 连接 [{}] 不存在，无法注册队列 [{}] 的监听器", connectionName, queueName);
                return;
            }
            
            // 创建监听器端点
            SimpleRabbitListenerEndpoint endpoint = new SimpleRabbitListenerEndpoint();
            // The id includes a counter, so the same queue listed twice still gets two different
            // container ids instead of clashing in the registry.
            endpoint.setId(generateListenerId(connectionName, queueName));
            endpoint.setQueueNames(queueName);
            // The lambda captures connectionName and queueName, which lets the one shared handler
            // know which connection and queue each message came from.
            endpoint.setMessageListener((ChannelAwareMessageListener) (message, channel) -> 
                processUnifiedMessage(message, channel, connectionName, queueName));
            
            // 使用对应连接的容器工厂
            SimpleRabbitListenerContainerFactory containerFactory = 
                connectionManager.getContainerFactory(connectionName);
            
            // 注册监听器容器
            registry.registerListenerContainer(endpoint, containerFactory, true);
            
            // Registration above passes startImmediately=true, so the container begins consuming
            // at once. Because the application is already ready, the registry's own startup would
            // not start it.
            LOGGER.info("[RabbitMQ] 成功注册监听器: 连接=[{}], 队列=[{}], ID=[{}]", 
                connectionName, queueName, endpoint.getId());
            
        } catch (Exception e) {
            // Everything is caught, so one failed registration does not end the loop in
            // initializeRabbitListeners.
            LOGGER.error("[RabbitMQ] 注册监听器失败: 连接=[{}], 队列=[{}]", connectionName, queueName, e);
        }
    }

    /**
     * 统一消息处理方法
     * <p>
     * 接收来自RabbitMQ的消息，根据队列名称路由到对应的Logic进行处理
     * </p>
     *
     * @param message 消息对象
     * @param channel 通道对象
     * @param connectionName 连接名称
     * @param queueName 队列名称，作为Logic的名称
     */
    private void processUnifiedMessage(Message message, Channel channel, String connectionName, String queueName) {
        // This id is generated locally for each delivery and is not the AMQP message id, so a
        // redelivered message gets a new one.
        String messageId = IdUtils.fastSimpleUUID();
        // Delivery tags are scoped to a channel, which is why ack and nack below use the same
        // channel that received the message.
        long deliveryTag = message.getMessageProperties().getDeliveryTag();
        
        LOGGER.info("[RabbitMQ] 接收消息: 连接=[{}], 队列=[{}], 消息ID=[{}], 投递标签=[{}]", 
            connectionName, queueName, messageId, deliveryTag);

        try {
            // 构建消息数据
            JSONObject data = buildMessageData(message, connectionName, queueName, messageId);
            
            // 根据队列名称执行对应的Logic（每个队列绑定同名的Logic）
            LOGGER.debug("[RabbitMQ] 调用Logic处理消息: logic=[{}], 连接=[{}], 队列=[{}]", 
                queueName, connectionName, queueName);
            // The queue name doubles as the logic name, so queue "order.created" runs logic
            // "order.created". The message is acknowledged only if run returns without throwing.
            logicService.run(queueName, data.toString());
            
            // 手动确认消息
            channel.basicAck(deliveryTag, false);
            LOGGER.info("[RabbitMQ] 消息处理成功并已确认: 连接=[{}], 队列=[{}], Logic=[{}]", 
                connectionName, queueName, queueName);
            
        } catch (Exception e) {
            LOGGER.error("[RabbitMQ] 消息处理失败: 队列=[{}], Logic=[{}], 错误: {}", 
                queueName, queueName, e.getMessage(), e);
            
            try {
                // 判断是否重新入队（当前固定为false）
                boolean requeue = shouldRequeueOnError(e);
                // multiple=false rejects only this delivery, and with requeue false the broker
                // drops the message or dead-letters it if the queue has a dead-letter exchange.
                channel.basicNack(deliveryTag, false, requeue);
                
                LOGGER.warn("[RabbitMQ] 消息已拒绝: 队列=[{}], 重新入队=[{}]", queueName, requeue);
            } catch (Exception ackException) {
                // If the nack itself fails, the delivery stays unacknowledged until the channel
                // closes, and then the broker requeues it.
                LOGGER.error("[RabbitMQ] 消息确认操作失败: 队列=[{}]", queueName, ackException);
            }
        }
    }

    /**
     * 判断异常时是否应该重新入队
     *
     * @param e 异常对象
     * @return 是否重新入队
     */
    private boolean shouldRequeueOnError(Exception e) {
        // 默认策略：不重新入队，避免死循环
        return false;
    }

    /**
     * 构建消息数据
     *
     * @param message 原始MQ消息
     * @param connectionName 连接名称
     * @param queueName 队列名称
     * @param messageId 消息ID
     * @return 构建的消息数据JSONObject
     */
    private JSONObject buildMessageData(Message message, String connectionName, String queueName, String messageId) {
        // Example envelope: {"messageId": "...", "connectionName": "main", "queueName": "q1",
        // "message": "<body text>", "timestamp": ...} plus exchange, routingKey, contentType and
        // headers when they are present.
        JSONObject data = new JSONObject();
        data.put("messageId", messageId);
        data.put("connectionName", connectionName);
        data.put("queueName", queueName);
        // The body is always decoded as UTF-8 text, whatever its contentType, so the container's
        // JSON converter plays no part here.
        data.put("message", new String(message.getBody(), StandardCharsets.UTF_8));
        // This is the time the message was processed here, not the time it was published.
        data.put("timestamp", System.currentTimeMillis());
        
        // 添加消息属性（排除消息体）
        if (message.getMessageProperties() != null) {
            // org.json removes a key when it is put with a null value, so a missing exchange,
            // routing key or content type is simply left out of the envelope.
            data.put("exchange", message.getMessageProperties().getReceivedExchange());
            data.put("routingKey", message.getMessageProperties().getReceivedRoutingKey());
            data.put("contentType", message.getMessageProperties().getContentType());
            
            if (message.getMessageProperties().getHeaders() != null) {
                // The header map is turned into a nested JSON object.
                data.put("headers", new JSONObject(message.getMessageProperties().getHeaders()));
            }
        }
        
        return data;
    }

    /**
     * 生成监听器ID
     *
     * @param connectionName 连接名称
     * @param queueName 队列名称
     * @return 监听器ID
     */
    private String generateListenerId(String connectionName, String queueName) {
        // For connection "main", queue "order.created" and a counter value of 3, this gives
        // "rabbit-listener-main-order_created-3". The counter is shared across all connections and
        // starts at 1.
        return String.format("rabbit-listener-%s-%s-%d", 
            connectionName, 
            queueName.replace(".", "_"), 
            listenerCounter.incrementAndGet());
    }
}
