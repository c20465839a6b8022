package serial.jni;

/**
 * 蓝牙连接状态回调接口
 */
public interface BluConnectionStateListener {

    public void OnBluConnectStart();

    public void OnBluConnectSuccess();

    public void OnBluConnectFaild();

    public void OnBluConnectionInterrupted();

}
