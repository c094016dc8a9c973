// Stand-in for the Weipos SDK's device status exception (unchecked, as its callers need).
package cn.zenvavan.pos.sdk.execption;

public class DeviceStatusException extends RuntimeException {
}
