// Stand-in for Tencent's GDT action SDK (an ad service, not served by any registry): the hooks
// through which the app decides what device data the SDK may read.
package com.qq.gdt.action;

public abstract class PrivateController {

    public abstract boolean isCanUsePhoneState();

    public abstract String getDevImei();
}
