package com.garmelio.learnchinese.entities

// 多本书籍
data class Books(
    val RECORDS: List<Book>
)
