/*
 * Screen for uploading one local file. initViews reads the path, size and upload id from the
 * arguments and shows the name, formatted size and a preview. The upload is chained through
 * callbacks: the button calls prepareUpload. A type 8 result with resultCode "ok" starts
 * uploadFile with this fragment as TransferListener. onComplete parses the token and calls commit.
 * A later type 9 result with "ok" shows success and pops the screen. Each failure handler
 * re-enables the button so the user can retry.
 */
package com.selledor.commondisk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selledor.commondisk.net.TransferListener;
import com.selledor.commondisk.c.cloud.DiskApiHolder;
import com.selledor.commondisk.response.DiskParserHolder;
import com.selledor.commondisk.util.FileIcons;
import com.selledor.commondisk.util.ImageLoadTask;
import com.selledor.commondisk.util.SizeFormatter;
import com.selledor.commondisk.util.UiUtils;
import com.selledor.commondiskpj.R;

import java.io.File;

public class UploadFragment extends BaseFragment implements View.OnClickListener, TransferListener {
    private String fileSize;
    private File file;
    private String fileName;
    private String uploadId;
    private TextView uploadButton;
    private ImageView preview;
    private boolean cancelled = false;

    private void showUploadFailed() {
        showToast("上传失败");
        this.uploadButton.setText("重新上传");
        this.uploadButton.setEnabled(true);
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void onTaskResult(int type, String rawResponse, String rawError) {
        super.onTaskResult(type, rawResponse, rawError);
        // Any non-empty error string counts as a failure, whatever the type. rawError must not be
        // null.
        if (rawError.length() > 0) {
            showUploadFailed();
            return;
        }
        switch (type) {
            case 8:
                if (DiskParserHolder.getParser().parseAck(rawResponse).getStringExtra("resultCode").equals("ok")) {
                    DiskApiHolder.getInstance().uploadFile(this.file, this, this.uploadId);
                    return;
                } else {
                    showUploadFailed();
                    return;
                }
            case 9:
                if (DiskParserHolder.getParser().parseCheckResult(rawResponse).getStringExtra("resultCode").equals("ok")) {
                    showToast("上传成功");
                    finishHost();
                    return;
                } else {
                    showUploadFailed();
                    return;
                }
            default:
                return;
        }
    }

    public void onComplete(String result, String reason) {
        // An empty reason means the transfer finished. The result is then parsed for a token, and
        // its "tk" value goes to commit together with uploadId.
        if (reason.length() > 0) {
            showToast("上传失败");
            this.uploadButton.setText("重新上传");
            this.uploadButton.setEnabled(true);
            return;
        }
        this.uploadButton.setText("正在完成上传...");
        Intent parseResult = DiskParserHolder.getParser().parseUploadToken(result);
        if (parseResult.getStringExtra("resultCode").equals("ok")) {
            DiskApiHolder.getInstance().commit(new String[]{parseResult.getStringExtra("tk"), this.uploadId});
        } else {
            showUploadFailed();
        }
    }

    public void onProgress(String progress) {
        this.uploadButton.setText("正在上传...(" + progress + ")");
    }

    protected void initViews(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.fragment_upload_file);
        this.fileSize = getArgsOrEmpty().getString("size");
        // "fileId" holds a file path, since it also builds file and feeds the preview loader, so
        // the name shown is that whole path.
        this.fileName = getArgsOrEmpty().getString("fileId");
        this.uploadId = getArgsOrEmpty().getString("uploadId");
        ((TextView) findView(R.id.name)).setText(this.fileName);
        ((TextView) findView(R.id.size)).setText(SizeFormatter.formatFileSize(this.fileSize));
        this.preview = (ImageView) findView(R.id.pic);
        ViewGroup.LayoutParams p = this.preview.getLayoutParams();
        // The preview height is two thirds of the cached screen width; a 1080-pixel width gives
        // 2160 / 3 = 720. Multiplying first keeps the integer division from losing precision.
        p.height = (ACommonDisk.instance.getScreenWidth() * 2) / 3;
        // "pic" is a drawable id chosen by the caller. The picture and APK icons are replaced by
        // the image itself or the APK's own icon; other ids stay as static icons.
        int imageId = getArgsOrEmpty().getInt("pic");
        this.preview.setImageResource(imageId);
        this.preview.setOnClickListener(this);
        if (imageId == R.drawable.ic_pic) {
            ImageLoadTask.load(this.preview, this.fileName);
        } else if (imageId == R.drawable.ic_apk) {
            Drawable dr = UiUtils.getApkIcon(getContext(), this.fileName);
            if (dr != null) {
                this.preview.setImageDrawable(dr);
            }
        }
        this.uploadButton = (TextView) findView(R.id.upload);
        this.uploadButton.setOnClickListener(this);
        this.file = new File(getArgsOrEmpty().getString("fileId"));
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.upload:
                // 8388608 bytes is 8 × 1024 × 1024; larger files stop here before any request is
                // sent.
                if (this.file.length() > 8388608) {
                    showToast("文件太大，请上传小于6M的文件");
                    return;
                }
                DiskApiHolder.getInstance().prepareUpload(this.file, this.uploadId);
                this.uploadButton.setText("准备上传...");
                // A disabled button blocks a second prepareUpload while one is pending.
                this.uploadButton.setEnabled(false);
                break;
            case R.id.pic:
                intent = new Intent(Intent.ACTION_VIEW);
                // The extension is the text after the last dot, so "a.tar.gz" gives "gz". With no
                // dot, lastIndexOf returns -1 and the whole name is used.
                String fileEnds = this.fileName.substring(this.fileName.lastIndexOf(".") + 1, this.fileName.length());
                intent.setDataAndType(Uri.fromFile(this.file), FileIcons.getMimeType(fileEnds));
                // If startActivity(intent) throws, the toast is shown instead.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("找不大打开此文件的应用");
                }
                break;
            default:
        }
    }
}
