/*
 * Holds the hard-coded catalogue entries for the two sections as read-only lists. Each entry
 * passes title, subtitle, icon and content type by position and the rest by name, so the entries
 * rely on that parameter order in ZhenghuaItem. Every dance entry carries a DanceCategory tag and
 * the GRID type, while prompt entries vary their content type and add view counts and durations
 * only for videos.
 */
package com.example.jumai.ui.screens.zhenghua

/**
 * As a Kotlin object, one shared instance holds both lists, and they are built together on first
 * access, in declaration order.
 */
object ZhenghuaCategoryData {
    /**
     * Holds 27 entries, all ContentType.GRID, grouped in source order by tag: 4 GESTURE, then 8
     * FUNNY, 8 VALUE and 7 ALL, where ALL is assigned to its own 7 entries like any other tag.
     * Icons are not unique, since 🎭 appears on both 搞笑模仿 and 广场舞, so the title is what tells
     * entries apart. Ten entries set hasFull to true.
     */
    val DANCE_ITEMS = listOf(
        ZhenghuaItem("手势舞", "抖音热门", "👋", ContentType.GRID, hasFull = true, category = DanceCategory.GESTURE),
        ZhenghuaItem("C哩C哩", "俏皮可爱", "🎀", ContentType.GRID, hasFull = false, category = DanceCategory.GESTURE),
        ZhenghuaItem("手指舞", "创意手指", "👆", ContentType.GRID, hasFull = true, category = DanceCategory.GESTURE),
        ZhenghuaItem("手势舞教程", "零基础学", "📚", ContentType.GRID, hasFull = false, category = DanceCategory.GESTURE),
        ZhenghuaItem("科目三", "最火舞蹈", "🕺", ContentType.GRID, hasFull = true, category = DanceCategory.FUNNY),
        ZhenghuaItem("新宝岛", "魔性神曲", "🎪", ContentType.GRID, hasFull = false, category = DanceCategory.FUNNY),
        ZhenghuaItem("社会摇", "夜店风格", "🌃", ContentType.GRID, hasFull = false, category = DanceCategory.FUNNY),
        ZhenghuaItem("蹦迪舞", "电音舞曲", "🎵", ContentType.GRID, hasFull = false, category = DanceCategory.FUNNY),
        ZhenghuaItem("搞笑街舞", "爆笑舞蹈", "😂", ContentType.GRID, hasFull = true, category = DanceCategory.FUNNY),
        ZhenghuaItem("魔性舞蹈", "洗脑循环", "🔄", ContentType.GRID, hasFull = false, category = DanceCategory.FUNNY),
        ZhenghuaItem("土味舞蹈", "接地气", "🌾", ContentType.GRID, hasFull = false, category = DanceCategory.FUNNY),
        ZhenghuaItem("搞笑模仿", "明星模仿", "🎭", ContentType.GRID, hasFull = true, category = DanceCategory.FUNNY),
        ZhenghuaItem("鬼步舞", "炫酷舞步", "👻", ContentType.GRID, hasFull = true, category = DanceCategory.VALUE),
        ZhenghuaItem("霹雳舞", "街舞经典", "⚡", ContentType.GRID, hasFull = true, category = DanceCategory.VALUE),
        ZhenghuaItem("电音舞", "律动节奏", "🎶", ContentType.GRID, hasFull = false, category = DanceCategory.VALUE),
        ZhenghuaItem("机械舞", "机器人舞", "🤖", ContentType.GRID, hasFull = true, category = DanceCategory.VALUE),
        ZhenghuaItem("锁舞", " funk舞蹈", "🔒", ContentType.GRID, hasFull = false, category = DanceCategory.VALUE),
        ZhenghuaItem("嘻哈舞", "hiphop", "🎤", ContentType.GRID, hasFull = true, category = DanceCategory.VALUE),
        ZhenghuaItem("爵士舞", "优雅动感", "💃", ContentType.GRID, hasFull = false, category = DanceCategory.VALUE),
        ZhenghuaItem("现代舞", "艺术表达", "🎨", ContentType.GRID, hasFull = false, category = DanceCategory.VALUE),
        ZhenghuaItem("海草舞", "简单易学", "🌊", ContentType.GRID, hasFull = false, category = DanceCategory.ALL),
        ZhenghuaItem("广场舞", "全民舞蹈", "🎭", ContentType.GRID, hasFull = false, category = DanceCategory.ALL),
        ZhenghuaItem("咖喱咖喱", "印度舞", "🕉️", ContentType.GRID, hasFull = false, category = DanceCategory.ALL),
        ZhenghuaItem("Panama", "电音舞蹈", "🎧", ContentType.GRID, hasFull = false, category = DanceCategory.ALL),
        ZhenghuaItem("Samsara", "抖腿神曲", "🦵", ContentType.GRID, hasFull = false, category = DanceCategory.ALL),
        ZhenghuaItem("极乐净土", "二次元舞", "🎌", ContentType.GRID, hasFull = true, category = DanceCategory.ALL),
        ZhenghuaItem("齐天大圣", "中国风舞", "🐵", ContentType.GRID, hasFull = false, category = DanceCategory.ALL)
    )

    /**
     * Holds 15 entries ordered by content type: 3 VIDEO, then 6 IMAGE_TEXT, then 6 TEXT. Only the
     * VIDEO entries pass views and duration, as display-ready strings such as "89万" and "15:32",
     * so they cannot be sorted or summed without parsing. No entry passes category, so each takes
     * ZhenghuaItem's default for it. Four entries set hasFull to true.
     */
    val TELEPROMPTER_ITEMS = listOf(
        ZhenghuaItem("直播话术大全", "主播必备", "📺", ContentType.VIDEO, views = "89万", duration = "15:32", hasFull = true),
        ZhenghuaItem("带货文案技巧", "销售秘籍", "🛒", ContentType.VIDEO, views = "67万", duration = "12:45", hasFull = true),
        ZhenghuaItem("互动话术集锦", "粉丝互动", "💬", ContentType.VIDEO, views = "52万", duration = "08:28", hasFull = false),
        ZhenghuaItem("段子台词", "搞笑段子", "😂", ContentType.IMAGE_TEXT, hasFull = false),
        ZhenghuaItem("情感语录", "煽情必备", "💭", ContentType.IMAGE_TEXT, hasFull = true),
        ZhenghuaItem("开场白", "完美开场", "🎬", ContentType.IMAGE_TEXT, hasFull = false),
        ZhenghuaItem("感谢话术", "感恩粉丝", "🙏", ContentType.IMAGE_TEXT, hasFull = false),
        ZhenghuaItem("产品介绍", "专业讲解", "📦", ContentType.IMAGE_TEXT, hasFull = false),
        ZhenghuaItem("催单话术", "促销技巧", "💰", ContentType.IMAGE_TEXT, hasFull = false),
        ZhenghuaItem("粉丝维护", "运营秘籍", "👥", ContentType.TEXT, hasFull = false),
        ZhenghuaItem("破冰话题", "暖场技巧", "🧊", ContentType.TEXT, hasFull = false),
        ZhenghuaItem("结束语", "完美收尾", "👋", ContentType.TEXT, hasFull = false),
        ZhenghuaItem("留人话术", "提升留存", "🎯", ContentType.TEXT, hasFull = true),
        ZhenghuaItem("转化技巧", "提高转化", "📈", ContentType.TEXT, hasFull = false),
        ZhenghuaItem("应对技巧", "危机处理", "🛡️", ContentType.TEXT, hasFull = false)
    )
}
