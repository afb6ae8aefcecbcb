/*
 * A plain Dialog built in code: a vertical, centred column with an icon, a message and a button
 * that dismisses the dialog. show fills in the text and icon, then opens it.
 */
package com.elrotro.mgarden.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 图标 + 消息 + 一个按钮的提示框
 */
public class MessageDialog extends Dialog {
    private final TextView messageView;
    private final ImageView iconView;
    private final Button button;

    public MessageDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // This is 16 dp in pixels, truncated: a density of 1.5 gives 24 and a density of 2.75
        // gives 44.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        button = new Button(context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(iconView);
        layout.addView(messageView);
        layout.addView(button);
        setContentView(layout);
    }

    public void setButtonText(String text) {
        // The button has no text until this is called.
        button.setText(text);
    }

    /**
     * @param message 消息
     * @param second  副标题，为空时不显示
     * @param iconRes 图标
     */
    public void show(String message, String second, int iconRes) {
        // Only a null second is left out. An empty string still adds a line break, so "Done" with
        // "" shows Done followed by an empty line.
        messageView.setText(second == null ? message : message + "\n" + second);
        iconView.setImageResource(iconRes);
        show();
    }
}
