/*
 * Lays out an attachment button, a width-filling text field and a send button in one row, passing
 * clicks to whichever listener is set at click time.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.london.R;

/**
 * Stand-in for ChatKit's MessageInput (ChatKit is not served by any Maven registry): an
 * attachment button (id attachmentButton), a text field and a send button (id btn_send). Send
 * hands the text to the InputListener and clears the field when it accepts it.
 */
public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    public final EditText messageInput;
    public final Button messageSendButton;
    public final ImageButton attachmentButton;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        attachmentButton = new ImageButton(context);
        attachmentButton.setId(R.id.attachmentButton);
        attachmentButton.setImageResource(R.drawable.chat_attachment);
        attachmentButton.setContentDescription(context.getString(R.string.chat_attach));
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        messageInput = new EditText(context);
        messageInput.setHint(R.string.chat_input_hint);
        messageSendButton = new Button(context);
        messageSendButton.setId(R.id.btn_send);
        messageSendButton.setText(R.string.chat_send);
        // Send stays enabled on an empty field, unlike ChatKit, which enables it only while text
        // is entered.
        messageSendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText())) {
                messageInput.setText("");
            }
        });
        addView(attachmentButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(messageSendButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }
}
