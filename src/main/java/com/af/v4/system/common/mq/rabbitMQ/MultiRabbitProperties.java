/*
 * Binds properties under the rabbitmq prefix into a map of named connection settings, with one
 * ConnectionConfig per name. The default map is a LinkedHashMap, so iteration follows the order in
 * which the binder inserts entries. Each ConnectionConfig holds the broker address, credentials,
 * timing values, listener sizing and the queues to listen on. Each value that has a default keeps
 * it until a property is bound.
 */
package com.af.v4.system.common.mq.rabbitMQ;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ多连接配置
 * <p>
 * 对应配置项 rabbitmq.connections.&lt;连接名&gt;.*
 * </p>
 *
 */
@Component
@ConfigurationProperties(prefix = "rabbitmq")
public class MultiRabbitProperties {

    /**
     * 连接配置映射：连接名 -> 连接配置
     */
    private Map<String, ConnectionConfig> connections = new LinkedHashMap<>();

    /**
     * Returns the map itself, not a copy, so callers iterate and can change the same instance the
     * binder filled.
     */
    public Map<String, ConnectionConfig> getConnections() {
        return connections;
    }

    /**
     * A replacement map need not be a LinkedHashMap, so iteration order then depends on the map
     * that was passed in.
     */
    public void setConnections(Map<String, ConnectionConfig> connections) {
        this.connections = connections;
    }

    /**
     * 单个连接配置
     */
    public static class ConnectionConfig {

        /**
         * 是否启用，默认启用
         */
        private Boolean enabled = true;

        /**
         * 主机地址
         */
        private String host;

        /**
         * 端口
         */
        private Integer port = 5672;

        /**
         * 用户名
         */
        private String username;

        /**
         * 密码
         */
        private String password;

        /**
         * 虚拟主机
         */
        private String virtualHost;

        /**
         * 连接超时（毫秒）
         */
        private Integer connectionTimeout = 60000;

        /**
         * 心跳间隔（秒）
         */
        private Integer requestedHeartbeat = 60;

        /**
         * 初始消费者数量
         */
        private Integer concurrentConsumers = 1;

        /**
         * 最大消费者数量
         */
        private Integer maxConcurrentConsumers = 1;

        /**
         * 每个消费者的预取数量
         */
        private Integer prefetchCount = 250;

        /**
         * 监听队列列表，每个队列由同名Logic处理
         */
        private List<String> listenQueues = new ArrayList<>();

        /**
         * The wrapper type can hold null after setEnabled(null); the default true applies only
         * while nothing is bound.
         */
        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        /**
         * The default 5672 is the standard AMQP port.
         */
        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getVirtualHost() {
            return virtualHost;
        }

        public void setVirtualHost(String virtualHost) {
            this.virtualHost = virtualHost;
        }

        /**
         * This value is in milliseconds, while requestedHeartbeat is in seconds, so the defaults
         * 60000 and 60 both mean one minute.
         */
        public Integer getConnectionTimeout() {
            return connectionTimeout;
        }

        public void setConnectionTimeout(Integer connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }

        public Integer getRequestedHeartbeat() {
            return requestedHeartbeat;
        }

        public void setRequestedHeartbeat(Integer requestedHeartbeat) {
            this.requestedHeartbeat = requestedHeartbeat;
        }

        /**
         * Both this and maxConcurrentConsumers default to 1, so unless they are set the consumer
         * count is fixed at one.
         */
        public Integer getConcurrentConsumers() {
            return concurrentConsumers;
        }

        public void setConcurrentConsumers(Integer concurrentConsumers) {
            this.concurrentConsumers = concurrentConsumers;
        }

        public Integer getMaxConcurrentConsumers() {
            return maxConcurrentConsumers;
        }

        public void setMaxConcurrentConsumers(Integer maxConcurrentConsumers) {
            this.maxConcurrentConsumers = maxConcurrentConsumers;
        }

        /**
         * With the default of 250, each consumer may hold up to 250 unacknowledged messages from
         * the broker at once.
         */
        public Integer getPrefetchCount() {
            return prefetchCount;
        }

        public void setPrefetchCount(Integer prefetchCount) {
            this.prefetchCount = prefetchCount;
        }

        /**
         * Returns the list itself, with entries exactly as bound; RabbitMQTest binds one entry
         * that is only a space, between two real queue names.
         */
        public List<String> getListenQueues() {
            return listenQueues;
        }

        public void setListenQueues(List<String> listenQueues) {
            this.listenQueues = listenQueues;
        }
    }
}
