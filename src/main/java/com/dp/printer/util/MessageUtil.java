/*
 * Shows a message briefly as an Android Toast on the given context.
 */
package com.dp.printer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示消息
 */
public final class MessageUtil
{
    private MessageUtil()
    {
    }

    /**
     * 显示短提示
     */
    public static void show(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
