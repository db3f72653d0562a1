/** Stand-in for the WeChat open SDK's base request: every request tells its type. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
