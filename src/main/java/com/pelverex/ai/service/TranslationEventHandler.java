/*
 * Routes events from the speech SDK's TranslationRecognizer into AzureSpeechTranslator state and
 * listener callbacks, with one handler instance per event kind chosen by mode. Each handler keeps
 * the recognizer it was built for and compares it with session.recognizer, so events from a
 * recognizer that has since been replaced are dropped. Results and session changes are posted to
 * session.mainHandler as TranslationResultTask or AudioCaptureTask. Errors go through postError,
 * and unexpected ends call stopRecognition. The handlers read and write session flags such as
 * sessionOpen, stopping and vadStopRequested, which other AzureSpeechTranslator code also changes.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

/**
 * Azure 翻译事件处理器
 * 
 * mode=0: recognizing, mode=1: recognized, mode=2: canceled,
 * mode=3: sessionStarted, 其它: sessionStopped
 */
public final class TranslationEventHandler implements EventHandler {
    public final AzureSpeechTranslator session;
    public final TranslationRecognizer recognizer;
    public final int mode;

    public TranslationEventHandler(AzureSpeechTranslator session, TranslationRecognizer recognizer, int mode) {
        this.session = session;
        this.recognizer = recognizer;
        this.mode = mode;
    }

    @Override
    public void onEvent(Object sender, Object eventArgs) {
        switch (mode) {
            case 0: { // recognizing
                // 识别中事件处理
                TranslationRecognitionEventArgs results = (TranslationRecognitionEventArgs) eventArgs;
                // Interim text is forwarded only while the session is open and this recognizer is
                // current. In dual-language mode the translation comes from extractTranslation,
                // otherwise from the single targetLanguage. The task is posted with kind 0 for an
                // interim result.
                if (recognizer != session.recognizer || !session.sessionOpen) return;
                String text = results.getResult().getText();
                String translation = session.dualLanguageMode ? session.extractTranslation(results.getResult()) :
                        AzureSpeechTranslator.getTranslation(results.getResult(), session.targetLanguage);
                if (session.listener != null) {
                    session.mainHandler.post(new TranslationResultTask(session, text, translation, 0));
                }
                break;
            }
            case 1: { // recognized
                TranslationRecognitionEventArgs results = (TranslationRecognitionEventArgs) eventArgs;
                if (recognizer != session.recognizer || !session.sessionOpen) return;
                // lastHadResult is set for any recognized event that arrives while audio is being
                // fed, even one that matches neither reason below.
                if (session.feedingAudio) session.lastHadResult = true;  // 标记已收到识别结果
                // TranslatedSpeech posts the text with its translation as kind 1.
                // RecognizedSpeech, where speech was heard but no translation came back, posts the
                // text with an empty translation. Any other reason, such as NoMatch, posts
                // nothing.
                if (results.getResult().getReason() == ResultReason.TranslatedSpeech) {
                    String text = results.getResult().getText();
                    String translation = session.dualLanguageMode ? session.extractTranslation(results.getResult()) :
                            AzureSpeechTranslator.getTranslation(results.getResult(), session.targetLanguage);
                    if (session.listener != null) {
                        session.mainHandler.post(new TranslationResultTask(session, text, translation, 1));
                    }
                } else if (results.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String text = results.getResult().getText();
                    if (session.listener != null) {
                        session.mainHandler.post(new TranslationResultTask(session, text, "", 1));
                    }
                }
                break;
            }
            case 2: { // canceled
                TranslationRecognitionCanceledEventArgs results = (TranslationRecognitionCanceledEventArgs) eventArgs;
                // Cancellations from a replaced recognizer, from a closed session, or from a stop
                // the app asked for (stopping, vadStopRequested) are only logged, so a deliberate
                // stop never surfaces as an error.
                if (recognizer != session.recognizer || !session.sessionOpen || session.stopping
                        || session.vadStopRequested) {
                    Log.d("AzureSpeechTranslation",
                            "忽略旧会话/主动停止的取消事件: " + results.getReason());
                    break;
                }
                // VAD 模式下标记会话已中止
                if (session.energyVadMode) session.sessionAborted = true;
                Log.e("AzureSpeechTranslation", "识别被取消: " + results.getReason());
                if (results.getReason() == CancellationReason.Error) {
                    Log.e("AzureSpeechTranslation", "错误详情: " + results.getErrorDetails());
                    String details = results.getErrorDetails();
                    // 优先判断：服务端拒收该语言配置
                    if (AzureSpeechTranslator.isUnsupportedMessage(details)) {
                        Log.e("AzureSpeechTranslation", "服务端拒收该语言配置: " + details);
                        session.postError("LANGUAGE_NOT_SUPPORTED:该语言暂不支持实时翻译，请换一种语言");
                    } else {
                        // 细分错误码：识别网络问题
                        boolean isNetworkError = false;
                        try {
                            // ConnectionFailure, ServiceTimeout and ServiceUnavailable count as
                            // network errors. Reading the code is wrapped in a try, so a failure
                            // there falls through to the text match.
                            CancellationErrorCode errorCode = results.getErrorCode();
                            if (errorCode == CancellationErrorCode.ConnectionFailure ||
                                errorCode == CancellationErrorCode.ServiceTimeout ||
                                errorCode == CancellationErrorCode.ServiceUnavailable) {
                                isNetworkError = true;
                            }
                        } catch (Exception e) {
                            // 获取错误码失败时按错误文本判断
                        }
                        // 兜底：通过错误堆栈文本模糊匹配网络相关关键字
                        if (!isNetworkError && results.getErrorDetails() != null) {
                            // Fallback that searches the lower-cased error details for network
                            // words. For example, details containing "UnknownHostException" match
                            // "unknownhost" and are classed as a network error. Any other error
                            // posts the raw details.
                            String msg = results.getErrorDetails().toLowerCase();
                            if (msg.contains("connection") || msg.contains("network") || msg.contains("timeout") || 
                                msg.contains("unreachable") || msg.contains("resolve") || msg.contains("refused") ||
                                msg.contains("socket") || msg.contains("ioexception") || msg.contains("unknownhost") ||
                                msg.contains("connectexception") || msg.contains("socketexception") || msg.contains("ssl") ||
                                msg.contains("dns") || msg.contains("offline")) {
                                isNetworkError = true;
                            }
                        }

                        if (isNetworkError) {
                            Log.e("AzureSpeechTranslation", "检测到网络错误");
                            // 前缀约定 NETWORK_ERROR:，供上层识别网络错误
                            session.postError("NETWORK_ERROR:网络连接失败，无法使用翻译服务，请检查网络设置");
                        } else {
                            session.postError("识别被取消: " + details);
                        }
                    }
                }
                // After any accepted cancellation, including non-error ones that posted nothing,
                // recognition is stopped if the session is still open.
                if (session.sessionOpen) session.stopRecognition();
                break;
            }
            case 3: { // sessionStarted
                SessionEventArgs results = (SessionEventArgs) eventArgs;
                // Only the recognizer check applies here; sessionOpen is not consulted. With
                // energy VAD the start becomes an "active" log, and only while audio is being fed.
                // Otherwise listeners get AudioCaptureTask kind 1.
                if (recognizer != session.recognizer) return;
                Log.d("AzureSpeechTranslation", "会话已开始");
                if (session.energyVadMode) {
                    if (session.feedingAudio) session.postLog("active");
                } else if (session.listener != null) {
                    session.mainHandler.post(new AudioCaptureTask(session, 1));
                }
                break;
            }
            default: { // sessionStopped
                SessionEventArgs results = (SessionEventArgs) eventArgs;
                // As with cancellation, a stop from a replaced recognizer or one the app requested
                // is ignored.
                if (recognizer != session.recognizer || session.stopping || session.vadStopRequested) {
                    Log.d("AzureSpeechTranslation", "忽略旧会话/主动停止的 sessionStopped");
                    break;
                }
                Log.d("AzureSpeechTranslation", "会话已停止");
                // If sessionOpen is still true, the service ended the session while it should be
                // running. In that case the flag is cleared, a recovery error is posted and
                // stopRecognition is called. Otherwise a normal stop is posted to listeners as
                // AudioCaptureTask kind 3.
                if (session.sessionOpen) {
                    Log.w("AzureSpeechTranslation", "检测到Azure会话意外终止（录音仍在运行），执行清理并触发恢复");
                    session.sessionOpen = false;
                    session.postError("Azure会话意外终止，正在尝试恢复...");
                    session.stopRecognition();
                } else if (session.listener != null) {
                    session.mainHandler.post(new AudioCaptureTask(session, 3));
                }
                break;
            }
        }
    }
}
