/*
 * Shows what this session's dialogue practice produced: each record from
 * DataBusUtils.getDialogueRecord() goes into a list shown by DialogueRecordDetailAdapter, and a
 * header above it lists every record's course title. initData must run before initView, because
 * the adapter and the header read the list and the title text that it fills.
 */
package com.garmelio.learnchinese.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.DialogueRecordDetailAdapter
import com.garmelio.learnchinese.entities.DialogueRecord
import com.garmelio.learnchinese.utils.DataBusUtils

class DialogueRecordActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_record_detail
    }

    private val dialogueRecordList = ArrayList<DialogueRecord>()
    private val courseNameStringBuilder = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar.setCenterTitle("本次学习成果")
        initData()
        initView()
    }

    private fun initData() {
        // 加载数据
        for (record in DataBusUtils.getDialogueRecord().values) {
            courseNameStringBuilder.append("\n" + record.courseTitle + "\n")
            dialogueRecordList.add(record)
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvRecordTitle).apply {
            setTextColor(resources.getColor(R.color.colorBlue, null))
            text = "对 话  Dialogue"
        }
        findViewById<RecyclerView>(R.id.rvDetail).apply {
            setBackgroundResource(R.drawable.bg_dialogue_record_rv)
        }

        val adapter = DialogueRecordDetailAdapter(dialogueRecordList)
        // add header
        findViewById<RecyclerView>(R.id.rvDetail).adapter = adapter
        val headerView =
            LayoutInflater.from(this)
                .inflate(R.layout.dialogue_header, findViewById(R.id.rvDetail), false)
        headerView.findViewById<TextView>(R.id.tvCourseNames).text = courseNameStringBuilder
        adapter.addHeader(headerView)
    }
}
