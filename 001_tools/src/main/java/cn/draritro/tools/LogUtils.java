/*
 * Logs messages at debug, info, warn and error level under a tag naming the calling class, method
 * and line. Every entry is also appended to a log.txt file on external storage, whether or not
 * console output is on. Each public method replaces empty content with "", builds the tag from the
 * call stack, and hands off to printLog. printLog may RSA-encrypt and Base64-encode debug text,
 * writes the entry to the file, then prints to Logcat only when LOG_ON is true. The file path is
 * fixed once when the class loads.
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
 * 日志管理类
 * 1、关闭日志功能
 * 2、支持将log.txt日志写入到文件中
 */
public class LogUtils {

    /**
     * Serves as the Logcat tag for internal errors, as the prefix of every caller tag, and as the
     * folder name for the log file; changing it after the class loads alters tags but not the
     * already computed file path.
     */
    public static  String TAG = "kkk_tools";
    private LogUtils(){
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Base64 text of the public key that printLog parses on every encrypted debug call; content at
     * other levels is never encrypted with it.
     */
    public static String PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr9dYpfYZhU6LPzbFZu1cKGXB2MQ2Xbc2h++Kd0PfInlb5AnYvSKuVk0EJzuhihmEkXyxtm7Au7BVnhvnJDcj40aIrdEfXgj8muXTMN+pPxN+c+9DTv/T3WMFe7hQu73XHwEJWQC+m489CBoxfHsPUfnSsasCvNCr/PjpwV4uQse4WWHd28bJ0HnDHylvODzLVtuh4rRSorjGwYOuBfWGcqbzf/svyPO74MUHziWycB7XgxRDSCIkVMrA9VfEKZbR/2Ups2PhQSjw1+HZKXe7ZcL4DMdTylmT0BICOX04xPXxhGW+gosZv0/GqrcB4K7qlacTS7GMy+P2PPzC6TxuvQIDAQAB";

    public static boolean LOG_ON = false; // 控制log日志在控制台的输出（写入文件功能与控制台输出相互独立）

    /**
	 * true  debug级别日志加密输出到控制台或日志中
	 * false 原样输出
	 */
    public static boolean useEncypt = true;

	/**
	 * Level codes passed to printLog to choose the Log method; only DEBUG_LEVEL can trigger
	 * encryption.
	 */
	private final static int DEBUG_LEVEL = 0;
	private final static int WARN_LEVEL = 1;
	private final static int ERROR_LEVEL = 2;
	private final static int INFO_LEVEL = 3;
    private static String filePath;

    /*
        获取log日志的输出地址
     */
    static{
        // Runs once when the class loads, so the path is bound to the TAG value at that moment;
        // the folder name is appended to the card path directly, with no separator added here.
        String sdPath = SDCardUtils.getSDCardPath();
        File file = new File(sdPath+TAG);
        if(!file.exists()){
            file.mkdirs();
        }
        filePath = sdPath +TAG  + "/log.txt";
    }

    /**
     * 创建log日志文件，且限制文件大小
     * @return
     */
    private static File createFile(){
        File file = new File(filePath);
        try{
            if(file.exists()){
                // Size in whole kilobytes; for example 11,000,000 bytes gives 10742, which exceeds
                // the 10240 limit, so the old log is discarded and a new empty file is started
                // rather than trimmed.
                float size = file.length()/1024;
                // log日志文件不能太大
                if(size > 1024*10){
                    file.delete();
                    file = new File(filePath);
                    file.createNewFile();
                }
            }else{
                file.createNewFile();
            }
        }catch(IOException e){
            Log.e(TAG,"LogUtils class createFile method: Failed to create cache log file!");
            // Null tells write to drop the entry instead of failing the caller.
            return null;
        }
        return file;
    }


    /**
     * 将log日志写入到指定的文件中
     * @param tag
     * @param message
     */
    private static void write(String tag,String message){

        // A new formatter is made on every call, so none is shared between threads; each line
        // reads as timestamp, "-->", tag, ":", message.
        SimpleDateFormat formatter =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
        String date = formatter.format(Calendar.getInstance().getTime());
        StringBuilder builder = new StringBuilder();
        builder.append(date).append("-->").append(tag).append(":").append(message);

        File file = createFile();
        // 在log.txt文件无法创建的情况下，不进行写入
        if(file == null)
            return;

        BufferedWriter bw = null;
        try {
            // Opens the file in append mode, so each call adds one line; text is encoded as GBK,
            // and readers of the file must use that charset.
            OutputStreamWriter oder = new OutputStreamWriter(
                    new FileOutputStream(file,true),Charset.forName("gbk"));
            bw = new BufferedWriter(oder);
            bw.append(builder.toString());
            bw.newLine();
            bw.flush();
        }catch (Exception e){
            // Write failures are only reported to Logcat, so a logging call does not throw back to
            // its caller.
            Log.e(TAG,"LogUtils class write method: Failed to write log cache to sd card！");
        }finally{
            try {
                if (bw != null) {
                    bw.close();
                }
            }catch (IOException e){
                Log.e(TAG,"LogUtils class write method: Failed to write log cache to sd card！");
            }
        }
    }

    private static String getTag() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        StackTraceElement element = traces[4];
        String callerClazzName = element.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName
                .lastIndexOf(".") + 1);
        String tag = "%s.%s(L:%d)";
        tag = String.format(tag, callerClazzName, element.getMethodName(),
                element.getLineNumber());

        tag = TextUtils.isEmpty(TAG) ? tag : TAG + ":" + tag;

        return tag;
    }

    public static void d(String content) {

        // Null or empty content becomes "", so the later getBytes and Log calls receive a non-null
        // string.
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

    public static void e(Exception exception) {

        // A null exception makes printStackTrace throw inside getStackTraceInfo, which then
        // returns its fixed fallback text instead.
        String exceptionStr = getStackTraceInfo(exception);
        if (TextUtils.isEmpty(exceptionStr)) {
            exceptionStr = "";
        }

        String tag = getTag();
        printLog(ERROR_LEVEL, tag, exceptionStr);
    }

    public static void w(String content) {
        if (TextUtils.isEmpty(content)) {
            content = "";
        }

        String tag = getTag();
		printLog(WARN_LEVEL, tag, content);
    }

    /**
     * 打印日志
     * @param logLevel
     * @param tag
     * @param content
     */
    private static void printLog(int logLevel, String tag, String content) {

        // 加密输出
        if (useEncypt && logLevel == DEBUG_LEVEL){
            try {
                // The key is parsed anew on every debug call; if loading or encryption fails, the
                // error is logged and the plain text is written and printed instead.
                PublicKey publicKey =  RSAUtils.loadPublicKey(PUBLICKEY);
                byte[] encyptedData = RSAUtils.encryptData(content.getBytes(),publicKey);
                content = Base64Utils.encode(encyptedData);
            }catch (Exception e){
                Log.e(TAG,"LogUtils class printLog method: Failed load public key!");
            }
        }
        // 写入log日志
        write(tag,content);
        // 控制台输出log日志
        if(!LOG_ON)
            return;
		switch (logLevel) {
		case DEBUG_LEVEL:
			Log.d(tag, content);
			break;

		case ERROR_LEVEL:
			Log.e(tag, content);
			break;

		case WARN_LEVEL:
			Log.w(tag, content);
			break;

		case INFO_LEVEL:
			Log.i(tag, content);
			break;

		default:
			break;
		}
	}


    /**
     * 将error信息转换为String
     * @param e
     * @return
     */
    private static String getStackTraceInfo(Exception e) {
        PrintWriter pwrite = null;
        String str = null;
        StringWriter swrite = null;
        try {
            swrite = new StringWriter();
            pwrite = new PrintWriter(swrite);
            // Renders the full trace, including causes, into the in-memory writer.
            e.printStackTrace(pwrite);
            pwrite.flush();
            swrite.flush();
            str = swrite.toString();
        } catch (Exception  ex) {
            str = "无法将错误信息转为string";
        }finally {
            try {
                if(swrite != null) {
                    swrite.close();
                }
                if(pwrite != null) {
                    pwrite.close();
                }
            }catch (IOException ioEx){
                // A close failure replaces the captured trace with this message.
                str = "无法关闭<将错误信息转换string>的数据流";
            }
        }
        return str;
    }
}
