/*
 * Decides how to answer a spoken request in visual mode and hands the result to a
 * MultiRoleCallback. A follow-up question with fresh memory goes to startChatQuestion with a
 * prompt from ChatHelper.buildPrompt. A pointing or looking phrase triggers onRetryWithPrompt for
 * a new photo. Other text with fresh memory gets a context prompt built here, and anything else
 * falls back to a new photo. route casts the router's memory field to VisualMemory, so the router
 * must hold one, as the one-argument constructor sets it. Matching is plain substring search in
 * list order.
 */
package app.wake.support;

import android.util.Log;

import app.ai.assist.ChatHelper;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.MultiRoleCallback;

/**
 * 视觉模式兜底路由 —— 4 路判断
 */
public final class VisualFallbackRouter {

    public static final String[] cancelWords = {"返回", "退出", "结束", "关闭识别", "退出识别", "不看了", "取消"};
    public static final String[] demonstrativeWords = {"这个", "那个", "看看", "识别", "这是什么", "这是啥", "那是",
            "怎么做", "这是", "那是啥", "看一下", "瞧瞧", "辨认", "辨识"};
    public static final String[] followUpWords = {"怎么用", "怎么洗", "怎么养", "怎么做", "怎么吃", "怎么处理",
            "适合", "能不能", "可以", "可不", "行不行", "为什么", "多少钱", "贵吗", "值不值",
            "是哪一种", "什么品种", "什么牌子", "叫什么", "好不好", "能不能吃", "有毒吗",
            "安全吗", "需要", "还要", "再问", "还有"};

    public VisualFallbackRouter(VisualMemory vm) {
        this.memory = vm;
        this.handler = new ChatHelper(11);
        this.chain = new ArticleAiService(1);
    }

    public VisualFallbackRouter(VisualFallbackRouter previous, String input, MultiRoleCallback callback) {
        this.chain = previous;
        this.memory = input;
        this.handler = callback;
    }

    public static void route(VisualFallbackRouter r, String userText, MultiRoleCallback callback) {
        Object service = r.handler;
        VisualMemory memory = (VisualMemory) r.memory;

        // 路径 0（最高优先级）：追问词 + 记忆在 → 基于已有信息上下文回答
        if (userText != null) {
            // Follow-up words win only when memory is fresh. On a hit with stale memory the loop
            // breaks, and the text is checked against the demonstrative words instead. Because 怎么做
            // appears in both lists, it yields a context answer when memory is fresh and a new
            // photo otherwise.
            for (String word : followUpWords) {
                if (userText.contains(word)) {
                    if (memory.isFresh()) {
                        Log.d("VisualAgentLoop", "→ [fallback] 路径B: 追问词命中 → 上下文追问");
                        String context = ChatHelper.buildPrompt(memory, userText);
                        callback.startChatQuestion(context, userText, memory);
                        return;
                    }
                    break;  // 有词无记忆 → 降级到路径A
                }
            }
        }

        // 路径 A：指代词 → 重新拍照
        if (userText != null) {
            for (String word : demonstrativeWords) {
                if (userText.contains(word)) {
                    Log.d("VisualAgentLoop", "→ [fallback] 路径A: 指代词命中 → 重新拍照");
                    callback.onRetryWithPrompt(userText.isEmpty() ? "详细描述这张图片" : userText);
                    return;
                }
            }
        }

        // 路径 C：有新鲜记忆 → 上下文回答
        if (memory.isFresh()) {
            Log.d("VisualAgentLoop", "→ [fallback] 路径C: 有记忆 → 上下文回答");

            // Missing or empty name and description are replaced with placeholders, so the prompt
            // never shows them as null.
            String objName = (memory.objectName != null && !memory.objectName.isEmpty()) ? memory.objectName : "未知物体";
            String objDesc = (memory.description != null && !memory.description.isEmpty()) ? memory.description : "无";
            String contextPrompt = "你是一个AI眼镜助手。用户正在视觉对话模式中，刚才看到了一样东西。\n\n"
                    + "之前看到的是: " + objName + "\n"
                    + "之前的描述: " + objDesc + "\n\n"
                    + "用户说: " + (userText != null ? userText : "") + "\n\n"
                    + "请判断用户是否在讨论之前看到的物体。如果是，基于你的知识回答。\n"
                    + "如果不是，请礼貌地建议用户说\"返回\"退出视觉模式后再试。\n"
                    + "回答简洁，不超过三句话。";

            callback.startChatQuestion(contextPrompt, userText, memory);
        } else {
            // 路径 D：无记忆 → 默认拍照（兜底）
            Log.d("VisualAgentLoop", "→ [fallback] 路径D: 无记忆 → 拍照");
            // Null or empty text is replaced by the default describe-the-image prompt.
            callback.onRetryWithPrompt((userText != null && !userText.isEmpty()) ? userText : "详细描述这张图片");
        }
    }

    /** 记忆存储 */
    public final Object memory;

    public final Object chain;

    public final Object handler;

}
