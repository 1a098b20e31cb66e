/*
 * Gathers Mats and collections of Mats so that one close() call, usually from try-with-resources,
 * calls n() on every non-null entry and then empties all the lists. Single Mats enter through
 * track(). Collections are appended to matLists directly, so entries added to them later are still
 * reached at close.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;

import org.opencv.core.Mat;

// 实现 AutoCloseable 接口，使其能在 try-with-resources 语句中自动关闭。
// 这是管理 Mat 对象内存的关键。
public final class MatCollector implements AutoCloseable {

    public final ArrayList<Mat> mats = new ArrayList<>();
    public final ArrayList<Collection<Mat>> matLists = new ArrayList<>();

    // 将一个单个 Mat 对象添加到追踪列表中。
    public final void track(Mat mat) {
        mats.add(mat);
    }

    @Override
    public final void close() {
        // 释放所有单个 Mat 对象
        for (Mat mat : mats) {
            if (mat != null) { // 检查 Mat 自身是否为 null
                mat.release(); // 释放 Mat 内存
            }
        }
        mats.clear(); // 清空列表以防重复释放或引用残留

        // 释放所有 Mat 列表中的 Mat 对象
        for (Collection<Mat> list : matLists) {
            for (Mat mat : list) {
                if (mat != null) {
                    mat.release();
                }
            }
            // This clears the caller's own collection. For a HashMap values() view, that also
            // empties the backing map.
            list.clear(); // 清空内部列表
        }
        matLists.clear(); // 清空所有列表的列表
    }
}
