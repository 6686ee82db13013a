/*
 * Holds one private message in a Serializable bean with getters and setters, and tells whether it
 * sits in the inbox by its box id.
 */
package com.syledor.tapatalkmuslmah.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/** One private message: sender, recipients, subject, body and the box it sits in. */
public class PrivateMessage implements Serializable {
    /**
     * A fixed serialVersionUID keeps already-serialized messages readable after the class changes.
     */
    private static final long serialVersionUID = 1L;
    private String msgid, boxId, sender, subject, body, iconUrl;
    private Date date;
    /**
     * There is no setter: recipients are added through the list that getMsgTo returns.
     */
    private ArrayList<String> msgTo = new ArrayList<String>();

    public String getMsgid() { return msgid; }
    public void setMsgid(String msgid) { this.msgid = msgid; }
    public String getBoxId() { return boxId; }
    public void setBoxId(String boxId) { this.boxId = boxId; }
    /**
     * True only when the box id is exactly "inbox"; a null box id gives false.
     */
    public boolean isInbox() { return "inbox".equals(boxId); }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public ArrayList<String> getMsgTo() { return msgTo; }
}
