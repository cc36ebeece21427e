/*
 * Pairs each transaction-category dropdown entry with its display label and the TxCategory it
 * selects.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.TxCategory

// ============ 流水页筛选枚举 ============

/** 分类下拉：全部 + 各类 TxCategory。 */
internal enum class TxCategoryFilter(val label: String, val category: TxCategory?) {
    /**
     * ALL is the only entry whose category is null.
     */
    ALL("全部", null),
    GUEST_BUY("购珠", TxCategory.GUEST_BUY),
    MEMBER_TAKE("取珠", TxCategory.MEMBER_TAKE),
    VERIFICATION("核销", TxCategory.VERIFICATION),
    MANUAL_OUT("人工", TxCategory.MANUAL_OUT),
    MEMBER_SAVE("存珠", TxCategory.MEMBER_SAVE)
}
