/*
 * Integration tests for multi-connection RabbitMQ support against a local broker. One raw AMQP
 * client connection, opened once for the class, deletes and redeclares the three test queues so
 * each run starts empty, then publishes and inspects messages without going through Spring. Each
 * test boots its own context from PROPERTIES, in which only connection a is enabled with full
 * credentials and listens on the ok and fail queues. The context is closed before queue state is
 * checked. The tests cover which connections are built, routing to the Logic named like the queue
 * with its JSON input, ack on success, discard on failure, and the absence of beans without
 * rabbitmq.enabled.
 */
package com.af.v4.system.common.mq.rabbitMQ;

import com.af.v4.system.common.mq.MqTestApplication;
import com.af.v4.system.common.mq.MqTestApplication.RecordingLogic;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * RabbitMQ 多连接与队列到 Logic 路由对本机 RabbitMQ（scripts/start-brokers 启动）的测试
 */
class RabbitMQTest {

    private static final String OK_QUEUE = "af.test.ok";

    private static final String FAIL_QUEUE = "af.test.fail";

    /**
     * No listener uses this queue, so a message sent to it stays there for basicGet to read.
     */
    private static final String PLAIN_QUEUE = "af.test.plain";

    /**
     * a 完整；b 已禁用；c 缺少密码
     */
    private static final String[] PROPERTIES = {
        "rabbitmq.enabled=true",
        "rabbitmq.connections.a.host=127.0.0.1",
        "rabbitmq.connections.a.username=guest",
        "rabbitmq.connections.a.password=guest",
        "rabbitmq.connections.a.listen-queues[0]=" + OK_QUEUE,
        "rabbitmq.connections.a.listen-queues[1]= ",
        "rabbitmq.connections.a.listen-queues[2]=" + FAIL_QUEUE,
        "rabbitmq.connections.b.enabled=false",
        "rabbitmq.connections.b.host=127.0.0.1",
        "rabbitmq.connections.b.username=guest",
        "rabbitmq.connections.b.password=guest",
        "rabbitmq.connections.c.host=127.0.0.1",
        "rabbitmq.connections.c.username=guest",
        "rabbitmq.connections.c.listen-queues[0]=af.test.c"
    };

    /**
     * Shared by all tests; declareQueues opens it and closeConnection closes it.
     */
    private static Connection connection;

    private static Channel channel;

    @BeforeAll
    static void declareQueues() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // Only the host is set, so the client's default port and guest credentials apply, matching
        // connection a.
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
        for (String queue : List.of(OK_QUEUE, FAIL_QUEUE, PLAIN_QUEUE)) {
            // Deleting first clears messages left by earlier runs. Redeclaring with exclusive
            // false lets the Spring listeners, on their own connection, consume these queues.
            channel.queueDelete(queue);
            channel.queueDeclare(queue, false, false, false, null);
        }
    }

    @AfterAll
    static void closeConnection() throws Exception {
        connection.close();
    }

    @Test
    void buildsOnlyCompleteEnabledConnections() {
        try (ConfigurableApplicationContext context = start()) {
            MultiRabbitConnectionManager manager = context.getBean(MultiRabbitConnectionManager.class);
            // b is disabled and c has no password, so only a is built.
            assertThat(manager.hasConnection("a")).isTrue();
            assertThat(manager.hasConnection("b")).isFalse();
            assertThat(manager.hasConnection("c")).isFalse();

            manager.getRabbitTemplate("a").convertAndSend(PLAIN_QUEUE, "hello");
            GetResponse received = await().until(() -> channel.basicGet(PLAIN_QUEUE, true), Objects::nonNull);
            // The body arrives as a quoted JSON string, so the template converts the payload to
            // JSON rather than sending the raw text.
            assertThat(new String(received.getBody(), StandardCharsets.UTF_8)).isEqualTo("\"hello\"");

            // Each of the three lookups must fail for an unknown name with
            // IllegalArgumentException naming it.
            assertThatThrownBy(() -> manager.getRabbitTemplate("unknown"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("unknown");
            assertThatThrownBy(() -> manager.getConnectionFactory("unknown"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("unknown");
            assertThatThrownBy(() -> manager.getContainerFactory("unknown"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("unknown");
        }
    }

    @Test
    void routesMessageToSameNamedLogicAndAcks() throws Exception {
        // Declared outside the try so the call count can still be checked after the context
        // closes.
        RecordingLogic logic;
        try (ConfigurableApplicationContext context = start()) {
            logic = context.getBean(RecordingLogic.class);
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("text/plain").headers(Map.of("source", "test")).build();
            // Publishing to the default exchange with the queue name as routing key; the Logic
            // input later reports an empty exchange and that routing key.
            channel.basicPublish("", OK_QUEUE, properties, "订单-1".getBytes(StandardCharsets.UTF_8));

            await().until(() -> logic.calls.containsKey(OK_QUEUE));
            // The Logic receives one JSON string describing the delivery: a 32-hex messageId, the
            // connection and queue names, the UTF-8 body, exchange, routing key, content type,
            // headers and a positive timestamp.
            JSONObject data = new JSONObject(logic.calls.get(OK_QUEUE).get(0));
            assertThat(data.getString("messageId")).matches("[0-9a-f]{32}");
            assertThat(data.getString("connectionName")).isEqualTo("a");
            assertThat(data.getString("queueName")).isEqualTo(OK_QUEUE);
            assertThat(data.getString("message")).isEqualTo("订单-1");
            assertThat(data.getString("exchange")).isEmpty();
            assertThat(data.getString("routingKey")).isEqualTo(OK_QUEUE);
            assertThat(data.getString("contentType")).isEqualTo("text/plain");
            assertThat(data.getJSONObject("headers").getString("source")).isEqualTo("test");
            assertThat(data.getLong("timestamp")).isPositive();
        }
        // 监听器已停止：未确认的消息此时会回到队列
        assertThat(channel.queueDeclarePassive(OK_QUEUE).getMessageCount()).isZero();
        // Exactly one call shows the message was handled once and not redelivered.
        assertThat(logic.calls.get(OK_QUEUE)).hasSize(1);
    }

    @Test
    void rejectsWithoutRequeueWhenLogicFails() throws Exception {
        try (ConfigurableApplicationContext context = start()) {
            RecordingLogic logic = context.getBean(RecordingLogic.class);
            logic.failing.add(FAIL_QUEUE);
            channel.basicPublish("", FAIL_QUEUE, null, "order-2".getBytes(StandardCharsets.UTF_8));

            // during requires the count to stay at exactly one for a full second, so a requeued
            // and redelivered message would raise it and fail the wait.
            await().during(Duration.ofSeconds(1))
                    .until(() -> logic.calls.getOrDefault(FAIL_QUEUE, List.of()).size() == 1);
        }
        // With the listener stopped, an empty queue means the failed message was rejected without
        // requeue rather than left unacknowledged.
        assertThat(channel.queueDeclarePassive(FAIL_QUEUE).getMessageCount()).isZero();
    }

    @Test
    void registersListenersOnlyForNamedQueuesOfBuiltConnections() {
        try (ConfigurableApplicationContext context = start()) {
            RabbitListenerEndpointRegistry registry = context.getBean(RabbitListenerEndpointRegistry.class);
            // The blank entry in a's list and the queue of unbuilt connection c get no listener,
            // leaving exactly a's two named queues.
            assertThat(registry.getListenerContainers())
                    .flatExtracting(container -> List.of(((AbstractMessageListenerContainer) container).getQueueNames()))
                    .containsExactlyInAnyOrder(OK_QUEUE, FAIL_QUEUE);
        }
    }

    @Test
    void noRabbitComponentsWithoutEnabled() {
        // Without rabbitmq.enabled, even with a host set, the context must start and hold neither
        // the connection manager nor UnifiedMessageProcessor.
        new ApplicationContextRunner().withUserConfiguration(MqTestApplication.class)
                .withPropertyValues("rabbitmq.connections.a.host=127.0.0.1")
                .run(context -> assertThat(context).hasNotFailed()
                        .doesNotHaveBean(MultiRabbitConnectionManager.class)
                        .doesNotHaveBean(UnifiedMessageProcessor.class));
    }

    private static ConfigurableApplicationContext start() {
        // Each call boots a full context from PROPERTIES, so callers must close it, which the
        // tests do with try-with-resources.
        return new SpringApplicationBuilder(MqTestApplication.class).properties(PROPERTIES).run();
    }
}
