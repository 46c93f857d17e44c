/*
 * Lists the connection, service and error states of a BLE light link. Each state carries a fixed
 * integer code from 0 to 20 that equals its declaration position, so getValue matches ordinal()
 * for every constant.
 */
package com.smart.light.core.symbol;

public enum ConnectState {
    /***
     * 无状态
     */
    NOTHING(0),
    /***
     * 已连接
     */
    CONNECTED(1),
    /***
     * 连接中
     */
    CONNECTING(2),
    /***
     * 已断开
     */
    DISCONNECT(3),
    /***
     * 断开中
     */
    DISCONNECTING(4),
    /***
     * 服务开始启动
     */
    SERVICES_START(5),

    /***
     * 服务准备完毕，可以开始接收、发送数据了
     */
    SERVICES_READY(6),

    ERROR_CONNECT_COUNT_MAX(7),

    ERROR_MAC_ADDRESS(8),
    ERROR_BLUETOOTH_ADAPTER(9),
    ERROR_CONNECT_REMOTE_DEVICE(10),
    ERROR_GET_SERVICES(11),
    ERROR_GET_CHARACTERISTIC(12),

    CHANGE_CONTENT(13),

    /***
     * 获取指令完成
     */
    GET_CONTENT_COMPLETE(14),

    /**
     * 发现新服务
     */
    DISCOVER_DERVICE(15),
    CHANGE_DERVICES(16),
    /***
     * 扫描新设备结束
     */
    SCAN_DERVICE_END(17),
    STATE_AUTHORIZE_REFUSE(18),
    STATE_PASSWORD_VERIFYING(19),
    GET_INFO_START(20);


    /**
     * The code is fixed per constant, so adding or reordering constants would leave it unchanged,
     * unlike ordinal().
     */
    private final int value;

    ConnectState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
