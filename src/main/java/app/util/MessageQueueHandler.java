/*
 * A Handler that can hold back messages. After pause(), dispatchMessage stores a copy of each
 * arriving message in a FIFO queue, or drops it when queueOnDispatch is false, instead of handling
 * it. resume() clears the pause and sends the queued copies back through this handler in arrival
 * order, while discardQueued() recycles them instead. The paused flag is read and written under
 * pauseLock.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

/**
 * メッセージをキューイングするHandler
 */
public class MessageQueueHandler extends Handler
{
    /**
     * Holds Message copies made while paused, oldest first; it is a raw type, so entries are cast
     * back on poll.
     */
    private final Queue pendingMessages;
    private final boolean queueOnDispatch;
    private final Object pauseLock;
    private final Object queueLock;
    private boolean paused;

    // 未送信メッセージをキューに追加する場合はtrue
    public MessageQueueHandler(boolean queueOnDispatch)
    {
        pauseLock=new Object();
        queueLock=new Object();
        pendingMessages=new LinkedList();
        this.queueOnDispatch=queueOnDispatch;
    }

    // ポーズ状態を取得する。
    private boolean isPaused()
    {
        synchronized(pauseLock){
            return paused;
        }
    }

    // ポーズ状態を設定する。
    private void setPaused(boolean paused)
    {
        synchronized(pauseLock){
            this.paused = paused;
        }
    }


    private boolean isQueueOnDispatch()
    {
        synchronized(queueLock){
            return queueOnDispatch;
        }
    }

    // 未送信メッセージを全破棄
    public void discardQueued()
    {
        Message message;

        while(!pendingMessages.isEmpty()){
            message=(Message)pendingMessages.poll();

            if(null!=message){
                // Only this handler's own copies are recycled here; they were obtained in
                // dispatchMessage and were never sent.
                message.recycle();
            }
        }
    }

    // メッセージポーズ
    public void pause()
    {
        setPaused(true);
    }

    // ポーズ解除&未送信メッセージ送信
    public void resume()
    {
        Message message;

        // The flag is cleared before resending, so the resent messages reach super.dispatchMessage
        // when the looper delivers them instead of being queued again.
        setPaused(false);
        while(!pendingMessages.isEmpty()){
            message=(Message)pendingMessages.poll();

            if(null!=message){
                sendMessage(message);
            }
        }
    }

    // ポーズ中はメッセージをキューに退避し、それ以外はsuper.dispatchMessageを呼び出す
    @Override
    public void dispatchMessage(Message message)
    {
        if(isPaused()){
            if((null!=message)&&(isQueueOnDispatch())){
                // A copy is queued because the looper recycles the original after dispatchMessage
                // returns, which would reset its fields before resume() could resend it.
                Message copy=Message.obtain(message);
                pendingMessages.offer(copy);
            }
        }else{
            super.dispatchMessage(message);
        }
    }
}
