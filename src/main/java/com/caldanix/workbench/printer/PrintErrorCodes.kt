/*
 * Maps numeric print-failure codes to Chinese messages. text does the lookup, and describe wraps
 * its result in a full failure sentence that also shows the raw code and state.
 */
package com.caldanix.workbench.printer

/**
 * 打印错误码 → 中文。
 */
object PrintErrorCodes {

    /** 取错误码对应中文（查不到返回 null） */
    fun text(code: Int): String? {
        // Any code without a branch falls to else and yields null, which describe replaces with
        // its unknown-error text. That includes 0, negatives, 32, 33, 35 to 49, 54 to 57 and
        // anything above 63.
        return when (code) {
            1  -> "盒盖打开"
            2  -> "缺纸"
            3  -> "电量不足"
            4  -> "电池异常"
            5  -> "手动停止（按键）"
            6  -> "数据错误"
            7  -> "温度过高"
            8  -> "出纸异常"
            9  -> "正在打印"
            10 -> "没有检测到打印头"
            11 -> "环境温度过低"
            12 -> "打印头未锁紧"
            13 -> "未检测到碳带"
            14 -> "不匹配的碳带"
            15 -> "用完的碳带"
            16 -> "不支持的纸张类型"
            17 -> "纸张类型设置失败"
            18 -> "打印模式设置失败"
            19 -> "设置浓度失败"
            20 -> "写入 RFID 失败"
            21 -> "边距设置失败"
            22 -> "通讯异常"
            23 -> "打印机连接断开"
            24 -> "画板参数错误"
            25 -> "旋转角度错误"
            26 -> "JSON 参数错误"
            27 -> "出纸异常（B3S）"
            28 -> "检查纸张类型"
            29 -> "RFID 标签未进行写入操作"
            30 -> "不支持浓度设置"
            31 -> "不支持的打印模式"
            34 -> "不支持 RFID 写入"

            // From 50 upward the codes form a separate block that skips 54 to 57.
            50 -> "非法标签"
            51 -> "非法碳带和标签"
            52 -> "固件接收数据超时"
            53 -> "非专用色带"
            58 -> "非正品耗材（标签与色带均未识别）"
            59 -> "非正品色带"
            60 -> "耗材超限（标签与色带均超过使用限制）"
            61 -> "色带超限"
            62 -> "非正品标签"
            63 -> "标签超限"

            else -> null
        }
    }

    /** 友好描述 */
    fun describe(code: Int, state: Int): String =
        "打印失败：${text(code) ?: "未知错误"}（错误码 $code / 状态 $state）"
}
