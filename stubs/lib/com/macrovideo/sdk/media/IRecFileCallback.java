// Stand-in for the camera vendor SDK (com.macrovideo.sdk): receives the record files of a search.
package com.macrovideo.sdk.media;

import com.macrovideo.sdk.custom.RecordFileInfo;

import java.util.ArrayList;

public interface IRecFileCallback {
    void onReceiveFile(int result, int fileIndex, ArrayList<RecordFileInfo> files);
}
