/*
 * Holds one message with a stored row id, a read flag, and a toDelete mark that records the user's
 * selection in MessageAdapter. It is Serializable so it can be put into intents and bundles.
 */
package com.synovex.gyapp.entity;

import java.io.Serializable;

/**
 * 消息，对应表 message_list（id, sender, senderImgUrl, content, time, isRead）；以广播的 "msg" 传递。
 */
public class MessageBean implements Serializable {
    /**
     * -1 until a stored row id is assigned.
     */
    private int id = -1;
    private String sender;
    private String senderImgUrl;
    private String content;
    private String time;
    private boolean read = false;
    /**
     * Selection state for deletion; toString leaves it out, along with senderImgUrl.
     */
    private boolean toDelete = false;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getSenderImgUrl() { return senderImgUrl; }
    public void setSenderImgUrl(String senderImgUrl) { this.senderImgUrl = senderImgUrl; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public boolean isToDelete() { return toDelete; }
    public void setToDelete(boolean toDelete) { this.toDelete = toDelete; }

    @Override
    public String toString() {
        return "MessageBean{id=" + id + ", sender=" + sender + ", content=" + content
                + ", time=" + time + ", read=" + read + "}";
    }
}
