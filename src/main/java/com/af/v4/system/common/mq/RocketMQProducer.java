/*
 * Publishes messages to RocketMQ through the producer held by the injected RocketMQTemplate, in
 * three ways: a blocking send that returns a JSON summary, an asynchronous send with a callback,
 * and a one-way send. All three build the message the same way, with a UTF-8 body, a fresh UUID as
 * key and a delivery time of 0. The overload of asyncSend that takes a logic name wraps the
 * callback overload. On success it turns the SendResult into JSON with parseMsgResult, runs the
 * named logic with it and records the outcome and elapsed time through handleLog. Errors raised
 * while submitting a send are logged and rethrown as ServiceException, and the bean exists only
 * when rocketmq.name-server is configured.
 */
package com.af.v4.system.common.mq;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.uuid.IdUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * RocketMQ 发送器
 *
 */
@Component
@ConditionalOnProperty(prefix = "rocketmq", name = "name-server")
public class RocketMQProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RocketMQProducer.class);

    public static final String DEFAULT_LOGIC_TOPIC = "AF_LOGIC_TOPIC";

    /**
     * RocketMQ 操作模版
     */
    private final RocketMQTemplate rocketMQTemplate;

    /**
     * 逻辑服务
     */
    private final ILogicServiceProxy logicService;

    /**
     * 日志处理服务
     */
    private final LogResolveService logResolveService;

    public RocketMQProducer(RocketMQTemplate rocketMQTemplate,
                            ILogicServiceProxy logicService,
                            LogResolveService logResolveService) {
        this.rocketMQTemplate = rocketMQTemplate;
        this.logicService = logicService;
        this.logResolveService = logResolveService;
    }

    /**
     * 同步发送消息
     *
     * @param topic 主题
     * @param tags 标签
     * @param value 值
     * @return 返回内容
     */
    public JSONObject syncSend(String topic, String tags, String value) {
        // The value must be non-null, because getBytes runs before the try block, so a null value
        // throws NullPointerException instead of ServiceException.
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        // A new key is generated on every call, so two sends of the same value still carry
        // different keys.
        msg.setKeys(IdUtils.fastSimpleUUID());
        // 设置消息发送时间 为0表示立即发送
        msg.setDeliverTimeMs(0);
        SendResult sendResult;
        try {
            // This call blocks until the broker answers. Any failure, whether broker error,
            // timeout or interruption, becomes one ServiceException with a fixed message, and the
            // cause appears only in the log.
            sendResult = rocketMQTemplate.getProducer().send(msg);
        } catch (Exception e) {
            LOGGER.error("队列消息发送失败", e);
            throw new ServiceException("队列消息发送失败");
        }
        JSONObject result = new JSONObject();
        result.put("msgId", sendResult.getMsgId());
        // The status is stored as the enum name, so a successful send yields for example {"msgId":
        // "...", "sendStatus": "SEND_OK"}.
        result.put("sendStatus", sendResult.getSendStatus().name());
        return result;
    }

    /**
     * 异步发送消息，并指定逻辑名称来返回结果
     *
     * @param topic 主题
     * @param tags 标签
     * @param value 值
     * @param callbackLogicName 返回逻辑名称
     */
    public void asyncSend(String topic, String tags, String value, String callbackLogicName) {
        // The lambda runs later on the producer's callback thread after the broker confirms the
        // send, so this method returns before the logic has run.
        asyncSend(topic, tags, value, sendResult -> {
            // The timing covers both building the JSON and running the logic, and it is passed to
            // handleLog on success and on failure.
            long beginTime = System.currentTimeMillis();
            String content = parseMsgResult(sendResult).toString();
            try {
                logicService.run(callbackLogicName, content);
                long endTime = System.currentTimeMillis();
                handleLog(callbackLogicName, content, null, endTime - beginTime);
            } catch (Exception e) {
                long endTime = System.currentTimeMillis();
                handleLog(callbackLogicName, content, e, endTime - beginTime);
                // The exception is rethrown after logging, so it leaves the callback on the
                // callback thread, not on the thread that called asyncSend.
                throw e;
            }
        });
    }

    /**
     * 异步发送消息
     *
     * @param topic 主题
     * @param tags 标签
     * @param value 值
     * @param successFunction 成功回调函数
     */
    public void asyncSend(String topic, String tags, String value, Function successFunction) {
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        msg.setKeys(IdUtils.fastSimpleUUID());
        // 设置消息发送时间 为0表示立即发送
        msg.setDeliverTimeMs(0);
        try {
            // send returns as soon as the message is handed off, and the outcome arrives later in
            // exactly one of the two callback methods below.
            rocketMQTemplate.getProducer().send(msg, new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    successFunction.callback(sendResult);
                }

                @Override
                public void onException(Throwable throwable) {
                    LOGGER.error("队列消息发送失败", throwable);
                    // This exception is raised on the callback thread after asyncSend has already
                    // returned to its caller.
                    throw new ServiceException("队列消息发送失败");
                }
            });
        } catch (Exception e) {
            // This only covers failures that happen while submitting the send, such as a producer
            // that is not started.
            LOGGER.error("队列消息发送失败", e);
            throw new ServiceException("队列消息发送失败");
        }
    }

    /**
     * 发送但不管结果
     *
     * @param topic 主题
     * @param tags 标签
     * @param value 值
     */
    public void sendOneway(String topic, String tags, String value) {
        Message msg = new Message(topic, tags, value.getBytes(StandardCharsets.UTF_8));
        msg.setKeys(IdUtils.fastSimpleUUID());
        // 设置消息发送时间 为0表示立即发送
        msg.setDeliverTimeMs(0);
        try {
            // No broker acknowledgement is awaited and no result comes back, so only failures
            // while handing off the message reach the catch.
            rocketMQTemplate.getProducer().sendOneway(msg);
        } catch (Exception e) {
            LOGGER.error("队列消息发送失败", e);
            throw new ServiceException("队列消息发送失败");
        }
    }

    /**
     * 解析消息发送结果
     *
     * @param sendResult 发送结果
     * @return 返回JSON
     */
    private JSONObject parseMsgResult(SendResult sendResult) {
        // Builds the same two-field shape as syncSend, and this JSON's text becomes the single
        // parameter passed to the callback logic.
        JSONObject result = new JSONObject();
        result.put("msgId", sendResult.getMsgId());
        result.put("sendStatus", sendResult.getSendStatus().name());
        return result;
    }

    /**
     * 处理日志输出
     *
     * @param logicName 回调逻辑名称
     * @param operParams 回调参数
     * @param e 异常，成功时为null
     * @param costTime 耗时（毫秒）
     */
    protected void handleLog(String logicName, Object operParams, final Throwable e, long costTime) {
        // 输出日志
        logResolveService.resolveLog(getClass().getName(), "onMessage",
                BusinessType.LOGIC.name(), "MQ发送消息执行Logic回调：" + logicName, OperatorType.SYSTEM.name(),
                operParams.toString(),costTime, e);
    }

    /**
     * 消息发送异步回调函数
     *
     */
    public interface Function {

        /**
         * 成功回调
         * @param sendResult 发送结果
         */
        void callback(SendResult sendResult);
    }

}
