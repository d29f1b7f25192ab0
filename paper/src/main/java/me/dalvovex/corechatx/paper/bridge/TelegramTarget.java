/*
 * Holds a Telegram chat and topic; a thread id of zero or less means no topic.
 */
package me.dalvovex.corechatx.paper.bridge;

record TelegramTarget(String chatId, int messageThreadId) {

    boolean hasTopic() {
        return messageThreadId > 0;
    }
}
