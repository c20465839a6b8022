/*
 * Callback contract for a USB connection: it gives notifications for start, success and failure,
 * and OnUSBConnectionError receives one of the ERROR_ constants 0 to 4.
 */
package serial.jni;

/**
 * USB连接状态回调接口
 */
public interface USBConnectionStateListener {

    public static final int ERROR_INTERRUPTED = 0; // 线程被中断
    public static final int ERROR_NO_USB_PERMISSION = 1; // 无USB设备权限
    public static final int ERROR_SETTING_DEVICE = 2; // 设置USB设备失败
    public static final int ERROR_REMOVE_DEVICE = 3; // 删除USB设备失败
    public static final int ERROR_OPEN_DEVICE = 4; // 打开USB设备失败

    public void OnUSBConnectStart();

    public void OnUSBConnectSuccess();

    public void OnUSBConnectFaild();

    public void OnUSBConnectionError(int errorCode);

}
