/*
 * Decides whether an image passes a clarity check. Codes in skipCodes pass at once. Otherwise a
 * single-channel copy is made and split into four quadrants, each quadrant is scored in parallel
 * by WellandAdapterFunction, and the scores are combined using two CountPredicate thresholds. A
 * MatCollector owns every intermediate Mat, including the quadrant collection, so all of them
 * reach n() when the try block exits, whether it returns or throws.
 */
package app.util;

import android.util.Log;

import app.callbacks.ValueMapper;

import com.melnovel.melnovel.platforms.welland.WellandAdapterFunction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * ClarityFilter 是一个抽象工具类，用于评估图像的清晰度。
 * 它将图像分割为四个象限，并根据各象限的统计结果判断图像是否清晰。
 */
public abstract class ClarityFilter {

    // 定义一个静态常量 Set，用于存储需要跳过清晰度检查的二维码类型
    public static final HashSet<String> skipCodes;

    // 静态代码块，用于在类加载时初始始化 skipCodes 集合
    static {
        // These four strings are exactly the entries of CodeLists.codesG, codesH and codesI
        // together. Matching is exact and case-sensitive.
        skipCodes = new HashSet<>();// 初始化集合
        skipCodes.add("ysc");
        skipCodes.add("vdc");
        skipCodes.add("csc");
        skipCodes.add("zyc");
    }

    /**
     * 使用分而治之策略的多线程方法，评估传入图像是否清晰。
     * 为确保内存安全，使用 MatCollector 自动管理此过程中创建的所有 OpenCV Mat 对象的生命周期。
     *
     * @param code 二维码的内容，用于判断是否跳过清晰度检查。
     * @param originalMat 要进行清晰度评估的目标图像 (Mat 对象)。
     * @return 如果图像被判定为清晰，则返回 true，否则返回 false。
     */
    public static boolean isClear(String code, Mat originalMat) 
    {
        // 如果二维码类型在跳过列表中，直接返回 true，表示清晰
        if (skipCodes.contains(code)) { 
            return true;
        }

	try (MatCollector collector = new MatCollector()) {
            Mat grayMat;
            // The value of channels() chooses the branch. Each branch leaves grayMat as a Mat created
            // here, never originalMat itself, so the call below that passes grayMat twice, and the
            // collector's close, never touch the caller's image.
            int channels = originalMat.channels();

            if (channels == 3) {
                grayMat = new Mat();
                Imgproc.cvtColor(originalMat, grayMat, Imgproc.COLOR_BGR2GRAY);
            } else if (channels == 4) {
                grayMat = new Mat();
                Imgproc.cvtColor(originalMat, grayMat, Imgproc.COLOR_BGRA2GRAY);
            } else if (channels == 1) {
                grayMat = originalMat.clone();
            } else {
                throw new IllegalArgumentException("图像的通道数必须是 1、3、4。");
            }
            collector.track(grayMat);

            Imgproc.equalizeHist(grayMat, grayMat);
            HashMap<String, Mat> partsMap = splitIntoQuadrants(grayMat);
            Collection<Mat> partsList = partsMap.values();
            // The quadrants are registered as a collection, so closing calls release() on each one and
            // clears the values view.
            collector.matLists.add(partsList);
            List<Integer> partUnclearCounts = (List<Integer>) partsMap.entrySet().parallelStream()
                .map(new WellandAdapterFunction(collector, 1))
                .collect(Collectors.toList());

            long unclearCount = partUnclearCounts.parallelStream().filter(new CountPredicate(0)).count();
            boolean hasPartUnclear = partUnclearCounts.parallelStream().anyMatch(new CountPredicate(1));

            // Worked cases: scores 1,1,1,0 give 3 and false, so the image stays clear. Scores
            // 2,1,1,0 give 3 and true, so it is rejected. Scores 1,1,1,1 give 4 and false, so it
            // is also rejected. One quadrant scoring 2 or more lowers the quorum from four
            // quadrants to three.
            if ((hasPartUnclear && unclearCount >= 3) || (!hasPartUnclear && unclearCount == 4)) {
                Log.d("ClarityFilter", "partUnclearCounts: " + partUnclearCounts.stream().map(new ValueMapper(19)).collect(Collectors.joining(",")));
                return false;
            }
        }
        return true;
    }

    /**
     * 辅助方法，将 Mat 图像分割为四个象限。
     *
     * @param source 源 Mat 图像。
     * @return 以象限名为键、包含四个象限 Mat 的 HashMap。
     */
    public static HashMap<String, Mat> splitIntoQuadrants(Mat source) {
        // Halves use integer division. With rows() equal to 101, the top pieces take bounds 0 and 50
        // and the bottom pieces take 50 and 101, so both share the boundary value 50.
        Mat leftTop = source.submat(0, source.rows() / 2, 0, source.cols() / 2);
        Mat rightTop = source.submat(0, source.rows() / 2, source.cols() / 2, source.cols());

        Mat leftBtm = source.submat(source.rows() / 2, source.rows(), 0, source.cols() / 2);
        Mat rightBtm = source.submat(source.rows() / 2, source.rows(), source.cols() / 2, source.cols());
        
        HashMap<String, Mat> quadrants = new HashMap<>();
        
        quadrants.put("leftTop", leftTop);
        quadrants.put("rightTop", rightTop);
        quadrants.put("leftBtm", leftBtm);
        quadrants.put("rightBtm", rightBtm);
        return quadrants;
    }
}
