package app.discovery;

/**
 * 监听设备UDP 协议扫描 
 */
public interface DiscoveryListener {

    /**
     * 扫描结束
     */
    public void onFinished();

    /** 
     * 出现异常
     */
    public void onError(int code);
    
}
