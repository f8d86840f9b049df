/*
 * Data holder for one order message as the server list delivers it: who sent it and to whom, when
 * it was sent and confirmed, its text and its kind. Every field is a plain string except
 * typeMessage, and each has a setter for filling in after parsing.
 */
package ru.ixsalia.models;

/**
 * One message sent about an order, as GetMessagesList returns it. typeMessage -1 marks a sender
 * row; 1 is an SMS, 3 a push, 5 a call.
 */
public class MessageItem {

    private String senderName;
    private String receiverName;
    private String sendTime;
    private String confirmTime;
    private String text;
    /**
     * Stays 0 until it is set. 0 matches none of the kinds listed above.
     */
    private int typeMessage;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public void setConfirmTime(String confirmTime) {
        this.confirmTime = confirmTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTypeMessage() {
        return typeMessage;
    }

    public void setTypeMessage(int typeMessage) {
        this.typeMessage = typeMessage;
    }
}
