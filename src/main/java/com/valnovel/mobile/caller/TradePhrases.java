/*
 * Holds seven preset trade replies, with TITLES and TEXT paired by index, and appends one of them
 * to a draft.
 */
package com.valnovel.mobile.caller;

/** Preset trade replies that can be appended to a draft message. */
final class TradePhrases {
    static final String[] TITLES = {
            "初次询盘 · 确认需求",
            "报价前 · 产品与数量",
            "样品 · 确认要求",
            "交期 · 了解时间安排",
            "物流 · 确认目的地",
            "跟进 · 报价反馈",
            "售后 · 收集问题"
    };

    private static final String[] TEXT = {
            "您好，感谢您的咨询。请问您需要哪种产品，以及具体的使用场景？",
            "为了提供准确报价，请告知产品规格、预计采购数量及包装要求。",
            "请问您对样品的规格和数量有什么要求？我会核实样品费用及寄送安排后回复您。",
            "请问您希望何时收到货物？我会核实生产及运输时间，再向您确认。",
            "请提供目的地国家、城市及邮编，并告知您偏好的运输方式，以便核算运费。",
            "您好，请问您对之前的报价有什么意见？如果有需要调整的规格或数量，欢迎告诉我。",
            "很抱歉给您带来不便。请提供订单信息、问题描述及相关照片或视频，我会核实后与您沟通处理方案。"
    };

    static String append(String draft, int index) {
        if (index < 0 || index >= TEXT.length) throw new IllegalArgumentException("Unknown phrase");
        // An empty draft becomes the phrase itself; otherwise the phrase goes on a new line, so
        // draft "A" with index 0 gives "A", a newline, then the first reply.
        return draft.isEmpty() ? TEXT[index] : draft + "\n" + TEXT[index];
    }
}
