package com.garmelio.learnchinese.entities

// 书籍信息，课程列表中是简略信息
data class Book (
    val id: String,
    val name: String,
    val english_name: String,
    val list: List<SimpleCourse>?,
    val isb_n10_id: String,
    val isb_n13_id: String,
    val mfid: Int
)
