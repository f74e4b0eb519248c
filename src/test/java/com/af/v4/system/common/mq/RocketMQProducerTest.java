/*
 * Integration tests that send through RocketMQProducer to a local RocketMQ name server and check
 * the result on the broker. Each test instance gets its own random topic. readBack starts a fresh
 * pull consumer in a random group to read the first message of that topic from its earliest
 * offset. RecordingLogic from the test host serves as the Logic proxy, and LogResolveService is
 * wrapped as a Mockito spy so the operation log written for callback Logic runs can be verified.
 * The last test starts a context without the name-server property.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.uuid.IdUtils;
import com.af.v4.system.common.log.service.LogResolveService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * RocketMQProducer 对本机 RocketMQ（scripts/start-brokers 启动）的发送测试
 */
@SpringBootTest(classes = MqTestApplication.class,
        properties = {"rocketmq.name-server=127.0.0.1:9876", "rocketmq.producer.group=af-v4-mq-test"})
class RocketMQProducerTest {

    /**
     * 每个测试方法使用自己的主题
     */
    private final String topic = "AF_TEST_" + IdUtils.fastSimpleUUID();

    @Autowired
    private RocketMQProducer producer;

    @Autowired
    private MqTestApplication.RecordingLogic logic;

    // The spy keeps the real logging while verify checks the arguments passed to resolveLog.
    @MockitoSpyBean
    private LogResolveService logResolveService;

    @Test
    void syncSendPutsValueTagAndKeyOnBroker() throws Exception {
        // The returned JSON's sendStatus and msgId are compared with what the broker actually
        // stored.
        JSONObject result = producer.syncSend(topic, "tagA", "v1");

        assertThat(result.getString("sendStatus")).isEqualTo("SEND_OK");
        MessageExt message = readBack(topic);
        assertThat(message.getMsgId()).isEqualTo(result.getString("msgId"));
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("v1");
        assertThat(message.getTags()).isEqualTo("tagA");
        // The test expects the producer to set a message key in the 32-character lowercase hex
        // form that IdUtils produces.
        assertThat(message.getKeys()).matches("[0-9a-f]{32}");
    }

    @Test
    void clientFailureBecomesServiceException() {
        // The test expects the failure the client raises for this topic name to reach the caller
        // as ServiceException, not as the client's own exception type.
        assertThatThrownBy(() -> producer.syncSend("bad topic", "tagA", "v"))
                .isInstanceOf(ServiceException.class);
    }

    @Test
    void asyncSendRunsCallbackLogicAndLogsIt() {
        producer.asyncSend(topic, "tagA", "v2", "okCallback");

        // The callback Logic runs only after the asynchronous send completes, so the test waits;
        // its parameter is the send result as JSON with msgId and sendStatus.
        await().until(() -> logic.calls.containsKey("okCallback"));
        String content = logic.calls.get("okCallback").get(0);
        assertThat(new JSONObject(content).getString("msgId")).isNotBlank();
        assertThat(new JSONObject(content).getString("sendStatus")).isEqualTo("SEND_OK");
        // The success log must name this producer class and method onMessage, business type LOGIC
        // and operator type SYSTEM. It must also carry a title containing the Logic name, the same
        // JSON as parameters and a null exception.
        verify(logResolveService, timeout(5000)).resolveLog(eq(RocketMQProducer.class.getName()), eq("onMessage"),
                eq("LOGIC"), contains("okCallback"), eq("SYSTEM"), eq(content), anyLong(), isNull());

        // Marking the Logic as failing makes RecordingLogic throw, and the log must then carry
        // that exception, whose message contains the Logic name.
        logic.failing.add("failCallback");
        producer.asyncSend(topic, "tagA", "v3", "failCallback");
        verify(logResolveService, timeout(5000)).resolveLog(any(), any(), any(), contains("failCallback"), any(),
                any(), anyLong(), argThat(e -> e != null && e.getMessage().contains("failCallback")));
    }

    @Test
    void asyncSendHandsSendResultToFunction() throws Exception {
        CompletableFuture<SendResult> sendResult = new CompletableFuture<>();
        // This overload hands the SendResult itself to the function; completing a future with it
        // lets the test block for up to 10 seconds.
        producer.asyncSend(topic, "tagA", "v4", sendResult::complete);

        assertThat(sendResult.get(10, TimeUnit.SECONDS).getSendStatus()).isEqualTo(SendStatus.SEND_OK);
        assertThat(new String(readBack(topic).getBody(), StandardCharsets.UTF_8)).isEqualTo("v4");
    }

    @Test
    void sendOnewayPutsValueOnBroker() throws Exception {
        producer.sendOneway(topic, "tagA", "v5");

        assertThat(new String(readBack(topic).getBody(), StandardCharsets.UTF_8)).isEqualTo("v5");
    }

    @Test
    void noProducerWithoutNameServer() {
        // The runner starts without the name-server property, and the context must still start and
        // hold no RocketMQProducer bean.
        new ApplicationContextRunner().withUserConfiguration(MqTestApplication.class)
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(RocketMQProducer.class));
    }

    /**
     * 从头读取主题中的第一条消息
     */
    private static MessageExt readBack(String topic) throws Exception {
        // A random group has no stored offsets, so CONSUME_FROM_FIRST_OFFSET makes this consumer
        // start at the beginning of the topic.
        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("AF_TEST_" + IdUtils.fastSimpleUUID());
        consumer.setNamesrvAddr("127.0.0.1:9876");
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.start();
        try {
            // Route data for a new topic may not be ready right after the send, so fetching is
            // retried, ignoring its exceptions, until at least one queue appears.
            Collection<MessageQueue> queues = await().ignoreExceptions()
                    .until(() -> consumer.fetchMessageQueues(topic), found -> !found.isEmpty());
            consumer.assign(queues);
            // Each poll waits up to 1000 ms, and Awaitility repeats it until a non-empty batch
            // arrives or its timeout passes. Because JUnit builds a new instance per test, each
            // topic is new and holds only that test's message.
            List<MessageExt> messages = await().until(() -> consumer.poll(1000), polled -> !polled.isEmpty());
            return messages.get(0);
        } finally {
            // Shutting down in finally stops the consumer even when a wait times out.
            consumer.shutdown();
        }
    }
}
