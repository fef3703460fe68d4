/*
 * Turns integer order status and action codes into localized strings, and translates one status
 * code scheme into another. All three methods are static and keep no state. A code they do not
 * list gives an empty string, or for mapStatusCode the value passed in.
 */
package com.talvifen.feedback.util;

import android.content.Context;

import com.talvifen.pn.R;

public class OrderStatusHelper {

    /**
     * The Context is used only to resolve string resources. Any status outside 1 to 8 returns the
     * empty string, so the caller gets a blank label instead of an error.
     */
    public static String getStatusText(int status, Context context) {
        String statusText = "";
        if (status == 1) {// 未派发
            statusText = context.getString(R.string.untreated);
        } else if (status == 2) {// 已派发（处理中）
            statusText = context.getString(R.string.treating);
        } else if (status == 3) {//  已完结（已处理)
            statusText = context.getString(R.string.treated);
        } else if (status == 4) {// 已关闭
            statusText = context.getString(R.string.closed);
        } else if (status == 5) {//  已拒单
            statusText = context.getString(R.string.refused_order);
        } else if (status == 6) {//  已取消
            statusText = context.getString(R.string.canceled);
        } else if (status == 7) {//  已删除
            statusText = context.getString(R.string.deleted);
        } else if (status == 8) {// 待预约
            statusText = context.getString(R.string.waiting_order);
        }
        return statusText;
    }

    /**
     * Returns submit_history_status unchanged when status is 1 or a code not listed, such as 9, so
     * that argument acts as the default. Codes 2 to 5 map to themselves, 6 and 10 both map to 8, 7
     * maps to 6 and 8 maps to 1. For example, mapStatusCode(7, 0) returns 6.
     */
    public static int mapStatusCode(int status, int submit_history_status) {
    	 if (status != 1) {
             if (status == 2) {
                 submit_history_status = 2;
             } else if (status == 3) {
                 submit_history_status = 3;
             } else if (status == 4) {
                 submit_history_status = 4;
             } else if (status == 5) {
                 submit_history_status = 5;
             } else if (status == 6) {
                 submit_history_status = 8;
             } else if (status == 7) {
                 submit_history_status = 6;
             } else if (status == 8) {
                 submit_history_status = 1;
             } else if (status == 10) {
                 submit_history_status = 8;
             }
         }
    	return submit_history_status;
    }


    /**
     * Each action code from 1 to 11 maps to one string resource. Any other value, including 0 or a
     * negative number, returns the empty string.
     */
    public static String getActionText(int type, Context context) {
        String action = "";
        if (type == 1) {
            action = context.getString(R.string.distribute);
        } else if (type == 2) {
            action = context.getString(R.string.treat);
        } else if (type == 3) {
            action = context.getString(R.string.finish);
        } else if (type == 4) {
            action = context.getString(R.string.close);
        } else if (type == 5) {
            action = context.getString(R.string.refuse_order);
        } else if (type == 6) {
            action = context.getString(R.string.to_order);
        } else if (type == 7) {
            action = context.getString(R.string.cancel);
        } else if (type == 8) {
            action = context.getString(R.string.redistribute);
        } else if (type == 9) {
            action = context.getString(R.string.edit);
        } else if (type == 10) {
            action = context.getString(R.string.redistribute_order);
        } else if (type == 11) {
            action = context.getString(R.string.feedback_append);
        }
        return action;
    }
}
