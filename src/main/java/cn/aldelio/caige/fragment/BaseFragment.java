/*
 * Base for fragments that need to show toasts from any thread: makeToast posts the text to a
 * Handler, and handleMessage shows it on the thread that created the fragment, because the Handler
 * is bound to that thread's Looper.
 */
package cn.aldelio.caige.fragment;

import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import com.torderia.common.utils.ToastUtil;

public abstract class BaseFragment extends Fragment {

    public static final int MSG_MAKE_TOAST = 1;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_MAKE_TOAST:
                    ToastUtil.show((String) msg.obj);
                    break;
            }
        }
    };

    public void makeToast(String message){
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_MAKE_TOAST;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void loadData() {

    }

}
