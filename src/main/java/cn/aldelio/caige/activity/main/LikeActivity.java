/*
 * Screen built in code with a tip and a button that opens an image picker. A picked image is
 * copied to a cache file on a worker thread while the loading dialog shows. The file is then
 * passed to DataLoaderCoreUser.addCommentEvidence, and any "message" in the reply is shown as a
 * toast.
 */
package cn.aldelio.caige.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.BaseActivity;

import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment reward: the user rates the app in the store and uploads a screenshot of the comment.
 */
public class LikeActivity extends BaseActivity {

    /**
     * Request code for the picker; onActivityResult ignores results that carry any other code.
     */
    public static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, so its visible size changes with screen density.
        layout.setPadding(40, 40, 40, 40);
        TextView tip = new TextView(this);
        tip.setText("请到应用商店给《" + getString(R.string.app_name) + "》好评，并上传评论的截图领取奖励。");
        layout.addView(tip);
        Button upload = new Button(this);
        upload.setText("上传截图");
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        layout.addView(upload);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a Uri end here, and nothing is
        // uploaded.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        TaskUtil.loadingTask(this, new TaskDelegator() {
            @Override
            public void processTask() {
                // The picked image is copied to a cache file, which the upload then sends.
                File file = new File(getCacheDir(), "comment_evidence.jpg");
                // The file name is fixed, so each pick overwrites the previous copy;
                // try-with-resources closes both streams even when the copy fails.
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    // Copies in 8 KB chunks until read returns -1 at the end of the content.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtil.show("读取截图失败");
                    // Returning here skips the upload, so a partly copied file is never sent.
                    return;
                }
                try {
                    // Runs on the worker thread; ToastUtil posts to the main looper, so it can be
                    // called from here.
                    JSONObject result = new DataLoaderCoreUser().addCommentEvidence(LikeActivity.this, file);
                    // A null reply or a reply without "message" finishes without any feedback.
                    if (result != null && result.has("message")) {
                        ToastUtil.show(result.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
