/** Stand-in for the WeChat open SDK's base response: its type and error code (0 = success). */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public abstract int getType();
}
