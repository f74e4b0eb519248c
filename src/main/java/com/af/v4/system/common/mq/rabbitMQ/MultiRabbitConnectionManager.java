/*
 * Builds and keeps one RabbitMQ client stack per enabled named connection in
 * MultiRabbitProperties: a CachingConnectionFactory, a RabbitTemplate on top of it and a listener
 * container factory with manual acknowledgement. Each piece is stored in its own concurrent map
 * keyed by connection name. All of them are built once in @PostConstruct. A connection that fails
 * validation or creation is logged and skipped, so later lookups by its name throw
 * IllegalArgumentException instead of returning null. One Jackson JSON converter is shared by
 * every template and container factory, and the getAll methods return copies of the maps.
 */
package com.af.v4.system.common.mq.rabbitMQ;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 多连接RabbitMQ连接管理器
 * <p>
 * 负责管理多个RabbitMQ连接实例的创建、配置和生命周期
 * 每个连接都有独立的ConnectionFactory、RabbitTemplate和监听器容器工厂
 * </p>
 *
 */
@Component
@ConditionalOnProperty(prefix = "rabbitmq", name = "enabled", havingValue = "true")
public class MultiRabbitConnectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiRabbitConnectionManager.class);

    /**
     * 多连接配置
     */
    private final MultiRabbitProperties properties;

    /**
     * 消息转换器
     */
    private final MessageConverter messageConverter;

    /**
     * 连接工厂映射：连接名 -> ConnectionFactory
     */
    private final Map<String, ConnectionFactory> connectionFactories = new ConcurrentHashMap<>();

    /**
     * RabbitTemplate映射：连接名 -> RabbitTemplate
     */
    private final Map<String, RabbitTemplate> rabbitTemplates = new ConcurrentHashMap<>();

    /**
     * 监听器容器工厂映射：连接名 -> SimpleRabbitListenerContainerFactory
     */
    private final Map<String, SimpleRabbitListenerContainerFactory> containerFactories = new ConcurrentHashMap<>();

    public MultiRabbitConnectionManager(MultiRabbitProperties properties) {
        this.properties = properties;
        // This single converter instance is handed to every template and container factory, so all
        // connections serialize objects as JSON in the same way.
        this.messageConverter = new Jackson2JsonMessageConverter();
    }

    /**
     * 初始化所有RabbitMQ连接
     */
    @PostConstruct
    public void initConnections() {
        // With no connections configured, all three maps stay empty, hasConnection returns false
        // and every getter throws.
        if (properties.getConnections() == null || properties.getConnections().isEmpty()) {
            LOGGER.debug("[RabbitMQ] 未配置任何连接，跳过初始化");
            return;
        }

        properties.getConnections().forEach((connectionName, config) -> {
            // getEnabled is a Boolean, so a null or false value counts as disabled, and no objects
            // are created for that name.
            if (Boolean.TRUE.equals(config.getEnabled())) {
                try {
                    // Exceptions are caught for each connection, so one bad entry does not stop
                    // the others. Because initSingleConnection fills the maps one step at a time,
                    // a failure partway leaves only the maps that were filled before it.
                    initSingleConnection(connectionName, config);
                    LOGGER.debug("[RabbitMQ] 连接 [{}] 初始化成功: {}:{}", 
                        connectionName, config.getHost(), config.getPort());
                } catch (Exception e) {
                    LOGGER.error("[RabbitMQ] 连接 [{}] 初始化失败: {}:{}", 
                        connectionName, config.getHost(), config.getPort(), e);
                }
            } else {
                LOGGER.debug("[RabbitMQ] 连接 [{}] 已禁用，跳过初始化", connectionName);
            }
        });

        // The count is the size of connectionFactories, which is the number of connections that
        // got at least as far as step 2 of initSingleConnection.
        LOGGER.info("[RabbitMQ] 初始化完成，共 {} 个连接", connectionFactories.size());
    }

    /**
     * 初始化单个连接
     *
     * @param connectionName 连接名称
     * @param config 连接配置
     */
    private void initSingleConnection(String connectionName, MultiRabbitProperties.ConnectionConfig config) {
        // 1. 验证必填配置
        validateRequiredConfig(connectionName, config);

        // 2. 创建ConnectionFactory
        ConnectionFactory connectionFactory = createConnectionFactory(config);
        // The connection factory has to exist first, because the template and the container
        // factory built next both wrap this same instance.
        connectionFactories.put(connectionName, connectionFactory);

        // 3. 创建RabbitTemplate
        RabbitTemplate rabbitTemplate = createRabbitTemplate(connectionFactory);
        rabbitTemplates.put(connectionName, rabbitTemplate);

        // 4. 创建监听器容器工厂
        SimpleRabbitListenerContainerFactory containerFactory = 
            createContainerFactory(connectionFactory, config);
        containerFactories.put(connectionName, containerFactory);
    }

    /**
     * 验证必填配置
     *
     * @param connectionName 连接名称
     * @param config 连接配置
     */
    private void validateRequiredConfig(String connectionName, MultiRabbitProperties.ConnectionConfig config) {
        // hasText rejects null, empty and whitespace-only values. Validation runs before anything
        // is stored, so a connection rejected here leaves no entries in any map.
        if (!StringUtils.hasText(config.getHost())) {
            throw new IllegalArgumentException("RabbitMQ连接 [" + connectionName + "] 缺少必填参数: host");
        }
        if (!StringUtils.hasText(config.getUsername())) {
            throw new IllegalArgumentException("RabbitMQ连接 [" + connectionName + "] 缺少必填参数: username");
        }
        if (!StringUtils.hasText(config.getPassword())) {
            throw new IllegalArgumentException("RabbitMQ连接 [" + connectionName + "] 缺少必填参数: password");
        }
    }

    /**
     * 创建ConnectionFactory
     *
     * @param config 连接配置
     * @return ConnectionFactory实例
     */
    private ConnectionFactory createConnectionFactory(MultiRabbitProperties.ConnectionConfig config) {
        CachingConnectionFactory factory = new CachingConnectionFactory();
        
        // 基本连接配置
        factory.setHost(config.getHost());
        factory.setPort(config.getPort());
        factory.setUsername(config.getUsername());
        factory.setPassword(config.getPassword());
        
        // A blank virtual host is not set, so the factory keeps its default virtual host.
        if (StringUtils.hasText(config.getVirtualHost())) {
            factory.setVirtualHost(config.getVirtualHost());
        }
        
        // 连接超时配置
        factory.setConnectionTimeout(config.getConnectionTimeout());
        // In the AMQP client, the connection timeout is given in milliseconds and the requested
        // heartbeat in seconds.
        factory.setRequestedHeartBeat(config.getRequestedHeartbeat());
        
        // 连接自动恢复配置
        factory.getRabbitConnectionFactory().setAutomaticRecoveryEnabled(true);
        // After a network failure the client retries every 5000 ms. Topology recovery then
        // declares again the exchanges, queues and bindings that were declared on the connection.
        factory.getRabbitConnectionFactory().setNetworkRecoveryInterval(5000);
        factory.getRabbitConnectionFactory().setTopologyRecoveryEnabled(true);
        
        // Channel和Connection缓存配置
        factory.setChannelCacheSize(25);
        factory.setConnectionCacheSize(10);
        
        return factory;
    }

    /**
     * 创建RabbitTemplate
     *
     * @param connectionFactory 连接工厂
     * @return RabbitTemplate实例
     */
    private RabbitTemplate createRabbitTemplate(ConnectionFactory connectionFactory) {
        // The template publishes through the shared connection factory, and the JSON converter
        // lets convertAndSend serialize plain objects.
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        
        // 设置消息转换器
        rabbitTemplate.setMessageConverter(messageConverter);
        
        return rabbitTemplate;
    }

    /**
     * 创建监听器容器工厂
     *
     * @param connectionFactory 连接工厂
     * @param config 连接配置
     * @return SimpleRabbitListenerContainerFactory实例
     */
    private SimpleRabbitListenerContainerFactory createContainerFactory(
            ConnectionFactory connectionFactory, 
            MultiRabbitProperties.ConnectionConfig config) {
        
        // Containers built from this factory use MANUAL acknowledgement, so every listener must
        // call basicAck or basicNack itself, or the delivery stays unacknowledged.
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        factory.setMessageConverter(messageConverter);
        
        // 确认模式：手动确认
        factory.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        
        // 并发配置
        factory.setConcurrentConsumers(config.getConcurrentConsumers());
        // Consumers start at the concurrentConsumers count and can scale up to the maximum.
        // Prefetch limits how many unacknowledged messages each consumer may hold at once.
        factory.setMaxConcurrentConsumers(config.getMaxConcurrentConsumers());
        factory.setPrefetchCount(config.getPrefetchCount());
        
        // 线程池配置
        factory.setTaskExecutor(new SimpleAsyncTaskExecutor(
            "rabbit-" + this.hashCode() + "-"));
        
        // 错误处理
        factory.setErrorHandler(t -> {
            // Errors that escape a listener are only logged here; this handler neither
            // acknowledges nor rethrows.
            LOGGER.error("[RabbitMQ] 消息处理出错", t);
        });
        
        // The thread-name prefix uses this manager's hashCode, not the connection name, so threads
        // of every connection share the same prefix. SimpleAsyncTaskExecutor starts a new thread
        // for each task.
        return factory;
    }

    /**
     * 获取连接工厂
     *
     * @param connectionName 连接名称
     * @return ConnectionFactory实例
     */
    public ConnectionFactory getConnectionFactory(String connectionName) {
        // An unknown name, a disabled connection or one whose initialization failed all end in the
        // same exception.
        ConnectionFactory factory = connectionFactories.get(connectionName);
        if (factory == null) {
            throw new IllegalArgumentException("RabbitMQ连接不存在: " + connectionName);
        }
        return factory;
    }

    /**
     * 获取RabbitTemplate
     *
     * @param connectionName 连接名称
     * @return RabbitTemplate实例
     */
    public RabbitTemplate getRabbitTemplate(String connectionName) {
        RabbitTemplate template = rabbitTemplates.get(connectionName);
        if (template == null) {
            throw new IllegalArgumentException("RabbitMQ连接不存在: " + connectionName);
        }
        return template;
    }

    /**
     * 获取监听器容器工厂
     *
     * @param connectionName 连接名称
     * @return SimpleRabbitListenerContainerFactory实例
     */
    public SimpleRabbitListenerContainerFactory getContainerFactory(String connectionName) {
        SimpleRabbitListenerContainerFactory factory = containerFactories.get(connectionName);
        if (factory == null) {
            throw new IllegalArgumentException("RabbitMQ连接不存在: " + connectionName);
        }
        return factory;
    }

    /**
     * 获取所有连接工厂
     *
     * @return 连接工厂映射
     */
    public Map<String, ConnectionFactory> getAllConnectionFactories() {
        // A new HashMap is returned, so callers cannot add or remove entries in the internal map,
        // but the factory objects inside are the same instances.
        return new HashMap<>(connectionFactories);
    }

    /**
     * 获取所有RabbitTemplate
     *
     * @return RabbitTemplate映射
     */
    public Map<String, RabbitTemplate> getAllRabbitTemplates() {
        return new HashMap<>(rabbitTemplates);
    }

    /**
     * 检查连接是否存在
     *
     * @param connectionName 连接名称
     * @return 是否存在
     */
    public boolean hasConnection(String connectionName) {
        // Only connectionFactories is checked, so true means initialization got at least as far as
        // storing the connection factory.
        return connectionFactories.containsKey(connectionName);
    }
}
