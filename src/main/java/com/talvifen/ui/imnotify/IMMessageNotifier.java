/*
 * Turns IM SDK callbacks into Observable notifications through a lazily made singleton. Creating
 * the instance registers it as a message listener, and wrapConfig must be applied to the user
 * config for revoke callbacks to arrive. New messages reach observers as TIMMessage arguments and
 * revokes as TIMMessageLocator, so observers tell them apart by type.
 */
package com.talvifen.ui.imnotify;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt;

import java.util.List;
import java.util.Observable;

public class IMMessageNotifier extends Observable implements TIMMessageListener, TIMMessageRevokedListener {
    //会话监听注册成功之后，当有新消息到来时，通过该接口收到新消息的通知。
    private IMMessageNotifier(){
        TIMManager.getInstance().addMessageListener(this);
    }

    /**
     * 关联session配置
     */
    public TIMUserConfig wrapConfig(TIMUserConfig config){
        TIMUserConfigMsgExt ext = new TIMUserConfigMsgExt(config);
        //设置消息撤回回调
        ext.setMessageRevokedListener(this);

        return ext;
    }
    
    /**
     * 单例IM消息通知对象
     */
    private volatile static IMMessageNotifier instance;

    /**
     * Double-checked locking on the volatile field keeps this to one instance, so the listener is
     * registered once.
     */
    public static IMMessageNotifier getInstance() {
        if (instance == null) {
            synchronized (IMMessageNotifier.class) {
                if (instance == null) {
                    instance = new IMMessageNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * 新消息通知
     * 方法里面尽量只做转发，具体的业务处理交给观察者去处理
     *
     * @param timMessages 新到达的消息
     * @return true，此消息上报终止，不再传递到下一个监听者，false，此消息继续上报到下一个监听者
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> timMessages) {
        for (TIMMessage message : timMessages){
            // setChanged is repeated for each message because notifyObservers clears the changed
            // flag; three messages give three notifications.
            setChanged();
            notifyObservers(message);
        }
        // Returning false lets other message listeners see the same messages.
        return false;
    }
    @Override
    public void onMessageRevoked(TIMMessageLocator locator) {
        //消息被撤回
        setChanged();
        notifyObservers(locator);
    }
}
