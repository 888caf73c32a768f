/*
 * Static logger for Android that tags each message with the calling class, method and line,
 * appends it to a text file under the SD card and sends it to Logcat. The static initializer
 * creates the log directory when the class loads and fixes the file path. Every public call then
 * builds a tag with getTag and hands it to printLog, which may RSA-encrypt and Base64-encode debug
 * text, writes the line to the file, then picks the Logcat level. The file is discarded and
 * restarted once it grows past about 10 MB.
 */
package cn.draritro.tools;

import android.text.TextUtils;
import android.util.Log;

import cn.draritro.tools.encryption.Base64Utils;
import cn.draritro.tools.encryption.RSAUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日志工具类
 *
 */
public class LogUtils {
    private LogUtils() {
        /* cannot be instantiated*/
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static String TAG = "kkk_tools";
    /**
     * Key text given to RSAUtils.loadPublicKey in printLog, used only when useEncypt is true and
     * the level is debug.
     */
    public static String PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr9dYpfYZhU6LPzbFZu1cKGXB2MQ2Xbc2h++Kd0PfInlb5AnYvSKuVk0EJzuhihmEkXyxtm7Au7BVnhvnJDcj40aIrdEfXgj8muXTMN+pPxN+c+9DTv/T3WMFe7hQu73XHwEJWQC+m489CBoxfHsPUfnSsasCvNCr/PjpwV4uQse4WWHd28bJ0HnDHylvODzLVtuh4rRSorjGwYOuBfWGcqbzf/svyPO74MUHziWycB7XgxRDSCIkVMrA9VfEKZbR/2Ups2PhQSjw1+HZKXe7ZcL4DMdTylmT0BICOX04xPXxhGW+gosZv0/GqrcB4K7qlacTS7GMy+P2PPzC6TxuvQIDAQAB";
    /**
     * Gates only the Logcat output of debug messages; file writing and the other levels ignore it.
     */
    public static boolean LOG_ON = true;
    public static boolean useEncypt = false;

    /**
     * These values are only compared in printLog's switch, so they just need to stay distinct.
     */
    private static final int DEBUG_LEVEL = 0;
    private static final int WARN_LEVEL = DEBUG_LEVEL + 1;
    private static final int ERROR_LEVEL = DEBUG_LEVEL + 2;
    private static final int INFO_LEVEL = DEBUG_LEVEL + 3;

    private static String filePath = null;

    static {

        /* 创建日志目录并确定日志文件路径 */
        String rootFilePath = SDCardUtils.getSDCardPath();
        // The directory name is joined straight onto the SD card path, so that path is expected to
        // end with a separator.
        File target = new File(rootFilePath + LogUtils.TAG);
        if (!target.exists()) {
            target.mkdirs();// 创建
        }
        // The path is fixed at class load, so changing TAG later does not move the log file.
        filePath = rootFilePath + LogUtils.TAG + "/log.txt";
    }

    private static File createFile() {
        File f = new File(filePath);

        try {
            if (f.exists()) {
                // Integer division runs before the float conversion, so this is whole kilobytes; a
                // file of 10,486,784 bytes gives 10241, which exceeds 10240 and triggers the
                // reset, while exactly 10240 KB is kept.
                float logSize = f.length() / 1024;
                int maxSize = 1024 * 10;
                if (logSize > maxSize) {
                    // The old log is deleted outright rather than kept as a backup.
                    f.delete();
                    f = new File(filePath);
                    f.createNewFile();
                }
            } else {
                f.createNewFile();
            }
        } catch (IOException e) {
            Log.e(LogUtils.TAG, "LogUtils class createFile method: Failed to create cache log file!");
            // A null result makes write skip the file, but printLog still sends the message to
            // Logcat.
            f = null;
        }
        return f;
    }

    private static void write(String levelName, String message) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
        String timer = sdf.format(Calendar.getInstance().getTime());
        StringBuilder str = new StringBuilder();
        str.append(timer).append("-->").append(levelName).append(":")
                .append(message);

        File myLogFile = createFile();
        if (myLogFile == null) {
            return;
        }
        BufferedWriter bw = null;
        try {
            // Opened in append mode with GBK encoding, so each call adds one line to the existing
            // file.
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(myLogFile, true),
                    Charset.forName("gbk"));
            bw = new BufferedWriter(osw);
            bw.append(str.toString());
            bw.newLine();
            bw.flush();
        } catch (Exception e) {
            Log.e(LogUtils.TAG, "LogUtils class write method: Failed to write log cache to sd card！");
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                Log.e(LogUtils.TAG, "LogUtils class write method: Failed to write log cache to sd card！");
            }
        }
    }

    private static String getTag() {
        // Index 4 skips the stack-trace frames, getTag itself and the public d/i/e/w method to
        // reach their caller; calling getTag from a different nesting depth would report the wrong
        // frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String callerClazzName = caller.getClassName();
        // Keeps the simple name, for example "com.a.MainActivity" becomes "MainActivity".
        callerClazzName = callerClazzName.substring(callerClazzName
                .lastIndexOf(".") + 1);
        String tag = "%s.%s(L:%d)";
        tag = String.format(tag, callerClazzName, caller.getMethodName(),
                caller.getLineNumber());
        // With the default TAG this yields, for example, "kkk_tools:MainActivity.onCreate(L:42)".
        tag = TextUtils.isEmpty(LogUtils.TAG) ? tag : LogUtils.TAG + ":" + tag;
        return tag;
    }

    public static void d(String content) {
        // Null or empty input becomes "" so that printLog and the Log calls never receive null.
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        String tag = getTag();
        printLog(DEBUG_LEVEL, tag, content);

    }

    public static void i(String content) {
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        String tag = getTag();
        printLog(INFO_LEVEL, tag, content);
    }

    public static void e(String content) {
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        String tag = getTag();
        printLog(ERROR_LEVEL, tag, content);
    }

    public static void e(Exception ex) {
        // The exception is logged at error level as its full printed stack trace.
        String content = getStackTraceInfo(ex);
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        String tag = getTag();
        printLog(ERROR_LEVEL, tag, content);

    }

    public static void w(String content) {
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        String tag = getTag();
        printLog(WARN_LEVEL, tag, content);
    }

    private static void printLog(int type, String tag, String content) {
        // Only debug messages are encrypted; if loading the key or encrypting fails, the plaintext
        // is still logged.
        if (useEncypt && type == DEBUG_LEVEL) {
            try {
                PublicKey key = RSAUtils.loadPublicKey(PUBLICKEY);
                // getBytes uses the platform default charset.
                byte[] encryptOut = RSAUtils.encryptByPublicKeyForSpilt(content.getBytes(), key.getEncoded());
                content = Base64Utils.encode(encryptOut);
            } catch (Exception e) {
                Log.e(LogUtils.TAG, "LogUtils class printLog method: Failed load public key!");
            }
        }

        // The caller tag is passed as write's level name, so each file line shows the caller
        // rather than the level.
        write(tag, content);
        switch (type) {
            case DEBUG_LEVEL:
                if (LOG_ON) {
                    Log.d(tag, content);
                }
                break;
            // Error, warn and info messages reach Logcat whatever LOG_ON is.
            case ERROR_LEVEL:
                Log.e(tag, content);
                break;
            case WARN_LEVEL:
                Log.w(tag, content);
                break;
            case INFO_LEVEL:
                Log.i(tag, content);
                break;
        }
    }

    private static String getStackTraceInfo(Exception e) {
        String ex = "";
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            sw.flush();
            ex = sw.toString();
        } catch (Exception e2) {
            // A fallback text is returned so the caller always gets a non-null string.
            ex = "无法将错误信息转为string";
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e3) {
                // This replaces the result even when the stack trace was already captured.
                ex = "无法关闭<将错误信息转换string>的数据流";
            }

        }
        return ex;

    }

}
