package cn.draritro.tools.constants;

/**
 * Constants 常量
 */
public class Constants {
    /** 设备标识保存目录及文件名称 */
    public static final String DEVICE_IDENTITY_FILE = "/3kwan/.device.info";

}
