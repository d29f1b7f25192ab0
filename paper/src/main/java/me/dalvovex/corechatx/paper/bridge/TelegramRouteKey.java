/*
 * Identifies an inbound chat and optional forum topic; topicKey joins both as "chat:thread" only
 * when a positive thread id exists.
 */
package me.dalvovex.corechatx.paper.bridge;

record TelegramRouteKey(String chatId, Integer messageThreadId) {

    String topicKey() {
        return hasTopic() ? chatId + ":" + messageThreadId : chatId;
    }

    String chatKey() {
        return chatId;
    }

    boolean hasTopic() {
        return messageThreadId != null && messageThreadId > 0;
    }
}
