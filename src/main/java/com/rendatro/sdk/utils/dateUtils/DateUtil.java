/*
 * Formats time values as text: an epoch-millisecond timestamp becomes a local date-time string,
 * and a count of seconds becomes a zero-padded hours:minutes:seconds clock string.
 */
package com.rendatro.sdk.utils.dateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */

public class DateUtil {

    /**
     * 时间戳转日期格式 yyyy-MM-dd HH:mm:ss
     * @param timeStamp long 时间戳
     * @return String 日期格式
     */
    public static String timeStamp2Date(long timeStamp) {

        // A new formatter is made on each call, so no instance is shared between threads; the
        // result uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(new Date(timeStamp));
    }

    /**
     * 秒转时分秒
     * @param second int 单位:秒
     * @return String
     */
    public static String secondToDate(int second){

        // Zero and negative inputs both give the fixed zero clock.
        if(second<=0){
            return "00:00:00";
        }else{
            // For example, 3725 gives hour 1, min (3725-3600)/60 = 2 and sec 5, which becomes
            // "01:02:05".
            int hour=second/3600;

            int min=(second-3600*hour)/60;

            int sec=second%60;
            String str="";

            // Hours are padded to two digits but never cut, so 360000 seconds gives "100:00:00".
            if(hour>9){
                str+=String.valueOf(hour);
            }else{
                str+="0"+hour;
            }
            if(min>9){
                str+=":"+String.valueOf(min);
            }else{
                str+=":0"+min;
            }
            if(sec>9){
                str+=":"+String.valueOf(sec);
            }else{
                str+=":0"+sec;
            }
            return str;
        }

    }
}
