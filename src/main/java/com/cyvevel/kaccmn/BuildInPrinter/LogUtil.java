/*
 * Writes info-level Android log lines under a tag made from a caller-supplied name plus a "-log"
 * suffix. Each method joins a function name with a fixed phrase such as Started, Finished, Error
 * or State, and errors are logged at info level like everything else.
 */
package com.cyvevel.kaccmn.BuildInPrinter;

import android.util.Log;

public class LogUtil {


    private String className;

    public LogUtil(String theName){
        // Example: new LogUtil("Main") logs every message under the tag "Main-log".
        this.className = theName+ "-log" ;
    }


    public void showLogEnd(String functionName){

        Log.i(className,functionName+" - Finished");
    }


    public void showLogEndWithBoolean(String functionName,boolean result){

        if (result) {
            Log.i(className, functionName + " - Finished: YES");
        }else {
            Log.i(className, functionName + " - Finished: NO");
        }
    }

    public void showLogStart(String functionName){

        Log.i(className,functionName+" - Started");
    }


    public void showLogError(String functionName, String error ){
        Log.i(className,functionName+" - Error: "+ error);
    }


    public void showLogError(String functionName, Exception ex ){
        // If getMessage() returns null, string concatenation writes the text "null" after "Error:
        // ".
        Log.i(className,functionName+" - Error: "+ex.getMessage());
    }

    public void showLogState(String functionName, String state ){
        Log.i(className,functionName+" - State: "+state);
    }

    public void showLogStateByTag(String tagName, String state ){
        // Uses the given tag as is instead of the instance tag, so className plays no part here.
        Log.i(tagName," State: "+state);
    }
}
