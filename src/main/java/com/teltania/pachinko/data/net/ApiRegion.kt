/*
 * Lists the selectable backend regions, each with a display label and base URL. ApiConfig saves
 * the constant's name, so renaming a constant makes a saved choice fall back to TEST.
 */
package com.teltania.pachinko.data.net

enum class ApiRegion(
    val label: String,
    val baseUrl: String
) {
    TEST("售珠机-测试", "https://testapi.service.example"),
    SHANGHAI("售珠机-上海", "https://api-sh.service.example"),
    EAST_CHINA("售珠机-华东", "https://api.service.example"),
    WEST_CHINA("售珠机-华西", "https://api-hx.service.example"),
    CENTRAL_CHINA("售珠机-华中", "https://api-hz.service.example"),
    NORTH_CHINA("售珠机-华北", "https://api-hb.service.example"),
    NORTHEAST_CHINA("售珠机-东北", "https://api-db.service.example"),
    CHANGZHOU("售珠机-常州", "https://api-cz.service.example"),
    JINAN("售珠机-济南", "https://api-jn.service.example"),
    HEIYAN("售珠机-黑延", "https://api-hy.service.example");
}
