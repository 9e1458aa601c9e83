/*
 * Lists the current lesson's phrases as tags in a flow layout and opens PhraseActivity for the
 * tapped phrase. onCreateView runs initData before initView, so the adapter is built from a list
 * that is already filled. onResume then fetches the learn record, and updateLearnRecordInfo hands
 * it to the adapter as a map keyed by phrase text. A tap uses one list position both for the
 * adapter's selection and for picking the phrase to send.
 */
package com.garmelio.learnchinese.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.activities.PhraseActivity
import com.garmelio.learnchinese.adapters.PhraseAdapter
import com.garmelio.learnchinese.entities.OnePhrase
import com.garmelio.learnchinese.entities.PhraseRecord
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.coroutines.launch

class PhraseFragment: BaseFragment() {

    private lateinit var tvTitleName: TextView
    private lateinit var flPhrases: TagFlowLayout
    private lateinit var phraseAdapter: PhraseAdapter
    /**
     * Stays empty if getCourseData returns null, and then no tags are shown.
     */
    private var phrasesData: List<OnePhrase> = emptyList()
    private var titleName: String = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_phrase, container, false)
        flPhrases = view.findViewById(R.id.flPhrases)
        tvTitleName = view.findViewById(com.garmelio.mlearnchinese.R.id.tvTitle)
        initData()
        initView()
        return view
    }

    private fun initData() {
        spUtils = SPUtils.getInstance(context!!.applicationContext)
        openId = spUtils.getString("openId")
        // When nothing is stored, the defaults select lesson superOrder 1, order 1.
        superOrder = spUtils.getString("superOrder", "1")
        order = spUtils.getString("order", "1")
        DataBusUtils.getCourseData(superOrder, order)?.let {
            phrasesData = it.phrases
            // The local title is followed by the English one in parentheses, so "T" and "E" give
            // "T(E)".
            titleName = "${it.localeTitle}(${it.localeTitleEnglish})"
        }
    }

    private fun initView() {
        phraseAdapter = PhraseAdapter(phrasesData)
        flPhrases.adapter = phraseAdapter
        tvTitleName.text = titleName
        // On a tap the selected position is stored and the tags are redrawn before the detail
        // screen opens.
        flPhrases.setOnTagClickListener { _, position, _ ->
            phraseAdapter.selectedItemPosition = position
            phraseAdapter.notifyDataChanged()
            onItemClick(position)
            true
        }
    }

    override fun onResume() {
        super.onResume()
        coroutineScope.launch {
            learnRecord = DataBusUtils.getLearnRecordFromNet(
                openId, superOrder.toInt(), order.toInt())
            updateLearnRecordInfo()
        }
    }

    override fun updateLearnRecordInfo() {
        // If two records share a phrase, the later one wins. When there is no record, the empty
        // map is still passed to the adapter.
        val recordMap: HashMap<String, PhraseRecord> = HashMap()
        learnRecord?.phrases?.forEach { record ->
            recordMap[record.phrase] = record
        }

        phraseAdapter.updateLearnRecord(recordMap)
    }

    private fun onItemClick(position: Int) {
        activity?.let {
            it.applicationContext?.let {
                // The first tap reads true and stores false, so every later tap reads false. The
                // nested lets run this only while an activity is attached.
                isFirst = spUtils.getBoolean("isFirstWord")
                if (isFirst) {
                    spUtils.putBoolean("isFirstWord", false)
                }
            }
        }
        val intent = Intent(activity, PhraseActivity::class.java)
        // position comes from the adapter built on phrasesData, so it indexes the same list.
        val phrase = phrasesData[position]
        val bundle = Bundle()
        // The phrase travels as a Parcelable under the key "phrase". The startActivity call goes
        // through BaseFragment's override, which adds the slide animation.
        bundle.putParcelable("phrase", phrase)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
