package com.welvaren.third.rustore.core.storePraise;

/**
 * 评价弹窗的结果
 */
public interface StorePraiseCallback {
    /** rating: the stars given, "1" to "5" */
    void onSubmit(String rating);

    void onClose();
}
