/** Stand-in for the WeChat open SDK's payment response (type 5). */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    @Override
    public int getType() { return 5; }
}
