package com.garmelio.learnchinese.altemex

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum

/**
 * 口语评测配置
 */
object OralEvalUtils {
    /**
     * Chinese reference text, so the Chinese engine (OnlineCH) is chosen.
     */
    fun getCfg(text: String): OralEvalSDKFactory.StartConfig {
        // A new config is made on each call, so one evaluation's settings never reach the next.
        val cfg = OralEvalSDKFactory.StartConfig(text)
        cfg.setOralEvalMode(OralEvalEnum.OnlineCH)
        return cfg
    }
}
