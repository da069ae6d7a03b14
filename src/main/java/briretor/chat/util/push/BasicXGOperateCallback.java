/*
 * An empty push-operation callback that ignores both success and failure, so subclasses override
 * only the outcome they need.
 */
package briretor.chat.util.push;

import com.tencent.android.tpush.XGIOperateCallback;

public class BasicXGOperateCallback implements XGIOperateCallback {


    public BasicXGOperateCallback() {

    }

    @Override
    public void onSuccess(Object data, int flags) {

    }

    @Override
    public void onFail(Object data, int errCode, String msg) {

    }
}
