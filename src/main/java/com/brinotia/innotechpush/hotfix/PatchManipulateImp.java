/*
 * Supplies the hotfix framework with patches: fetchPatchList reads the patch config from
 * NetWorkUtils, reuses the jar named after it in the app's files directory or downloads it when
 * absent, and wraps it in a Patch via setPatch. The framework then calls verifyPatch, which copies
 * that jar to a fixed cache file set as the patch's temp path. ensurePatchExist does no check of
 * its own, so a missing jar only shows up during the copy.
 */
package com.brinotia.innotechpush.hotfix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brinotia.innotechpush.bean.ClientPatchConfig;
import com.brinotia.innotechpush.utils.LogUtils;
import com.brinotia.innotechpush.utils.NetWorkUtils;
import com.meituan.robust.Patch;
import com.meituan.robust.PatchManipulate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 补丁包管理实现
 */
public class PatchManipulateImp extends PatchManipulate {

    /**
     * @param context
     * @return 加载补丁包
     */
    @Override
    protected List<Patch> fetchPatchList(Context context) {
        List<Patch> patches = new ArrayList<>();
        ClientPatchConfig clientPatchConfig = NetWorkUtils.clientPatchConfig(context);

        // A missing config or an empty patch name yields an empty list, so no patch is loaded.
        if (clientPatchConfig == null
                || TextUtils.isEmpty(clientPatchConfig.getPath_name())) {
            //补丁包信息为空，不加载补丁包
            return patches;
        }

        // The jar lives in the app's private files directory as the name plus .jar, e.g. name p1
        // gives files/p1.jar; setPatch rebuilds the same path, so both must keep the same naming.
        File patchFile = new File(context.getFileStreamPath(clientPatchConfig.getPath_name() + ".jar").getAbsolutePath());
        LogUtils.e(context, "getFileStreamPath:" + context.getFileStreamPath(clientPatchConfig.getPath_name() + ".jar").getAbsolutePath());
        // A jar already on disk is reused as is, without downloading again.
        if (!patchFile.exists()) {
            // downloadPatch returns a Boolean that may be null; the null check before unboxing
            // avoids a NullPointerException, and a null or false result leaves the list empty.
            Boolean downloadFlag = NetWorkUtils.downloadPatch(context,
                    clientPatchConfig.getPath_name(),
                    clientPatchConfig.getPath_url());
            //只有下载补丁成功就设置补丁
            if (downloadFlag != null && downloadFlag) {
                patches.add(setPatch(context, clientPatchConfig.getPath_name()));
            }
        } else {
            LogUtils.e(context, "use local patch");
            patches.add(setPatch(context, clientPatchConfig.getPath_name()));
        }
        return patches;
    }

    private Patch setPatch(Context context, String path_name) {
        Patch patch = new Patch();
        patch.setName(path_name);
        patch.setLocalPath(context.getFileStreamPath(path_name + ".jar").getAbsolutePath());
        // The info class name is fixed, so every patch jar is expected to contain this class.
        patch.setPatchesInfoImplClassFullName("com.it.robust.patch.PatchesInfoImpl");
        return patch;
    }

    @Override
    protected boolean verifyPatch(Context context, Patch patch) {
        // The temp path is the same for every patch, so each verify overwrites the previous copy.
        patch.setTempPath(context.getCacheDir() + File.separator + "it_patch");

        try {
            //将补丁jar复制到缓存文件中
            copy(patch.getLocalPath(), patch.getTempPath());
        } catch (Exception e) {
            e.printStackTrace();
            // Any copy failure, including the missing-source case thrown by copy, is turned into
            // an unchecked exception rather than a false return.
            throw new RuntimeException("copy source patch to local patch error, no patch execute in path " + patch.getTempPath());
        }
        return true;
    }

    /**
     * 复制文件
     *
     * @param srcPath
     * @param dstPath
     * @throws IOException
     */
    public void copy(String srcPath, String dstPath) throws IOException {
        Log.e("Brinotia_Push", "srcPath:" + srcPath + ",dstPath:" + dstPath);
        File src = new File(srcPath);
        if (!src.exists()) {
            throw new RuntimeException("source patch does not exist ");
        }
        File fileNew = new File(dstPath);
        // The result of mkdirs is not checked; if it fails, opening the output stream below throws
        // instead.
        if (!fileNew.getParentFile().exists()) {
            fileNew.getParentFile().mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(fileNew);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop stops on any non-positive count.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close the output before the input, and the input is
                // still closed if opening the output throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected boolean ensurePatchExist(Patch patch) {
        // Always reports the patch as present; existence is only enforced by copy during
        // verifyPatch.
        return true;
    }
}
