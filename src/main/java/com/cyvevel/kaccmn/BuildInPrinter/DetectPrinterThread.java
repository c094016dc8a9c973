/*
 * Empty public class with no fields, constructors or methods declared.
 */
package com.cyvevel.kaccmn.BuildInPrinter;

public class DetectPrinterThread {
}
