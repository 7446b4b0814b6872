// Stand-in for the document reader of Tencent's X5 engine (com.tencent.smtt.sdk.TbsReaderView), a renderer fetched at run time; shows plainly the name and size of the document it opens.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class TbsReaderView extends TextView {
    public interface ReaderCallback {
        void onCallBackAction(Integer action, Object arg1, Object arg2);
    }

    private static final List<String> TYPES = Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf");

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    /** True for the document types it can show. */
    public boolean preOpen(String ext, boolean download) {
        return ext != null && TYPES.contains(ext.toLowerCase());
    }

    /** Shows the document at the bundle's "filePath". */
    public void openFile(Bundle bundle) {
        File file = new File(bundle.getString("filePath"));
        setText(file.getName() + "\n" + Formatter.formatFileSize(getContext(), file.length()));
    }

    /** Holds nothing open. */
    public void onStop() {
    }
}
