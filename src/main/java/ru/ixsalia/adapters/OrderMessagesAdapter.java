/*
 * Shows a list of order messages in a RecyclerView with two row layouts. getItemViewType maps each
 * message's type to a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back by that same view type and hands it the message. Messages
 * whose type is -1 use the sender row; every other type uses the receiver row, which fills in
 * names, time, text and an icon.
 */
package ru.ixsalia.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.ixsalia.R;
import ru.ixsalia.models.MessageItem;
import ru.ixsalia.util.DateUtil;

public class OrderMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * This is the same list instance the constructor receives, and setMessageItems refills it in
     * place instead of replacing it.
     */
    private final List<MessageItem> messageItems;
    private final static int SENDER_ITEM = 0;
    private final static int RECEIVER_ITEM = 1;

    public OrderMessagesAdapter(List<MessageItem> messageItems)
    {
        this.messageItems = messageItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        switch (viewType)
        {
            case SENDER_ITEM:
                View senderView = inflater.inflate(R.layout.item_messages_sender, parent, false);
                holder = new SenderViewHolder(senderView);
                break;
            // Any view type other than SENDER_ITEM lands here, so RECEIVER_ITEM gets the receiver
            // layout.
            default:
                View receiverView = inflater.inflate(R.layout.item_messages_receiver, parent, false);
                holder = new ReceiverViewHolder(receiverView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Switches on the holder's own view type rather than recomputing it from the message, so
        // the cast always matches the holder built in onCreateViewHolder.
        switch (holder.getItemViewType())
        {
            case SENDER_ITEM:
                SenderViewHolder senderViewHolder = (SenderViewHolder) holder;
                senderViewHolder.bind(messageItems.get(position));
                break;
            case RECEIVER_ITEM:
                ReceiverViewHolder receiverViewHolder = (ReceiverViewHolder) holder;
                receiverViewHolder.bind(messageItems.get(position));
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return messageItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only type -1 maps to SENDER_ITEM; types 1, 3 and 5, for example, all become
        // RECEIVER_ITEM.
        return messageItems.get(position).getTypeMessage() == -1 ? SENDER_ITEM : RECEIVER_ITEM;
    }

    public void setMessageItems(List<MessageItem> messageItems)
    {
        // Clears and refills the existing list, then redraws every row, since no per-item change
        // is reported.
        if (this.messageItems.size() > 0) this.messageItems.clear();
        this.messageItems.addAll(messageItems);
        notifyDataSetChanged();
    }

    static class ReceiverViewHolder extends RecyclerView.ViewHolder
    {

        private final TextView sender;
        private final TextView receiver;
        private final TextView date;
        private final TextView text;

        public ReceiverViewHolder(View itemView)
        {
            super(itemView);
            sender = itemView.findViewById(R.id.text_sender);
            receiver = itemView.findViewById(R.id.textView);
            date = itemView.findViewById(R.id.text_time);
            text = itemView.findViewById(R.id.text_message);
        }

        public void bind(MessageItem messageItem)
        {
            sender.setText(messageItem.getSenderName());
            receiver.setText(messageItem.getReceiverName());
            date.setText(DateUtil.parseSeverDate(messageItem.getSendTime()));
            text.setText(messageItem.getText());
            // The icon is set or cleared on every bind because holders are recycled; without the
            // default branch a row could keep the icon of a message bound earlier. Types 1, 3 and
            // 5 each get their own left drawable.
            switch (messageItem.getTypeMessage())
            {
                case 1:
                    sender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sms_om, 0, 0, 0);
                    break;
                case 3:
                    sender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_push_om, 0, 0, 0);
                    break;
                case 5:
                    sender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_om, 0, 0, 0);
                    break;
                default:
                    sender.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }
        }

    }

    static class SenderViewHolder extends RecyclerView.ViewHolder
    {
        public SenderViewHolder(View itemView)
        {
            super(itemView);
        }

        void bind(MessageItem messageItem)
        {

        }
    }
}
